/*
 * Holds one HTTP result; the request classes set its package-level fields, and callers read them
 * through the accessors.
 */
package com.galvilin.monster.jd.request;

public class DYHttpResponse {
	int code = 400;
	String errorMsg = "";
	byte[] data;
	String[] headers = {};
	
	public int code()
	{
		return code;
	}
	
	public byte[] data()
	{
		return data;
	}
	
	public String errorMsg()
	{
		return errorMsg;
	}
	
	public String[] headers()
	{
		return headers;
	}
}
