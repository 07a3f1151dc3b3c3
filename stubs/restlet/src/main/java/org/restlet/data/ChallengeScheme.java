/* Stand-in for Restlet 1.x: only the members that com.veldato.webservice calls. */
package org.restlet.data;

public final class ChallengeScheme {
	public static final ChallengeScheme HTTP_BASIC = new ChallengeScheme("Basic");

	private final String technicalName;

	private ChallengeScheme(String technicalName) {
		this.technicalName = technicalName;
	}

	public String getTechnicalName() {
		return technicalName;
	}
}
