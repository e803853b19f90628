// Stand-in for com.crashlytics.android.Crashlytics (the Fabric kit); it reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public Crashlytics() {
    }
}
