package com.veldato.mylyn.core;

/**
 * A failure while talking to the Veldato server or reading its answers.
 */
public class VeldatoPluginException extends Exception {

	private static final long serialVersionUID = 1L;

	public VeldatoPluginException(String message) {
		super(message);
	}

	public VeldatoPluginException(String message, Throwable cause) {
		super(message, cause);
	}
}
