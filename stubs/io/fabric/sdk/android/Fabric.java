// Stand-in for the Fabric kit set-up (io.fabric) that starts the crash-report kits.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Fabric {
    private static Fabric current;

    private final Context context;
    private final List<Object> kits;

    private Fabric(Context context, Object[] kits) {
        this.context = context.getApplicationContext();
        this.kits = Collections.unmodifiableList(Arrays.asList(kits));
    }

    /**
     * Sets up the given kits and keeps them as the current set-up.
     */
    public static synchronized Fabric with(Context context, Object... kits) {
        // Kits are only stored here; Fabric itself initializes each kit.
        current = new Fabric(context, kits);
        return current;
    }
}
