/*
 * Signals that no usable network reply exists, optionally with the underlying failure's message.
 */
package com.garvotix.music.core.data.legacy.api;

public class NetworkUnavaliableException extends Exception {

	private static final long serialVersionUID = -3355257642756143842L;

	public NetworkUnavaliableException() {
		super();
	}

	public NetworkUnavaliableException(String detailMessage) {
		super(detailMessage);
	}
}
