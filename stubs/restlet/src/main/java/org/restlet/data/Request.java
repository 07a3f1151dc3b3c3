/* Stand-in for Restlet 1.x: only the members that com.veldato.webservice calls. */
package org.restlet.data;

import org.restlet.resource.Representation;

public class Request {
	private final Method method;
	private final String uri;
	private final Representation entity;
	private ChallengeResponse challengeResponse;

	public Request(Method method, String uri) {
		this(method, uri, null);
	}

	public Request(Method method, String uri, Representation entity) {
		this.method = method;
		this.uri = uri;
		this.entity = entity;
	}

	public Method getMethod() {
		return method;
	}

	/**
	 * Gives back the URI string as passed, where Restlet returns a Reference.
	 */
	public String getResourceRef() {
		return uri;
	}

	public Representation getEntity() {
		return entity;
	}

	public ChallengeResponse getChallengeResponse() {
		return challengeResponse;
	}

	public void setChallengeResponse(ChallengeResponse challengeResponse) {
		this.challengeResponse = challengeResponse;
	}
}
