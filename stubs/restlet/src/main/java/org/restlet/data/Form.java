/* Stand-in for Restlet 1.x: only the members that com.veldato.webservice calls. */
package org.restlet.data;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.restlet.resource.Representation;

public class Form {
	private final List<String[]> entries = new ArrayList<String[]>();

	public void add(String name, String value) {
		entries.add(new String[] { name, value });
	}

	/** The fields as an application/x-www-form-urlencoded body; a null value is sent as the name alone. */
	public Representation getWebRepresentation() {
		StringBuilder body = new StringBuilder();
		for (String[] entry : entries) {
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(URLEncoder.encode(entry[0], StandardCharsets.UTF_8));
			if (entry[1] != null) {
				body.append('=').append(URLEncoder.encode(entry[1], StandardCharsets.UTF_8));
			}
		}
		return new Representation(MediaType.APPLICATION_WWW_FORM, body.toString().getBytes(StandardCharsets.UTF_8));
	}
}
