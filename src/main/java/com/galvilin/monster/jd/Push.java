/*
 * Connects the game's Lua side to notifications. initLocalPush hands a schedule string to
 * PushReceiver. initPush enables the Umeng push agent and keeps a Lua callback that receives the
 * device token on the GL thread. sendNotify sets a one-off alarm that broadcasts to PushReceiver
 * after a delay.
 */
package com.galvilin.monster.jd;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class Push {
	
	/**
	 * Released after the first token delivery, so another registration needs a fresh initPush
	 * call.
	 */
	static int deviceTokenCB = 0;
	public static String PushAction = "com.galvilin.monster.jd.PushAction";
	public static void initLocalPush(String pushData){
		PushReceiver.initPushDataFile(pushData);
	}


	
	public static void initPush(int callBack){
		deviceTokenCB = callBack;
        
        PushAgent mPushAgent = PushAgent.getInstance(Cocos2dxActivity.getContext());
        mPushAgent.enable(mRegisterCallback);
        PushAgent.getInstance(Cocos2dxActivity.getContext()).onAppStart();
	}
	
	public static IUmengRegisterCallback mRegisterCallback = new IUmengRegisterCallback() {
        @Override
        public void onRegistered(String registrationId) {
        	final String device_token = UmengRegistrar.getRegistrationId(Cocos2dxActivity.getContext());
    		((Cocos2dxActivity)Cocos2dxActivity.getContext()).runOnGLThread(new Runnable() {
    			@Override
    			public void run() {
					Cocos2dxLuaJavaBridge.callLuaFunctionWithString(deviceTokenCB, device_token);
					Cocos2dxLuaJavaBridge.releaseLuaFunction(deviceTokenCB);
    			}
    		});
        }
    };
    public static void sendNotify(int id,String body,String time){
    	// time is seconds from now: "60" fires 60000 ms after the call. Non-numeric text throws
    	// NumberFormatException to the caller.
    	long millis = System.currentTimeMillis() + Long.parseLong(time) * 1000;
    	
    	Context ctx = Cocos2dxActivity.getContext();
    	
		Intent intent = new Intent(ctx, PushReceiver.class);
        intent.setAction(PushAction);

        intent.putExtra("id", id);
        intent.putExtra("content", body);
        // Type 2 makes PushReceiver show this notification directly instead of scanning the stored
        // schedule.
        intent.putExtra("type", 2);
        

        // The request code is the id and the flag is FLAG_CANCEL_CURRENT, so a new call with the
        // same id replaces that pending alarm, while different ids coexist.
        PendingIntent sender = PendingIntent.getBroadcast(ctx, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager  alarm = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

        alarm.set(AlarmManager.RTC, millis, sender);
    }
    
}
