/*
 * Hosts the Cocos2d-x game. Loading the class pulls in the native libraries, and onCreate
 * publishes the activity as the static instance that other classes use for context. onCreate also
 * starts PushService, holds a dim wake lock for the session and initialises PSNative and
 * SenjiaHandler. SenjiaHandler gets activity results first and is told when the activity is
 * destroyed. Static helpers give the platform tag, wake lock control and two device fingerprint
 * strings.
 */
package com.galvilin.monster.jd;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.umeng.mobclickcpp.MobClickCppHelper;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.utils.PSNative;

public class Monster extends Cocos2dxActivity{

	/**
	 * Set in onCreate; setKeepWake uses it without a null check, so calling it before the activity
	 * is created throws NullPointerException.
	 */
	public static  Monster  instance;
	static{
		// Runs once when the class loads, before any instance exists, so both native libraries are
		// loaded before onCreate runs.
		MobClickCppHelper.loadLibrary();
		System.loadLibrary("game");
	}
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobClickCppHelper.init(this);
		Monster.instance = this;
		
		//每次启动，都开启一个PushService
		Intent it=new Intent(this,PushService.class);

		it.setAction("com.galvilin.monster.jd.startPushIntent");
		// The explicit component and package keep this start intent inside the app, and the action
		// string is what PushService receives.
		it.setPackage(this.getPackageName());
		this.startService(it);
		// Keeps a dim screen lock for the whole session; it is released through setKeepWake with a
		// value other than 1, or when the activity is destroyed.
		setKeepWake(1);

		PSNative.init(instance);
		SenjiaHandler.initSenjia();
	}


	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	@Override
	protected void onResume() {
		super.onResume();

	}
	
	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// SenjiaHandler sees each result first; a true return means it handled the result and the
		// superclass is skipped.
		if (SenjiaHandler.onActivityResult(requestCode, resultCode, data)) {
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onRestart() {
		super.onRestart();

	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the session wake lock; it does nothing if setKeepWake already released it.
		releaseWakeLock();

        SenjiaHandler.onActiveDestroy();
	}


	/////////////////////////////////////////////尝试捕获返回键//////////////////
	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		  // Consumes the first Back press (repeat count 0), so the activity is not finished;
		  // repeats from holding Back go to the superclass.
		  if (keycode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
		    return true;
		  }
		  return super.onKeyDown(keycode, event);
		  }
	
		@Override
		public void onBackPressed() {
			super.onBackPressed();
		}

	public static String getAnrdoidPlatform() {
		return "LOCAL";
	}

	private void acquireWakeLock() {
		// Creates and acquires a lock only when none is stored, so repeated setKeepWake(1) calls
		// never stack acquisitions. The dim lock keeps the screen on but dimmed and is tagged with
		// the class name.
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(
					PowerManager.SCREEN_DIM_WAKE_LOCK, getClass().getCanonicalName());
			wakeLock.acquire();
		}
	}

	PowerManager.WakeLock wakeLock = null;

	public static void setKeepWake(int isKeepWake) {
		if (isKeepWake == 1) {
			instance.acquireWakeLock();
		} else {
			instance.releaseWakeLock();
		}
	}

	private void releaseWakeLock() {
		// Releases and clears the field only when the lock is held, so the next setKeepWake(1)
		// builds a fresh lock.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	/**
	 * Same fallback as AppUtils.getDeviceInfo: telephony id, then Wi-Fi MAC, then ANDROID_ID.
	 * Returns JSON with "mac" and "device_id", or null if anything throws.
	 */
	public static String getDeviceInfo(Context context) {
		try {
			org.json.JSONObject json = new org.json.JSONObject();
			android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);

			String device_id = tm.getDeviceId();

			android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);

			String mac = wifi.getConnectionInfo().getMacAddress();
			json.put("mac", mac);

			if (TextUtils.isEmpty(device_id)) {
				device_id = mac;
			}

			if (TextUtils.isEmpty(device_id)) {
				device_id = android.provider.Settings.Secure.getString(
						context.getContentResolver(),
						android.provider.Settings.Secure.ANDROID_ID);
			}

			json.put("device_id", device_id);

			return json.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	public static String getDeviceID() {
		
        // Every key starts as an empty string, so each one is in the result even when a lookup
        // throws and the remaining puts are skipped.
        HashMap<String, String> map = new HashMap<String, String>();
        String res = "";
        //init map
        map.put("pn", "");
        map.put("br", "");
        map.put("mo", "");
        map.put("im", "");
        map.put("nt", "");
        map.put("pr", "");
        map.put("de", "");
        map.put("so", "");
        map.put("no", "");
        map.put("ss", "");
        map.put("si", "");
        map.put("ni", "");
        map.put("ci", "");
        map.put("la", "");
        map.put("vc", "");
        try{
            Context mAppContext = instance.getApplicationContext();
            TelephonyManager tel = (TelephonyManager) mAppContext.getSystemService(Context.TELEPHONY_SERVICE);

            //application info
            map.put("pn", mAppContext.getPackageName());
            try{
                // Has its own catch, so a failed package lookup leaves "vc" empty and the device
                // fields are still filled.
                map.put("vc", String.valueOf(mAppContext.getPackageManager().getPackageInfo(mAppContext.getPackageName(),0).versionCode));
            }catch (Exception e) {e.printStackTrace();}

            //device info
            map.put("br", android.os.Build.BRAND);
            map.put("mo", android.os.Build.MODEL);
            map.put("pr", android.os.Build.PRODUCT);
            map.put("de", android.os.Build.DEVICE);

            if(tel != null){
                //device info
                map.put("im", tel.getDeviceId());

                //sim/net info
                map.put("nt", String.valueOf(tel.getNetworkType()));
                map.put("so", tel.getSimOperator());
                map.put("no", tel.getNetworkOperator());
                map.put("ss", String.valueOf(tel.getSimState()));
                map.put("si", tel.getSimCountryIso());
                map.put("ni", tel.getNetworkCountryIso());
            }

            //ci/la info
            String ci = "";
            String la = "";
            // Sits outside the null check on tel; with no telephony service this throws into the
            // outer catch, and "ci" and "la" stay empty.
            CellLocation cellLocation = tel.getCellLocation();
            if(cellLocation == null){

            }else if(cellLocation instanceof GsmCellLocation){
                GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
                ci = Integer.toString(gsmCellLocation.getCid());
                la = Integer.toString(gsmCellLocation.getLac());
            }else if(cellLocation instanceof CdmaCellLocation){
                CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) cellLocation;
                ci = Integer.toString(cdmaCellLocation.getBaseStationId());
                la = Integer.toString(cdmaCellLocation.getNetworkId());
            }

            map.put("ci", ci);
            map.put("la", la);
        }catch (Exception e){
            e.printStackTrace();
        }

        // Joins key=value pairs with "&". HashMap order is unspecified, so the key order can vary
        // between runs.
        for(Map.Entry<String, String> entry : map.entrySet()){
            String key = entry.getKey();
            String value = entry.getValue();
            String encodeValue = "";
            // A null value, such as a missing device id, is written as an empty value, e.g. "im=".
            // Other values are UTF-8 form encoded, so a model "Nexus 5" becomes "Nexus+5".
            if(value!=null){
                try {
                    encodeValue = URLEncoder.encode(value, "utf-8");
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            if (res.length() != 0) {
                res = res + "&";
            }
            res = res + key + "=" + encodeValue;
        }


        return res;
	}


}
