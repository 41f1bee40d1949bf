// Stand-in for Google Play billing (the IabHelper sample classes): the outcome of a billing call.
package com.common.sj_api.util;

public class IabResult {
	public static final int OK = 0;
	public static final int UNPAID = 1;

	private final int response;
	private final String message;

	/**
	 * The message is kept as given, while the Google sample fills in a response description when
	 * the message is empty.
	 */
	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess() {
		return response == OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + message + " (response: " + response + ")";
	}
}
