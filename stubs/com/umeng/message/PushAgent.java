// Stand-in for the Umeng push SDK, whose push server can't be had: enable registers this
// install by making a registration id once, keeping it, and handing it to the callback.
package com.umeng.message;

import android.content.Context;

import java.util.UUID;

public class PushAgent {
	private final Context context;

	private PushAgent(Context context) {
		this.context = context;
	}

	public static PushAgent getInstance(Context context) {
		return new PushAgent(context);
	}

	public void enable(IUmengRegisterCallback callback) {
		String id = UmengRegistrar.getRegistrationId(context);
		if (id.isEmpty()) {
			id = UUID.randomUUID().toString().replace("-", "");
			UmengRegistrar.prefs(context).edit().putString(UmengRegistrar.KEY, id).commit();
		}
		// The callback runs at once on the calling thread, while Umeng calls back later.
		callback.onRegistered(id);
	}

	public void onAppStart() {
	}
}
