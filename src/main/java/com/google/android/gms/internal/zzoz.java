/*
 * Defines a Binder interface for a remote display service, together with its receiving stub and
 * sending proxy, so that one process can issue the calls and another can run them. A caller turns
 * an IBinder into a zzoz through zzdi. It gets the local object when that lives in the same
 * process, or a Proxy otherwise. Each Proxy method writes the interface token and its arguments
 * into a Parcel and sends them as a one-way transaction with its own code. On the receiving side,
 * onTransact checks the token, reads the arguments back in the same order and calls the matching
 * abstract method, so both sides must agree on codes and argument order.
 */
package com.google.android.gms.internal;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface zzoz extends IInterface {

    /**
     * Receiving side: subclasses implement the six service methods and get incoming calls through
     * onTransact.
     */
    public static abstract class zza extends Binder implements zzoz {
        private static class Proxy implements zzoz {
            /**
             * Remote binder that every call is transacted on; asBinder hands back this same
             * object.
             */
            private IBinder zzahn;

            Proxy(IBinder remote) {
                this.zzahn = remote;
            }

            public IBinder asBinder() {
                return this.zzahn;
            }

            public void destroy() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.google.android.gms.cast.remote_display.ICastRemoteDisplayService");
                    // Code 2 matches the destroy case in onTransact. The call is one-way with no
                    // reply parcel, so it returns without waiting and gets back neither a result
                    // nor a remote exception.
                    this.zzahn.transact(2, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            public void disconnect() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.google.android.gms.cast.remote_display.ICastRemoteDisplayService");
                    this.zzahn.transact(3, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            public void zza(zzoy callbacks) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.google.android.gms.cast.remote_display.ICastRemoteDisplayService");
                    // A null callbacks object is written as a null binder instead of failing on
                    // the sending side.
                    data.writeStrongBinder(callbacks != null ? callbacks.asBinder() : null);
                    this.zzahn.transact(6, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            public void zza(zzoy callbacks, int displayState) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.google.android.gms.cast.remote_display.ICastRemoteDisplayService");
                    data.writeStrongBinder(callbacks != null ? callbacks.asBinder() : null);
                    data.writeInt(displayState);
                    // Code 5 sends the binder first and then the int, the same order in which case
                    // 5 reads them.
                    this.zzahn.transact(5, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            public void zza(zzoy serviceCallbacks, zzpa sessionCallbacks, String applicationId, String session) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.google.android.gms.cast.remote_display.ICastRemoteDisplayService");
                    data.writeStrongBinder(serviceCallbacks != null ? serviceCallbacks.asBinder() : null);
                    data.writeStrongBinder(sessionCallbacks != null ? sessionCallbacks.asBinder() : null);
                    data.writeString(applicationId);
                    data.writeString(session);
                    // Code 4 sends two binders and then two strings; either string may be null,
                    // because writeString accepts null.
                    this.zzahn.transact(4, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            public void zza(zzoy serviceCallbacks, zzpa sessionCallbacks, String applicationId, String session, Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.google.android.gms.cast.remote_display.ICastRemoteDisplayService");
                    data.writeStrongBinder(serviceCallbacks != null ? serviceCallbacks.asBinder() : null);
                    data.writeStrongBinder(sessionCallbacks != null ? sessionCallbacks.asBinder() : null);
                    data.writeString(applicationId);
                    data.writeString(session);
                    // A presence flag goes before the Bundle: 1 followed by its contents, or just
                    // 0 when it is null. Case 7 reads the flag and rebuilds a Bundle only when the
                    // flag is non-zero, so a null bundle arrives as null.
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.zzahn.transact(7, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }

        /**
         * Returns null for a null binder. Otherwise it returns the in-process implementation if
         * queryLocalInterface finds one of type zzoz, or else a Proxy that marshals each call
         * across processes.
         */
        public static zzoz zzdi(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.google.android.gms.cast.remote_display.ICastRemoteDisplayService");
            return (iin == null || !(iin instanceof zzoz)) ? new Proxy(obj) : (zzoz) iin;
        }

        /**
         * Dispatches an incoming transaction by its code; each handled service case returns true
         * and writes nothing to reply.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 2:
                    // enforceInterface rejects a parcel whose token is not this service's
                    // descriptor before any argument is read.
                    data.enforceInterface("com.google.android.gms.cast.remote_display.ICastRemoteDisplayService");
                    destroy();
                    return true;
                case 3:
                    data.enforceInterface("com.google.android.gms.cast.remote_display.ICastRemoteDisplayService");
                    disconnect();
                    return true;
                case 4:
                    data.enforceInterface("com.google.android.gms.cast.remote_display.ICastRemoteDisplayService");
                    zza(zzoy.zza.zzdh(data.readStrongBinder()), zzpa.zza.zzdj(data.readStrongBinder()), data.readString(), data.readString());
                    return true;
                case 5:
                    data.enforceInterface("com.google.android.gms.cast.remote_display.ICastRemoteDisplayService");
                    zza(zzoy.zza.zzdh(data.readStrongBinder()), data.readInt());
                    return true;
                case 6:
                    data.enforceInterface("com.google.android.gms.cast.remote_display.ICastRemoteDisplayService");
                    zza(zzoy.zza.zzdh(data.readStrongBinder()));
                    return true;
                case 7:
                    data.enforceInterface("com.google.android.gms.cast.remote_display.ICastRemoteDisplayService");
                    // Arguments are read in exactly the order the five-argument Proxy method wrote
                    // them; reading them out of order would misparse the parcel.
                    zza(zzoy.zza.zzdh(data.readStrongBinder()), zzpa.zza.zzdj(data.readStrongBinder()), data.readString(), data.readString(), data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
                    return true;
                // Answers a descriptor query by writing the interface name into reply.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("com.google.android.gms.cast.remote_display.ICastRemoteDisplayService");
                    return true;
                default:
                    // Codes not handled above fall through to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    void destroy() throws RemoteException;

    void disconnect() throws RemoteException;

    void zza(zzoy serviceCallbacks, zzpa sessionCallbacks, String applicationId, String session) throws RemoteException;

    void zza(zzoy serviceCallbacks, zzpa sessionCallbacks, String applicationId, String session, Bundle bundle) throws RemoteException;

    void zza(zzoy callbacks) throws RemoteException;

    void zza(zzoy callbacks, int displayState) throws RemoteException;
}
