// Stand-in for the ads SDK's host settings read by the player factory: holds one flag.
package com.google.android.gms.internal;

public class lv {
    private final boolean flag;

    public lv(boolean flag) {
        this.flag = flag;
    }

    public boolean d() {
        return flag;
    }
}
