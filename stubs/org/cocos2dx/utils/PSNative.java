// Stand-in for the engine's PSNative helpers (native dialogs and vibration for the game):
// there is no native side here, so init has nothing to set up.
package org.cocos2dx.utils;

import android.app.Activity;

public class PSNative {
	public static void init(Activity activity) {
	}
}
