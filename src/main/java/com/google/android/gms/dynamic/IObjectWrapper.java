/*
 * Declares a Binder interface. Its Stub registers itself under the interface descriptor, so
 * asInterface can return the local object when the binder lives in this process.
 */
package com.google.android.gms.dynamic;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.a.b_2;
import com.google.android.gms.internal.adg;

public interface IObjectWrapper extends IInterface {
    public static class Stub extends adg implements IObjectWrapper {
        public Stub() {
            attachInterface(this, "com.google.android.gms.dynamic.IObjectWrapper");
        }

        public static IObjectWrapper asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface queryLocalInterface = binder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
            // A matching local object is returned directly; otherwise the raw binder is handed to
            // a new b_2.
            return (queryLocalInterface == null || !(queryLocalInterface instanceof IObjectWrapper)) ? new b_2(binder) : (IObjectWrapper) queryLocalInterface;
        }
    }
}
