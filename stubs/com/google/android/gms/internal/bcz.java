// Stand-in for the ads SDK's marker annotation on its internal classes.
package com.google.android.gms.internal;

public @interface bcz {
}
