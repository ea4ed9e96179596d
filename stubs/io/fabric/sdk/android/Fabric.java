/*
 * Stand-in for Fabric (io.fabric.sdk.android:fabric is not served): with() starts the kits it is
 * given.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        // Kits start again on every call; the real Fabric sets itself up only once.
        for (Kit kit : kits) {
            kit.onStart(context.getApplicationContext());
        }
        return new Fabric();
    }
}
