/* Stand-in for Restlet 1.x: only the members that com.veldato.webservice calls. */
package org.restlet.data;

import org.restlet.resource.Representation;

public class Response {
	private final Status status;
	private final Representation entity;
	private final Reference redirectRef;

	public Response(Status status, Representation entity, Reference redirectRef) {
		this.status = status;
		this.entity = entity;
		this.redirectRef = redirectRef;
	}

	public Status getStatus() {
		return status;
	}

	public Representation getEntity() {
		return entity;
	}

	/** The Location header of the answer, or null. */
	public Reference getRedirectRef() {
		return redirectRef;
	}
}
