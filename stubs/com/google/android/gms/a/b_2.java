// Stand-in for the ads SDK's IObjectWrapper proxy around a binder from another process.
package com.google.android.gms.a;

import android.os.IBinder;

import com.google.android.gms.dynamic.IObjectWrapper;

public class b_2 implements IObjectWrapper {
    private final IBinder remote;

    public b_2(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
