package com.renlenix.aag.external;

/**
 * A call to a web service failed or its answer reported an error.
 */
public class ClientException extends Exception {
	private static final long serialVersionUID = 1L;

	public ClientException(String message) {
		super(message);
	}

	public ClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
