/*
 * Binder interface through which clients register and unregister IAudioServiceCallback objects
 * with the service. For each of the two codes, Stub checks the interface token and turns the
 * incoming binder into a callback with IAudioServiceCallback.Stub.asInterface. It then writes an
 * empty reply. Unknown codes fall through to Binder.
 */
package com.priberex.audiocustomizer.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IAudioService extends IInterface {
    public static abstract class Stub extends Binder implements IAudioService {
        private static final String DESCRIPTOR = "com.priberex.audiocustomizer.service.IAudioService";
        /**
         * These are the first two user transaction codes. A caller must send the same numbers.
         */
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION+1;

        public Stub() {
            // attachInterface lets queryLocalInterface return this stub to callers in the same
            // process.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
                throws android.os.RemoteException {
            switch(code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    // enforceInterface throws SecurityException if the parcel's leading token is
                    // not DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    this.registerCallback(IAudioServiceCallback.Stub.asInterface(
                            data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    this.unregisterCallback(IAudioServiceCallback.Stub.asInterface(
                            data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }
    }

    public void registerCallback(IAudioServiceCallback callback);
    public void unregisterCallback(IAudioServiceCallback callback);
}
