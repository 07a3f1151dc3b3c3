/* Stand-in for Restlet 1.x: only the members that com.veldato.webservice calls. */
package org.restlet.data;

/** The protocol of a client; the JDK's connection follows the scheme of each request's URI. */
public final class Protocol {
	public static final Protocol HTTP = new Protocol();
	public static final Protocol HTTPS = new Protocol();

	private Protocol() {
	}
}
