/*
 * Static helpers for platform tasks: the app version name, clipboard text through runnables posted
 * to the UI thread, the telephony device id, a JSON device summary and opening a URL. All of them
 * get their context from the Monster activity, so it must be created before any of them runs.
 */
package com.galvilin.monster.jd;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;

public class AppUtils {

	/**
	 * Returns an empty string, never null, when the package lookup throws or the version name is
	 * missing; the exception is only logged under the "VersionInfo" tag.
	 */
	public static String getAppVersionName() {
    	String versionName="";
    	try {
    	    PackageInfo packageInfo = Monster.getContext().
    	    		getPackageManager().getPackageInfo(Monster.getContext().getPackageName(), 0);
    	    versionName = packageInfo.versionName;
    	    if (versionName == null || versionName.length() <= 0) {
    	    	versionName="";
    	    }
    	} catch (Exception e) {
    	    Log.e("VersionInfo", "Exception", e);
    	}
		return versionName;
	}
	
	static String clipStr = "";
	/**
	 * Posts the write to the UI thread and returns at once, so a getClipText call made right after
	 * may not see the new text yet.
	 */
	public static void setClipText(final String text){
		((Monster)Monster.getContext()).runOnUiThread (new Runnable (){
			public void run () {
		    	ClipboardManager cm = (ClipboardManager) Monster.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		    	cm.setText(text);
			}
		});
	}

	//剪贴板在UI线程读取，返回的可能是上一次读取到的内容
	public static String getClipText(){
		((Monster)Monster.getContext()).runOnUiThread (new Runnable (){
			public void run () {
				ClipboardManager cm = (ClipboardManager) Monster.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
				clipStr=cm.getText() == null ? null : cm.getText().toString();
			}
		});
		return clipStr;
	}

	public static void LogPay(int paycode,int payType, int money1) {
	}

	public static void Share(final String channel, final String content){

	}
    //手机IMEI
	public static String getIMEI() {
		String _imei = "Unknown";
		try {
			TelephonyManager tm = (TelephonyManager) Monster.instance
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				String deviceId = tm.getDeviceId();
				if (deviceId != null
						&& deviceId.length() > 0) {
					_imei = deviceId;
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return _imei;
	}

    /**
     * The device_id falls back in order: telephony id, then Wi-Fi MAC, then
     * Settings.Secure.ANDROID_ID. Any exception, such as a null service, makes this return null
     * instead of JSON.
     */
    public static String getDeviceInfo(Context context) {
        try{
          org.json.JSONObject json = new org.json.JSONObject();
          android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) context
              .getSystemService(Context.TELEPHONY_SERVICE);

          String device_id = tm.getDeviceId();

          android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) context.getSystemService(Context.WIFI_SERVICE);
          
          String mac = wifi.getConnectionInfo().getMacAddress();
          // With a null MAC, org.json's put removes the name, so the result then has no "mac" key.
          json.put("mac", mac);

          if( TextUtils.isEmpty(device_id) ){
            device_id = mac;
          }

          if( TextUtils.isEmpty(device_id) ){
            device_id = android.provider.Settings.Secure.getString(context.getContentResolver(),android.provider.Settings.Secure.ANDROID_ID);
          }

          json.put("device_id", device_id);


          return json.toString();
        }catch(Exception e){
          e.printStackTrace();
        }

        return null;
    }

    /**
     * Starts from the activity context; when no app can view the URL, startActivity throws
     * ActivityNotFoundException to the caller.
     */
    public static void openUrl(String url){
    	Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		Monster.getContext().startActivity(intent);
    }
}
