/*
 * Streams one HTTP request on its own thread with HttpURLConnection. It forwards the status, each
 * chunk read and the final error text to the native callbacks in DYHttpConnection, under the
 * handle given at construction. startDownload stores the request and launches run; cancelDownload
 * clears the volatile isRunning flag, which the read loop checks after each chunk. The system
 * default proxy is used when one is set.
 */
package com.galvilin.monster.jd.request;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class DYHttpDownloadHandle implements Runnable {

	private static final int BUFFER_SIZE = 1024;
	private int handle = -1;
	/**
	 * Set before the thread starts and cleared only by cancelDownload; volatile so the download
	 * thread sees the change.
	 */
	private volatile boolean isRunning;
	private int timeout;
	private String url;
	private HashMap<String, String> headers;
	private byte[] datas;
	private boolean isGetRequest;
	
	public DYHttpDownloadHandle(int _handle)
	{
		handle = _handle;
	}
	
	public void startDownload(int timeout, String url, HashMap<String, String> headers, 
			byte[] datas, boolean isGetRequest)
	{
		this.timeout = timeout;
		this.url = url;
		this.headers = headers;
		this.datas = datas;
		this.isGetRequest = isGetRequest;
		
		isRunning = true;
		
		// All fields are written before Thread.start, so the new thread sees them.
		new Thread(this).start();
	}
	
	/**
	 * The first call after startDownload returns true and later calls return false; a blocked read
	 * is not interrupted.
	 */
	public boolean cancelDownload()
	{
		boolean res = false;
		if (isRunning)
		{
			res = true;
			isRunning = false;
		}
		
		return res;
	}
	
	/**
	 * Returns null when no proxy host is set or the lookup throws, which makes run open a direct
	 * connection.
	 */
	private Proxy getDefaultProxy()
	{
		Proxy proxy = null;
		try
		{
			// 获得代理主机名
			String host = android.net.Proxy.getDefaultHost();
			// 获得代理主机端口
			int port = android.net.Proxy.getDefaultPort();
			if(host != null){
				SocketAddress sa = new InetSocketAddress(host, port);
				proxy = new Proxy(Proxy.Type.HTTP, sa);
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return proxy;
	}
	
	/**
	 * Each wrapper catches exceptions from the native call, so a callback failure cannot break the
	 * read loop or skip onDownloadFinish.
	 */
	private void onDownloadStart(long total, DYHttpResponse response)
	{
		try {
			DYHttpConnection.onDownloadStart(handle, total, response);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void onDownloadReceiving(byte[] bytes)
	{
		try {
			DYHttpConnection.onDownloadReceiving(handle, bytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void onDownloadFinish(String error)
	{
		try {
			DYHttpConnection.onDownloadFinish(handle, error);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void run() {
		OutputStream outputStream = null;
		InputStream inputStream = null;
		
		String errorMsg = "";
		try {
			URL this_url = new URL(url);
			Proxy proxy = getDefaultProxy();
			
			HttpURLConnection connection;
			if (proxy!=null){
				// 如果当前手机设置了WAP代理，则使用该代理
				connection = (HttpURLConnection) this_url
						.openConnection(proxy);
			}else {
				connection = (HttpURLConnection) this_url.openConnection();
			}
			connection.setDoInput(true);
			connection.setUseCaches(true);
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setInstanceFollowRedirects(true);
			if (headers != null)
	    	{
	    		Set<String> keys = headers.keySet();
	    		Iterator<String> iterator = keys.iterator();
	    		while(iterator.hasNext())
	    		{
	    			String key = iterator.next();
	    			String value = headers.get(key);
	    			connection.setRequestProperty(key, value);
	    		}
	    	}
			
			if (isGetRequest)
			{
				connection.setDoOutput(false);
				connection.setRequestMethod("GET");
			}else
			{
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
			}
			connection.connect();
			// The body is written after connect and before getInputStream, which completes the
			// request and reads the response.
			if (!isGetRequest && datas != null)
			{
				outputStream = connection.getOutputStream();
				outputStream.write(datas);
			}
			
			inputStream = connection.getInputStream();
			long total = connection.getContentLength();
			// An unknown length (-1) is reported as 0.
			if (total < 0) total = 0;
			
			DYHttpResponse response = new DYHttpResponse();
			response.code = connection.getResponseCode();
			
			// An error status makes getInputStream throw before this point, so in that case only
			// onDownloadFinish runs.
			onDownloadStart(total, response);
			
			byte[] buffer = new byte[BUFFER_SIZE];  
			int lens = -1;  
			// A read of 0 bytes also ends the loop. A cancel is seen only after the next read
			// returns, and that chunk is dropped. Each chunk is copied to an array of exact size,
			// so the callback can keep it while buffer is reused.
			while ((lens = inputStream.read(buffer)) > 0) {  
				if (!isRunning) break;
				
				byte[] data = new byte[lens];
				System.arraycopy(buffer, 0, data, 0, lens);
				
				onDownloadReceiving(data);
			}  
		} catch (Exception e) {
			e.printStackTrace();
			errorMsg = e.toString();
		}finally
		{
			try
			{
				if (outputStream!=null)
					outputStream.close();
				if (inputStream!=null)
					inputStream.close();
			}catch(Exception e)
			{
				e.printStackTrace();
			}
			
			// Runs on every outcome: an empty string on success or cancel, the exception text
			// otherwise.
			onDownloadFinish(errorMsg);
		}
	}

}
