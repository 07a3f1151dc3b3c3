/* Stand-in for Restlet 1.x: only the members that com.veldato.webservice calls. */
package org.restlet.resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.restlet.data.MediaType;

/** A file's bytes as a body. The time to live (seconds) is kept for callers only. */
public class FileRepresentation extends Representation {
	private final File file;

	public FileRepresentation(File file, MediaType mediaType, int timeToLive) {
		super(mediaType, null);
		this.file = file;
	}

	@Override
	public InputStream getStream() throws IOException {
		return new FileInputStream(file);
	}
}
