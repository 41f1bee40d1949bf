// Stand-in for the Umeng push SDK: the registration id that PushAgent.enable made for this
// install, kept in the app's preferences ("" before the first registration).
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;

public class UmengRegistrar {
	static final String KEY = "registration_id";

	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("umeng_push", Context.MODE_PRIVATE);
	}

	public static String getRegistrationId(Context context) {
		return prefs(context).getString(KEY, "");
	}
}
