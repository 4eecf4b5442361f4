/*
 * Robolectric tests for two pieces of bundled Play services code: the conversion done by
 * IObjectWrapper.Stub.asInterface, and the result of ll's a method as the calling context's target
 * SDK changes. Both tests extend AppTestBase, so the app starts before each one and its statics
 * are reset afterwards.
 */
package com.google.android.gms;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.os.Binder;

import com.google.android.gms.a.b_2;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.internal.aqq;
import com.google.android.gms.internal.ku;
import com.google.android.gms.internal.ll;
import com.google.android.gms.internal.lt;
import com.google.android.gms.internal.lv;
import com.priberex.audiocustomizer.AppTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class GmsTest extends AppTestBase {

    @Test
    public void objectWrapperAsInterface() {
        // The assertions expect null to pass through as null, a local Stub to come back as the
        // same object, and any other binder to come back as a b_2 whose asBinder returns that same
        // binder.
        assertNull(IObjectWrapper.Stub.asInterface(null));
        IObjectWrapper.Stub local = new IObjectWrapper.Stub();
        assertSame(local, IObjectWrapper.Stub.asInterface(local));
        Binder remote = new Binder();
        IObjectWrapper wrapper = IObjectWrapper.Stub.asInterface(remote);
        assertTrue(wrapper instanceof b_2);
        assertSame(remote, wrapper.asBinder());
    }

    @Test
    public void playerFactoryFollowsTargetSdk() {
        Context app = RuntimeEnvironment.getApplication();
        lt host = new lt(new lv(true), "version", "request", new aqq());
        assertTrue(new ll().a(app, host, 0, false, new aqq(), null) instanceof ku);
        // Host and arguments are the same in all three calls and only the context differs: the
        // default application context and target SDK 11 give a ku, while target SDK 10 gives null.
        assertNull(new ll().a(withTargetSdk(app, 10), host, 0, false, new aqq(), null));
        assertTrue(new ll().a(withTargetSdk(app, 11), host, 0, false, new aqq(), null) instanceof ku);
    }

    /**
     * The ApplicationInfo is copied before targetSdkVersion is changed, so the application's own
     * info keeps its real value for later tests. Only getApplicationInfo is overridden; every
     * other call still reaches the base context.
     */
    private static Context withTargetSdk(Context base, int targetSdk) {
        ApplicationInfo info = new ApplicationInfo(base.getApplicationInfo());
        info.targetSdkVersion = targetSdk;
        return new ContextWrapper(base) {
            @Override
            public ApplicationInfo getApplicationInfo() {
                return info;
            }
        };
    }
}
