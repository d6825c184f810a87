// Stand-in for the crash-report service's SDK entry point (Fabric), which no registry serves: it starts no reporting.
package io.fabric.sdk.android;

import android.content.Context;

/**
 * Ignores the kits; Fabric's own with starts them and returns a Fabric instance.
 */
public class Fabric {

	public static void with(Context context, Object... kits) {
	}
}
