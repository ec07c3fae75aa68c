// Stand-in for Play services' com.google.android.gms.internal.zzoy (the obfuscated AIDL interface
// ICastRemoteDisplayCallbacks), with only what zzoz uses: the interface and zza.zzdh(IBinder).
package com.google.android.gms.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface zzoy extends IInterface {

    public static abstract class zza extends Binder implements zzoy {

        public static zzoy zzdh(final IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.google.android.gms.cast.remote_display.ICastRemoteDisplayCallbacks");
            if (iin instanceof zzoy) {
                return (zzoy) iin;
            }
            return new zzoy() {
                public IBinder asBinder() {
                    return obj;
                }
            };
        }
    }
}
