/* Stand-in for Restlet 1.x: only the members that com.veldato.webservice calls. */
package org.restlet.data;

public final class Protocol {
	public static final Protocol HTTP = new Protocol("http");
	public static final Protocol HTTPS = new Protocol("https");

	private final String scheme;

	private Protocol(String scheme) {
		this.scheme = scheme;
	}

	public String getSchemeName() {
		return scheme;
	}
}
