/*
 * Builds a new VeldatoClient for one web location; the caller attaches its cache afterwards.
 */
package com.veldato.mylyn.core;

import org.eclipse.mylyn.commons.net.AbstractWebLocation;

public class VeldatoClientFactory {

	public static VeldatoClient createClient(AbstractWebLocation location) {
		return new VeldatoClient(location);
	}
}
