/*
 * Performs blocking HTTP GET and POST calls through a client from DYHttpRequest.getNewInstance and
 * packs status, body and headers into a DYHttpResponse. It also starts and cancels streamed
 * downloads, which run on DYHttpDownloadHandle threads and report back through the native
 * onDownload callbacks. sendHttpRequest picks GET or POST and makes sure the body is never null.
 * sendDYRequest builds a sorted, signed query string, sends it as a GET, and checks the seed and
 * sign in the JSON reply before returning its decoded data. Every sendDYRequest call shares the
 * three static key fields, and downloadHandles maps caller-supplied handle ids to their downloads.
 */
package com.galvilin.monster.jd.request;

import android.content.Context;

import com.galvilin.monster.jd.EncryptHelper;
import com.galvilin.monster.jd.Monster;

import java.net.URLEncoder;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class DYHttpConnection {

	/**
	 * Appended to the sorted query string before it is signed in sendDYRequest.
	 */
	static String md5requesetKey = "";
	/**
	 * Appended to the decoded reply text before computing the sign that the reply must match.
	 */
	static String md5responseKey = "";
	/**
	 * Key passed to EncryptHelper.xorEncry when turning the decoded reply data into the result
	 * string.
	 */
	static String xorKey = "";
	
	/**
	 * Downloads by caller handle; a second sendDownloadRequest with the same handle replaces the
	 * entry, so cancelDownloadRequest reaches only the latest one.
	 */
	private static Hashtable<Integer, DYHttpDownloadHandle> downloadHandles
		= new Hashtable<Integer, DYHttpDownloadHandle>();
	
	/**
	 * Never throws: any exception gives code -1 and errorMsg set to the exception text, with data
	 * left null and headers left empty.
	 */
	public static DYHttpResponse sendGetRequest(int timeout, String url, HashMap<String, String> headers)
	{
		DYHttpResponse res = new DYHttpResponse();
		
	    try {
	    	HttpGet httpGet = new HttpGet(url);
	    	if (headers != null)
	    	{
	    		Set<String> keys = headers.keySet();
	    		Iterator<String> iterator = keys.iterator();
	    		while(iterator.hasNext())
	    		{
	    			String key = iterator.next();
	    			String value = headers.get(key);
	    			httpGet.addHeader(key, value);
	    		}
	    	}
	    	
	    	HttpResponse response;
	    	Context rootContext = Monster.instance;
	    	response = DYHttpRequest.getNewInstance(rootContext, timeout).execute(httpGet);
	    	
	    	// The whole body is read into memory before the status is stored, so a read failure
	    	// reports -1 rather than the server status.
	    	byte[] responseDatas = EntityUtils.toByteArray(response.getEntity());
	    	Header[] responseHeaders = response.getAllHeaders();
	    	if (responseHeaders != null)
	    	{
		    	int headerNums = responseHeaders.length;
		    	// Flattened as name, value, name, value, ...
		    	String[] _headers = new String[headerNums * 2];
		    	// For example, two headers A: 1 and B: 2 give {"A","1","B","2"}.
		    	for(int i = 0; i < headerNums; i++)
		    	{
		    		Header responseHeader = responseHeaders[i];
		    		_headers[i * 2] = responseHeader.getName();
		    		_headers[i * 2 + 1] = responseHeader.getValue(); 
		    	}
		    	
		    	res.headers = _headers;
	    	}
	    	
	    	res.data = responseDatas;
	    	res.code = response.getStatusLine().getStatusCode();
	    }catch(Exception e)
	    {
	    	e.printStackTrace();
	    	res.code = -1;
	    	res.errorMsg = e.toString();
	    }
	    
	    return res;
	}
	
	/**
	 * Works like sendGetRequest but sends datas as the body; response headers are not copied, so
	 * headers() stays an empty array.
	 */
	public static DYHttpResponse sendPostRequest(int timeout, String url, HashMap<String, String> headers, byte[] datas)
	{
		DYHttpResponse res = new DYHttpResponse();
		
		try {
			ByteArrayEntity entity = new ByteArrayEntity(datas);
			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(entity);
			if (headers != null)
			{
				Set<String> keys = headers.keySet();
				Iterator<String> iterator = keys.iterator();
				while(iterator.hasNext())
				{
					String key = iterator.next();
					String value = headers.get(key);
					httpPost.addHeader(key, value);
				}
			}
			
			HttpResponse response;
			Context rootContext = Monster.instance;
			response = DYHttpRequest.getNewInstance(rootContext, timeout).execute(httpPost);
			byte[] responseDatas = EntityUtils.toByteArray(response.getEntity());
		
			res.data = responseDatas;
			res.code = response.getStatusLine().getStatusCode();
		}catch(Exception e)
		{
			e.printStackTrace();
			res.code = -1;
			res.errorMsg = e.toString();
		}
		return res;
	}
	
	public static DYHttpResponse sendHttpRequest(int timeout, String url, HashMap<String, String> headers, byte[] datas, 
			boolean isGetRequest)
	{
		DYHttpResponse res;
		// A POST with null datas is sent as a GET.
		if (isGetRequest || datas == null)
			res = sendGetRequest(timeout, url, headers);
		else
			res = sendPostRequest(timeout, url, headers, datas);
		
		// A failed request leaves data null; an empty array replaces it so callers can read data()
		// without a null check.
		if (res != null && res.data == null)
			res.data = new byte[0];
		
		return res;
	}
	
	/**
	 * Returns at once; results arrive on the download thread through the native callbacks, keyed
	 * by handle.
	 */
	public static void sendDownloadRequest(int handle, int timeout, String url, HashMap<String, String> headers, 
			byte[] datas, boolean isGetRequest)
	{
		DYHttpDownloadHandle downloadHandle = new DYHttpDownloadHandle(handle);
		downloadHandles.put(handle, downloadHandle);
		downloadHandle.startDownload(timeout, url, headers, datas, isGetRequest);
	}
	
	/**
	 * Returns true only if the handle is known and its cancelDownload reports success; the loop
	 * stops after its next read, and onDownloadFinish still fires.
	 */
	public static boolean cancelDownloadRequest(int handle)
	{
		boolean res = false;
		try
		{
			if (downloadHandles.containsKey(handle))
			{
				DYHttpDownloadHandle downloadHandle = downloadHandles.get(handle);
				res = downloadHandle.cancelDownload();
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * onDownloadFinish is always called at the end; onDownloadStart is called only if the response
	 * stream opened, and onDownloadReceiving once per chunk after it.
	 */
	public static native void onDownloadStart(int handle, long total, DYHttpResponse response);
	public static native void onDownloadReceiving(int handle, byte[] bytes);
	public static native void onDownloadFinish(int handle, String error);
	
	/**
	 * Returns a key-ordered copy; a null or empty map gives an empty TreeMap, never null.
	 */
	public static Map<String, String> sortMapByKey(Map<String, String> map) {   
        if (map == null || map.isEmpty()) {  
            return new TreeMap<String, String>();  
        }  
   
        Map<String, String> sortMap = new TreeMap<String, String>(new MapKeyComparator());  
   
        sortMap.putAll(map);  
   
        return sortMap;  
    }  
      
    public static class MapKeyComparator implements Comparator<String>{  
   
           @Override  
           public int compare(String str1, String str2) {  
                
               // Natural String order, the same as a TreeMap with no comparator; a null key
               // throws.
               return str1.compareTo(str2);  
           }  
    }
    
    /**
     * On success returns true with the decoded text in responseData[0]; on failure returns false
     * with error[0] set to the server's msg or an empty string. Both arrays need at least one
     * slot.
     */
    public static boolean sendDYRequest(String url,TreeMap<String, String> args, String[] error,
    		String[] responseData)
    {
    	Map<String, String> mapR = sortMapByKey(args);
    	String params = "";
    	// Entries come out in key order, so {b=2, a=x y} gives a=x+y&b=2 and the sign does not
    	// depend on insertion order.
    	for(Map.Entry<String, String> entry : mapR.entrySet())
    	{
    		String key = entry.getKey();
    		String value = entry.getValue();
    		String encodeValue = "";
    		// A null value or an encoding failure leaves the value empty, giving key= in the
    		// string.
    		if(value != null){
				try {
					encodeValue = URLEncoder.encode(value,"utf-8");
				} catch (Exception e) {
					e.printStackTrace();
				}
    		}
    		
    		if(params.length() != 0)
    			params += "&";
    		params += key + "=" + encodeValue;
    	}
    	
    	// The sign covers only the sorted parameters plus the request key, not the seed added
    	// after it.
    	String sign = EncryptHelper.string2MD5(params + md5requesetKey);
    	// The reply must echo this millisecond time back exactly, which ties each response to its
    	// request.
    	String seed = String.valueOf(System.currentTimeMillis());
    	
    	params += "&sign=" + sign;
    	params += "&seed=" + seed;
    	
    	int timeout = 5000;
    	DYHttpResponse res = sendGetRequest(timeout, url + "?" + params, null);
    	// Any status other than 200, including -1 from a failed request, is a failure with an
    	// empty message.
    	if(res.code() != 200)
    	{
    		error[0] = "";
    		return false;
    	}
    	
    	String result = new String(res.data());
    	try {
			JSONObject object = new JSONObject(result);
			// A missing code, seed, sign or data field throws JSONException and ends in failure.
			int rCode = object.getInt("code");
			String rSeed = object.getString("seed");
			String rSign = object.getString("sign");
			String  rData = object.getString("data");
	    	// Only code 100 with a matching seed goes on to the sign check.
	    	if(rCode == 100 && rSeed.equals(seed))
	    	{
	    		// The data field is base64-decoded, turned into text, run through xorEncry with
	    		// xorKey, then signed with the response key and compared to the reply's sign.
	    		byte[]  decodeData = EncryptHelper.base64Decode(rData);
	    		String dataRes = new String(decodeData);
	    		dataRes = EncryptHelper.xorEncry(dataRes, xorKey);
	    		String dataSign = EncryptHelper.string2MD5(dataRes + md5responseKey);
	    		if(rSign.equals(dataSign))
	    		{
	    			responseData[0] = dataRes;
	    		}else
	    		{
	    			error[0] = "";
	    			return false;
	    		}
	    	}else
	    	{
	    		// A missing msg field throws, is caught below and leaves error[0] empty.
	    		error[0] = object.getString("msg");
	    		return false;
	    	}
		} catch (JSONException e) {
			error[0] = "";
			return false;
		}    	
    	
    	return true;
    }
}
