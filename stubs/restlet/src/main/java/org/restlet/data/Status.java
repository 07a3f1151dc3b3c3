/* Stand-in for Restlet 1.x: only the members that com.veldato.webservice calls. */
package org.restlet.data;

public class Status {
	/** A request that never reached the server, as Restlet's connector error. */
	public static final int CONNECTOR_ERROR = 1001;

	private final int code;
	private final String description;

	public Status(int code, String description) {
		this.code = code;
		this.description = description;
	}

	public int getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

	public boolean isSuccess() {
		return code >= 200 && code < 300;
	}
}
