/* Stand-in for Restlet 1.x: only the members that com.veldato.webservice calls. */
package org.restlet.data;

public class Reference {
	private final String uri;

	public Reference(String uri) {
		this.uri = uri;
	}

	@Override
	public String toString() {
		return uri;
	}
}
