/*
 * Binder interface for callbacks the service holds; it has no methods beyond asBinder. asInterface
 * returns the local object when the binder lives in this process and otherwise wraps it in Proxy.
 * Proxy only hands the binder back, which is what RemoteCallbackList keys each callback by.
 */
package com.priberex.audiocustomizer.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IAudioServiceCallback extends IInterface {
    public static abstract class Stub extends Binder implements IAudioServiceCallback {
        private static final String DESCRIPTOR = "com.priberex.audiocustomizer.service.IAudioServiceCallback";

        public static IAudioServiceCallback asInterface(IBinder binder) {
            // A null binder yields null.
            if(binder == null) return null;
            IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            if(iface != null && iface instanceof IAudioServiceCallback) {
                return (IAudioServiceCallback) iface;
            }
            return new Proxy(binder);
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
                throws android.os.RemoteException {
            switch(code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IAudioServiceCallback {
            private IBinder remote;
            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }
        }
    }
}
