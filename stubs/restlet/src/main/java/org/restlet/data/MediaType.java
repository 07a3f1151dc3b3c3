/* Stand-in for Restlet 1.x: only the members that com.veldato.webservice calls. */
package org.restlet.data;

public final class MediaType {
	public static final MediaType APPLICATION_OCTET_STREAM = new MediaType("application/octet-stream");
	public static final MediaType APPLICATION_WWW_FORM = new MediaType("application/x-www-form-urlencoded");

	private final String name;

	public MediaType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
