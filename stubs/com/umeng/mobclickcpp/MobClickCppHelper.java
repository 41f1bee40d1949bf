// Stand-in for the Umeng analytics SDK: there is no analytics service here, so there is
// nothing to load or start.
package com.umeng.mobclickcpp;

import android.app.Activity;

public class MobClickCppHelper {
	public static void loadLibrary() {
	}

	public static void init(Activity activity) {
	}
}
