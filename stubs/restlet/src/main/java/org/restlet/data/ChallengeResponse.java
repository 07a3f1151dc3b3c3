/* Stand-in for Restlet 1.x: only the members that com.veldato.webservice calls. */
package org.restlet.data;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class ChallengeResponse {
	private final ChallengeScheme scheme;
	private final String identifier;
	private final String secret;

	public ChallengeResponse(ChallengeScheme scheme, String identifier, String secret) {
		this.scheme = scheme;
		this.identifier = identifier;
		this.secret = secret;
	}

	/** The value of the HTTP Authorization header. */
	public String toHeaderValue() {
		String pair = (identifier == null ? "" : identifier) + ":" + (secret == null ? "" : secret);
		return scheme.getTechnicalName() + " "
				+ Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8));
	}
}
