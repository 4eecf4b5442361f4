// Stand-in for the Fabric kit set-up (io.fabric) that starts the crash-report kits.
package a.a.a.a;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class c {
    private static c current;

    private final Context context;
    private final List<Object> kits;

    private c(Context context, Object[] kits) {
        this.context = context.getApplicationContext();
        this.kits = Collections.unmodifiableList(Arrays.asList(kits));
    }

    /**
     * Sets up the given kits and keeps them as the current set-up.
     */
    public static synchronized c a(Context context, Object... kits) {
        current = new c(context, kits);
        return current;
    }
}
