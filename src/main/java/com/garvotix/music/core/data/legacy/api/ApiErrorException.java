/*
 * Carries an API error code and its message; getMessage and getLocalizedMessage both return that
 * message.
 */
package com.garvotix.music.core.data.legacy.api;

public class ApiErrorException extends Exception {

	private static final long serialVersionUID = 6082099255820170294L;

	public int errorcode;
	public String errorstring;

	public ApiErrorException(int code, String message) {
		errorcode = code;
		errorstring = message;
	}

	@Override
	public String getLocalizedMessage() {
		return errorstring;
	}

	@Override
	public String getMessage() {
		return errorstring;
	}
}
