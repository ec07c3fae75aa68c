/*
 * Defines a one-method callback interface through which an int status is reported, using the same
 * stub and proxy pattern as the service interface. zzdj turns an IBinder into a zzpa, and the
 * stub's onTransact unpacks code 1 into a call to zzex.
 */
package com.google.android.gms.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface zzpa extends IInterface {

    public static abstract class zza extends Binder implements zzpa {
        private static class Proxy implements zzpa {
            private IBinder zzahn;

            Proxy(IBinder remote) {
                this.zzahn = remote;
            }

            public IBinder asBinder() {
                return this.zzahn;
            }

            /**
             * Sends status under code 1 as a one-way call, so the caller neither blocks nor learns
             * of failures in the receiver.
             */
            public void zzex(int status) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.google.android.gms.cast.remote_display.ICastRemoteDisplaySessionCallbacks");
                    data.writeInt(status);
                    this.zzahn.transact(1, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }

        /**
         * Registers this object under the descriptor, so that queryLocalInterface in zzdj returns
         * it directly within the same process.
         */
        public zza() {
            attachInterface(this, "com.google.android.gms.cast.remote_display.ICastRemoteDisplaySessionCallbacks");
        }

        /**
         * Null in, null out; otherwise it returns the registered local object, or a Proxy when
         * none of type zzpa is found.
         */
        public static zzpa zzdj(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.google.android.gms.cast.remote_display.ICastRemoteDisplaySessionCallbacks");
            return (iin == null || !(iin instanceof zzpa)) ? new Proxy(obj) : (zzpa) iin;
        }

        /**
         * The stub is its own binder, so passing it to writeStrongBinder sends this very object.
         */
        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface("com.google.android.gms.cast.remote_display.ICastRemoteDisplaySessionCallbacks");
                    // Reads the single int in the position where the Proxy wrote it, right after
                    // the token.
                    zzex(data.readInt());
                    return true;
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("com.google.android.gms.cast.remote_display.ICastRemoteDisplaySessionCallbacks");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    void zzex(int status) throws RemoteException;
}
