// Stand-in for the ads SDK's Binder base of its AIDL stubs: the object is its own binder.
package com.google.android.gms.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public class adg extends Binder implements IInterface {
    @Override
    public IBinder asBinder() {
        return this;
    }
}
