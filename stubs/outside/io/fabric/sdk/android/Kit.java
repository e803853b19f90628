// Stand-in for Fabric's io.fabric.sdk.android.Kit (the Fabric SDK is not on any registry).
package io.fabric.sdk.android;

public abstract class Kit {
}
