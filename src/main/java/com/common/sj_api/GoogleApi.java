/*
 * Wraps Google Play in-app billing through IabHelper, with all state held in static fields that
 * the host sets (th, base64EncodedPublicKey, skus, _OrderNo) before sst() runs. sst() starts
 * billing setup, and a successful setup sets iap_is_ok. GoToPay(int) starts an inventory query,
 * whose listener consumes any already-owned product in skus. It then posts the product index to
 * iapHandler, which launches the purchase flow with _OrderNo as the payload. Each completed
 * consumption is reported to the game server through SJ_API.GoToPay, and a dialog shows the
 * result.
 */
package com.common.sj_api;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.common.sj_api.util.IabHelper;
import com.common.sj_api.util.IabResult;
import com.common.sj_api.util.Inventory;
import com.common.sj_api.util.Purchase;

import org.json.JSONObject;

public class GoogleApi {
	/**
	 * Created only by sst(); until then GoToPay(int) throws inside its try and returns false.
	 */
	public static IabHelper mHelper;
	static final String TAG = "SJ_Google";
	/**
	 * Request code passed with every purchase flow this class launches.
	 */
	static final int RC_REQUEST = 10001;
	public static String base64EncodedPublicKey;
	public static String orderend;
	public static Activity th;
	/**
	 * Sent as the purchase payload; the consume listener reads it back as developerPayload to name
	 * the server order.
	 */
	public static String _OrderNo;
	/**
	 * Indexed by Message.what in iapHandler, so GoToPay(1) buys skus[1].
	 */
	public static String[] skus;
	int mTank;
	//執行
	public static void sst() {
		mHelper = new IabHelper(th, base64EncodedPublicKey);
		mHelper.enableDebugLogging(false);//是否允許log訊息輸出

		Log.d(TAG, "Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {// Oh noes, there was a problem.
					Log.e(TAG, "內購設定錯誤: " + result);
					return;
				}else{
					
					
					// Read by iapHandler; it stays false after a failed setup, so purchases show a
					// warning dialog instead.
					iap_is_ok = true;
					Log.d(TAG, "Setup successful. Querying inventory.");
					
					return;
				}
			}
		});
	}

	 private static boolean iap_is_ok = false;
	 /**
	  * The no-argument Handler binds to the Looper of the thread that first loads this class.
	  */
	 public static Handler iapHandler = new Handler() { 
	@Override
	public void handleMessage(Message msg) {
	try { 
		 
		 // An index outside skus throws ArrayIndexOutOfBoundsException, which the catch turns into
		 // an error dialog.
		 if(iap_is_ok){
			 
			 mHelper.launchPurchaseFlow(th, skus[msg.what],
						RC_REQUEST, mPurchaseFinishedListener,_OrderNo);//發起购买请求 
		 }else{
			 showMessage("提示(warning)", "Google Play ERREOR,請確認Google Play品項！" +"\n" + 
			 		"Google Play ERROR , confirm google play items !\n");
		 } 
	} catch (Exception e) {
		showMessage("錯誤(Error)", "Google Play作業異常！" +"\n" + "Google Play operation error !\n");  
		 
	}  
	} 
	};
	 
	//购买执行流程
	static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			if (result.isFailure()) {
				Log.e(TAG, "Error purchasing: " + result);
				return;
			} else {
				Log.d(TAG, "Purchase successful.");//记录
				// Only products listed in skus are consumed; the server report happens later, in
				// mConsumeFinishedListener.
				for (String sku : skus) { 
					if (purchase.getSku().equals(sku)) { 
						
						mHelper.consumeAsync(purchase, mConsumeFinishedListener);//消耗所有訂單   
					} 
					
				} 
				Log.d(TAG,  "支付成功");
				return; 
			}
		}
	};

	static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: "
					 + result);  
		    String mess = "";
	        // The server is told about a purchase only after Google Play confirms consumption.
	        if (result.isSuccess()) {
	        	try{
	            orderend = purchase.getOriginalJson();
	            JSONObject jsonObject = new JSONObject(orderend); 
	            
	            Object orderNo = jsonObject.get("developerPayload");
	            // Blocks this callback while SJ_API.GoToPay polls for the server reply, possibly
	            // over several attempts.
	            mess =  SJ_API.GoToPay(orderNo.toString(),purchase.getOriginalJson(),"");
	       
	            JSONObject jsonObject2 = new JSONObject(mess); 
	            
	            Object statusCode = jsonObject2.get("StatusCode"); 
	            // Only "0000" counts as success; any other code shows the raw server reply.
	            switch (statusCode.toString()) {
					case "0000":
						showMessage("付款成功(Pay Success)", "恭喜您儲值成功，請到遊戲中查看"+"\n"+"pay success , please check game points !\n");
						break;

					default: 
						showMessage("付款失敗(Pay Error)", mess); 
						break;
				}//判斷是否付款成功  
	            
	        	}catch(Exception ex){
	        		// mess is still "" if the failure came before the server replied.
	        		showMessage("系統錯誤(System Error)", mess); 
	        	} 
	        } else {
	            Log.e(TAG, "Error while consuming: " + result);
	        }   
	        
	       
	        
	        
		}
	};
		
	public static IabHelper.QueryInventoryFinishedListener
	mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
public void onQueryInventoryFinished(IabResult result,
Inventory inventory) {
Log.d(TAG,  "Query inventory finished.");

if (result.isFailure()) {
Log.e(TAG, "Failed to query inventory: " + result);
return;
} 
Log.d(TAG, "Query inventory was successful.");
// Counts owned purchases re-sent to the server, so the user sees how many earlier orders were
// redelivered.
int resendCount = 0;
			for (String sku : skus) { 
				 
				if (inventory.hasPurchase(sku)) {
					 mHelper.consumeAsync( inventory.getPurchase(sku),  mConsumeFinishedListener);//消耗所有訂單 
					 resendCount += 1;
				} 

			}
			if(resendCount>0){
				showMessage("訂單重新發送", "有"+resendCount+"筆發送");
			} 
} 
};
	
	

	public static boolean GoToPay(int id) {
		boolean rtn = false;  
		try{
			// Consumes leftover purchases first, because an owned product cannot be bought again
			// until it is consumed.
			mHelper.queryInventoryAsync(mGotInventoryListener); 
			// The query is asynchronous; the 500 ms pause only gives it a head start and does not
			// wait for it to finish.
			Thread.sleep(500);
			iapHandler.sendEmptyMessage(id); 
			rtn = true;
		}catch(Exception e ){}

		
		  
		return rtn;

	}  
	

	/**
	 * Builds the dialog on th, so th must be a live Activity.
	 */
	static void showMessage(String title,String message) { 
		new AlertDialog.Builder(th)
		.setTitle(title) 
		.setMessage(message)
		.setPositiveButton("確定",null).show();
	
	}

}
