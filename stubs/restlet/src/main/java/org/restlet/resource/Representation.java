/* Stand-in for Restlet 1.x: only the members that com.veldato.webservice calls. */
package org.restlet.resource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.restlet.data.MediaType;

/** A body with its media type. */
public class Representation {
	private final MediaType mediaType;
	private final byte[] content;

	public Representation(MediaType mediaType, byte[] content) {
		this.mediaType = mediaType;
		this.content = content;
	}

	public MediaType getMediaType() {
		return mediaType;
	}

	public InputStream getStream() throws IOException {
		return new ByteArrayInputStream(content == null ? new byte[0] : content);
	}

	/**
	 * Always decodes UTF-8, where Restlet uses the representation's character set.
	 */
	public String getText() throws IOException {
		try (InputStream in = getStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
