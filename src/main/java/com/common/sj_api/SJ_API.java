/*
 * Client for the game server's HTTP API at Url. Each request starts a MyAsyncTask, then blocks the
 * calling thread and polls returnStr once per second until a reply arrives or about a minute
 * passes. It returns the raw reply, or null on timeout. Login, CreateMember, EditPassword and
 * PayLogin send a JSON payload encrypted with AES-CBC. The key is the SHA-256 of KEY and the IV is
 * the MD5 of IV, both over UTF-16LE bytes, and the ciphertext is Base64- and URL-encoded.
 * CreateOrder signs its form with an uppercase MD5, and GoToPay retries until a final status code
 * arrives.
 */
package com.common.sj_api;

import android.os.AsyncTask;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class SJ_API { 
	/**
	 * GameID, KEY, IV, APKID and Url must all be set before any call. Endpoint names are appended
	 * directly to Url, so Url needs its trailing separator.
	 */
	public static String GameID;
	public static String KEY;
	public static String IV;
	public static String APKID; 
	public static String Url; 
	
	
	
	/**
	 * Plain GET with no payload or encryption.
	 */
	public static  String RandomMember(){
		String uri = Url + "RandomMember";
		HttpURLConnection conn = null;
		MyAsyncTask MAT = new MyAsyncTask();
		MAT.execute(uri, "GET");
		try
		{
			// The count runs 0..60, so the loop checks 61 times and sleeps 1 s on each empty
			// check, a wait of roughly a minute at most.
			int count = 0;

			// wait up to about 60 seconds for the response
			while (count <= 60) {
			    try {
			    	if(MAT.returnStr == null || MAT.returnStr== "")
			    	{ 
			    		 Thread.sleep(1000);	
			    	}else{
			    		break;
			    	}
			    } catch (Exception ex) { 
			    	ex.printStackTrace();  
			    }
			    count++;
			} 
		}catch (Exception ex) { 
	    	ex.printStackTrace(); 
	    }finally{
	    	if(conn!=null)
	    	{
	    		conn.disconnect();
	    	}
	     }
		
		// Null if the request failed or no reply came in time.
		return MAT.returnStr; 
		
	}
	
  

	public static  String Login(String ServerNo,String Account,String Password,String PlatformID,String IP){
		
		// Account and Password are JSON-quoted, but PlatformID goes in raw, so it must already be
		// a JSON value; PlatformID "3" gives "PlatformID":3.
		String Data = "{"+"\"Account\":"+JSONObject.quote(Account)+",\"Password\":"+JSONObject.quote(Password)+",\"PlatformID\":"+PlatformID+"}";
		byte[] strkey = GeneralKey(KEY);
		byte[] strIV = GeneralIv(IV);
		String Data2 = Encrypt(Data,strkey,strIV); 
		// Base64.DEFAULT output holds '+', '/', '=' and line breaks, so it must be URL-encoded
		// before going into the query.
		Data2 = URLEncoder.encode(Data2);
		
		// ServerNo and IP are appended without encoding.
		String uri = Url + "Login?GameID="+GameID+"&ServerNo="+ServerNo+"&Data="+Data2+"&IP="+IP;
		HttpURLConnection conn = null;
		MyAsyncTask MAT = new MyAsyncTask();
		MAT.execute(uri, "GET"); 
		
		 
		try
		{
			int count = 0;

			while (count <= 60) {
			    try {
			    	if(MAT.returnStr == null || MAT.returnStr== "")
			    	{ 
			    		 Thread.sleep(1000);	
			    	}else{
			    		break;
			    	}
			    } catch (Exception ex) { 
			    	ex.printStackTrace();  
			    }
			    count++;
			} 
		}catch (Exception ex) { 
	    	ex.printStackTrace(); 
	    }finally{
	    	if(conn!=null)
	    	{
	    		conn.disconnect();
	    	}
	     }
		
		return MAT.returnStr; 


		
	}  
	 
	public static  String CreateMember(String Account,String Password,String PlatformID){
		
		
		// Same payload as Login, sent without ServerNo or IP.
		String Data = "{"+"\"Account\":"+JSONObject.quote(Account)+",\"Password\":"+JSONObject.quote(Password)+",\"PlatformID\":"+PlatformID+"}";
		byte[] strkey = GeneralKey(KEY);
		byte[] strIV = GeneralIv(IV);
		Data = Encrypt(Data,strkey,strIV); 
		Data = URLEncoder.encode(Data);
	
		String uri = Url + "CreateMember?GameID="+GameID+"&Data="+Data;
		
		HttpURLConnection conn = null; 
		
		MyAsyncTask MAT = new MyAsyncTask();
		MAT.execute(uri, "GET"); 
		
		 
		try
		{
			int count = 0;

			while (count <= 60) {
			    try {
			    	if(MAT.returnStr == null || MAT.returnStr== "")
			    	{ 
			    		 Thread.sleep(1000);	
			    	}else{
			    		break;
			    	}
			    } catch (Exception ex) { 
			    	ex.printStackTrace();  
			    }
			    count++;
			} 
		}catch (Exception ex) { 
	    	ex.printStackTrace(); 
	    }finally{
	    	if(conn!=null)
	    	{
	    		conn.disconnect();
	    	}
	     }
		
		return MAT.returnStr; 
		
	}  

	public static  String EditPassword(String Account,String Password,String NewPassword,String PlatformID){
		
		
		// Adds NewPassword to the Login-style payload.
		String Data = "{"+"\"Account\":"+JSONObject.quote(Account)+",\"Password\":"+JSONObject.quote(Password)+",\"NewPassword\":"+JSONObject.quote(NewPassword)+",\"PlatformID\":"+PlatformID+"}";
		byte[] strkey = GeneralKey(KEY);
		byte[] strIV = GeneralIv(IV);
		Data = Encrypt(Data,strkey,strIV); 
		Data = URLEncoder.encode(Data);
	
		String uri = Url + "EditPassword?GameID="+GameID+"&Data="+Data;
		
		HttpURLConnection conn = null;
		MyAsyncTask MAT = new MyAsyncTask();
		MAT.execute(uri, "GET");
		try
		{
			int count = 0;

			while (count <= 60) {
			    try {
			    	if(MAT.returnStr == null || MAT.returnStr== "")
			    	{ 
			    		 Thread.sleep(1000);	
			    	}else{
			    		break;
			    	}
			    } catch (Exception ex) { 
			    	ex.printStackTrace();  
			    }
			    count++;
			} 
		}catch (Exception ex) { 
	    	ex.printStackTrace(); 
	    }finally{
	    	if(conn!=null)
	    	{
	    		conn.disconnect();
	    	}
	     }
		
		return MAT.returnStr; 

	} 
	 

	public static  String PayLogin(String ServerNo,String Account,String Password,String PlatformID){
		
		
		String Data = "{"+"\"Account\":"+JSONObject.quote(Account)+",\"Password\":"+JSONObject.quote(Password)+",\"PlatformID\":"+PlatformID+"}";
		byte[] strkey = GeneralKey(KEY);
		byte[] strIV = GeneralIv(IV);
		Data = Encrypt(Data,strkey,strIV); 
		Data = URLEncoder.encode(Data);
	
		// Login-style payload plus APKID.
		String uri = Url + "PayLogin?GameID="+GameID+"&ServerNo="+ServerNo+"&Data="+Data +"&APKID="+APKID;
		
		HttpURLConnection conn = null;
		MyAsyncTask MAT = new MyAsyncTask();
		MAT.execute(uri, "GET");
		try
		{
			int count = 0;

			while (count <= 60) {
			    try {
			    	if(MAT.returnStr == null || MAT.returnStr== "")
			    	{ 
			    		 Thread.sleep(1000);	
			    	}else{
			    		break;
			    	}
			    } catch (Exception ex) { 
			    	ex.printStackTrace();  
			    }
			    count++;
			} 
		}catch (Exception ex) { 
	    	ex.printStackTrace(); 
	    }finally{
	    	if(conn!=null)
	    	{
	    		conn.disconnect();
	    	}
	     }
		
		return MAT.returnStr; 

	}   

	public static  String CreateOrder(String ServerNo, String Account, String PlatformID, String Product,String IP){
		String uri = Url + "CreateOrder";
		HttpURLConnection conn = null;
		// The server recomputes this signature, so the field order must match. MD5 gives 32 hex
		// digits, which are uppercased.
		String strKey = KEY + Account + PlatformID  + Product + GameID + ServerNo + APKID + IV;
		strKey = MD5(strKey).toUpperCase();
		 
		// Form values are not URL-encoded, so an '&' or '=' in any value would split the field.
		String data = "Account="+Account + "&PlatformID="+PlatformID+"&Product="+Product+"&GameID="+GameID+"&ServerNo="+ServerNo+"&IP="+IP+"&Key="+strKey+"&APKID="+APKID;
		
		 MyAsyncTask MAT = new MyAsyncTask();
		 // A third argument makes MyAsyncTask send a POST with this string as the body.
		 MAT.execute(uri, "POST", data);
		try
		{
			int count = 0;

			while (count <= 60) {
			    try {
			    	if(MAT.returnStr == null || MAT.returnStr== "")
			    	{ 
			    		 Thread.sleep(1000);	
			    	}else{
			    		break;
			    	}
			    } catch (Exception ex) { 
			    	ex.printStackTrace();  
			    }
			    count++;
			} 
		}catch (Exception ex) { 
	    	ex.printStackTrace(); 
	    }finally{
	    	if(conn!=null)
	    	{
	    		conn.disconnect();
	    	}
	     }
		
		return MAT.returnStr; 
		
	}	
	public static  String GoToPay(String OrderNo,String Contents,String IP){
		
		String uri = Url + "GoToPay";
		HttpURLConnection conn = null;
		// PayType is fixed at 1, and Contents carries the raw purchase JSON unencoded.
		String data = "OrderNo="+OrderNo + "&PayType=1&Contents="+Contents+"&IP="+IP;

		String rtnStr = "";
		// up to three attempts until the server answers with a final status code
		for(int i=0;i<3;i++)
		{

			// A fresh task for each attempt, because an AsyncTask instance can be executed only
			// once.
			MyAsyncTask MAT = new MyAsyncTask();
			MAT.execute(uri, "POST", data);
			try
			{
				int count = 0;

				while (count <= 60) {
				    try {
				    	if(MAT.returnStr == null || MAT.returnStr== "")
				    	{ 
				    		 Thread.sleep(1000);	
				    	}else{
				    		// Keeps the last non-empty reply, so a later timeout does not erase an
				    		// earlier answer.
				    		rtnStr = MAT.returnStr;
				    		break;
				    	}
				    } catch (Exception ex) { 
				    	ex.printStackTrace();  
				    }
				    count++;
				} 
			}catch (Exception ex) { 
		    	ex.printStackTrace(); 
		    }finally{
		    	if(conn!=null)
		    	{
		    		conn.disconnect();
		    	}
		     }
			
			
			if(rtnStr != null && rtnStr!= "")
	    	{
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(rtnStr);
					Object statusCode = jsonObject.get("StatusCode"); 
			  
					// Setting i to 3 ends the retry loop. Codes 0000, 1001, 1002 and 1003 are
					// final; any other code or unparsable reply triggers another attempt, up to 3,
					// for a worst case of about three minutes.
					switch (statusCode.toString()) {
					case "0000":
						i=3;
						break;
					case "1001":
						i=3;
						break;
					case "1002":
						i=3;
						break;
					case "1003":
						i=3;
						break; 
					}
				} catch (Exception e) { 
					e.printStackTrace();
				}

	    	}
		}
		
		// Returns "" rather than null when no attempt got a reply.
		return rtnStr; 
	
	}	
	


	

	
	/**
	 * Runs as execute(url, "GET") or execute(url, "POST", formData). The body is set to returnStr
	 * on the background thread, as the callers poll it; on failure returnStr stays null.
	 */
	public static class MyAsyncTask extends AsyncTask<String, Void, String> {
		/**
		 * volatile because it is written on the background thread and read by the polling caller.
		 */
		public volatile String returnStr;

		@Override
		protected String doInBackground(String... params) {
			HttpURLConnection conn = null;
			try {
				// params[0] is the full URL and params[1] is the HTTP method.
				conn = (HttpURLConnection) new URL(params[0]).openConnection();
				conn.setRequestMethod(params[1]);
				if (params.length > 2) {
					conn.setDoOutput(true);
					OutputStream os = conn.getOutputStream();
					os.write(params[2].getBytes("UTF-8"));
					os.close();
				}
				// For error statuses, getInputStream throws, so returnStr stays null and callers
				// wait until they time out.
				returnStr = getStringFromInputStream(conn.getInputStream());
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
			return returnStr;
		}
	}

	/**
	 * Reads to end of stream in 1024-byte chunks; toString() decodes with the platform default
	 * charset.
	 */
	private static String getStringFromInputStream(InputStream is) throws IOException 
	{
	    ByteArrayOutputStream os = new ByteArrayOutputStream();

	    int len;
	    byte[] buf = new byte[1024];

	    while ((len = is.read(buf)) != -1)    
	    os.write(buf, 0, len);

	    is.close();
	    String state = os.toString();
	    os.close(); 
	    return state;
	}


	/**
	 * Returns null on any exception instead of throwing. Base64.DEFAULT wraps lines every 76
	 * characters and adds a trailing newline.
	 */
	public static String Encrypt(String sSrc, byte[] key, byte[] iv)  
	{
	    String sResult = null;
	    try {
	    	SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");

	        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");//"算法/模式/补码方式"
	        IvParameterSpec ivSpec = new IvParameterSpec(iv);
	        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
	        byte[] btIn = sSrc.getBytes("utf-8");
	        byte[] encryptedData = cipher.doFinal(btIn);
	        sResult = Base64.encodeToString(encryptedData, Base64.DEFAULT);
	        
	     
	    } catch (Exception ex)
	    {
	    }
	    return sResult;
	}

	/**
	 * Reverses Encrypt and throws on a bad key, padding or Base64 input instead of returning null.
	 */
	public static String Decrypt(String sSrc, byte[] key, byte[] iv) throws Exception 
	{
	    SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
	    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
	    IvParameterSpec ivSpec = new IvParameterSpec(iv);
	    cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
	    byte[] encrypted1 = Base64.decode(sSrc, Base64.DEFAULT);//先用base64解密
	    byte[] original = cipher.doFinal(encrypted1);
	    String originalString = new String(original, "utf-8");
	    return originalString;
	}

	/**
	 * SHA-256 gives 32 bytes, an AES-256 key. UTF-16LE uses 2 bytes per character, so "ab" hashes
	 * the bytes 61 00 62 00.
	 */
	private static byte[] GeneralKey(String keyStr)  
	{
	    byte[] bs = null; 
	    try {
		    byte[] bytes = keyStr.getBytes("utf-16le");
		    MessageDigest md = MessageDigest.getInstance("SHA-256"); 
		    md.update(bytes);
		    bs = md.digest();
	    }  
	    catch (Exception ex) {ex.toString(); bs= null;} 

	    return bs;
	}
	
	/**
	 * MD5 gives 16 bytes, exactly the AES block size that CBC needs for its IV.
	 */
	private static byte[] GeneralIv(String keyStr)  
	{
	    byte[] bs = null;
	    try {
		    byte[] bytes = keyStr.getBytes("utf-16le");
		    MessageDigest md = MessageDigest.getInstance("MD5");
		    
		    md.update(bytes);
		    bs = md.digest();
	    }  
	    catch (Exception ex) {} 
	    
	    return bs;
	}
 
	
	
	private static String MD5(String keyStr)
    {
		String sResult = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");// 宣告為ＭＤ５的加密開始
			byte[] result = digest.digest(keyStr.getBytes("UTF-8"));
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < result.length; i++) {
				// Masking maps signed bytes -128..-1 to 128..255. Adding 0x100 forces three hex
				// digits, and substring(1) keeps two; byte 0x0a gives 266, then "10a", then "0a".
				int number = result[i] & 0xff;// 負數+256
				String str = Integer.toString(number + 0x100, 16);
				buffer.append(str.substring(1));// 輸出結果從第1位元開始
			}
			sResult =  buffer.toString();
		} catch (Exception ex){}
	    return sResult;
   
    }
	
	 private static String  randomPassword(int n) {
           SecureRandom random = new SecureRandom();
           int [] word = new int[n];
         for (int i = 0; i < n; i++) {
	        // Yields 0, 1 or 2. With nextDouble 0.2, 1.4 % 3 = 1.4, which truncates to 1, a digit.
	        int number = (int) (random.nextDouble() * 7 % 3);
	        if (number == 1) {
	           // 48 + 0..9 gives '0'..'9'; both other branches give 97 + 0..25, 'a'..'z'.
	           word[i] = (int) (random.nextDouble() * 10 + 48);// 如果等於1則為數字
	          } else if (number == 2) {
	           word[i] = (int) (random.nextDouble() * 26 + 97);// 轉為ASCLL
	          } else {
	           word[i] = (int) (random.nextDouble() * 26 + 97);
		      }
	      }
            StringBuffer newPassword = new StringBuffer();
            for (int j = 0; j < n; j++) {
	       newPassword.append((char) word[j]);
	      }
        return newPassword.toString ();
      }    
}
