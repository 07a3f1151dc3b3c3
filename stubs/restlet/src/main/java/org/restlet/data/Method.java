/* Stand-in for Restlet 1.x: only the members that com.veldato.webservice calls. */
package org.restlet.data;

public final class Method {
	public static final Method GET = new Method("GET");
	public static final Method POST = new Method("POST");
	public static final Method PUT = new Method("PUT");

	private final String name;

	private Method(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
