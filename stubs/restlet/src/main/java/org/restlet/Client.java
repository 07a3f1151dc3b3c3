/* Stand-in for Restlet 1.x: only the members that com.veldato.webservice calls. */
package org.restlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.restlet.data.MediaType;
import org.restlet.data.Protocol;
import org.restlet.data.Reference;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;

/** Sends a request over HTTP(S) with the JDK and gives back the answer. */
public class Client {
	/**
	 * This stub ignores the protocol, and the connection follows each request URL's scheme;
	 * Restlet's Client records the protocol it is given.
	 */
	public Client(Protocol protocol) {
	}

	public Response handle(Request request) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(request.getResourceRef()).openConnection();
			connection.setInstanceFollowRedirects(false);
			connection.setRequestMethod(request.getMethod().getName());
			if (request.getChallengeResponse() != null) {
				connection.setRequestProperty("Authorization", request.getChallengeResponse().toHeaderValue());
			}
			Representation entity = request.getEntity();
			if (entity != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", entity.getMediaType().getName());
				try (InputStream in = entity.getStream(); OutputStream out = connection.getOutputStream()) {
					in.transferTo(out);
				}
			}
			int code = connection.getResponseCode();
			InputStream body = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
			Representation answer = null;
			if (body != null) {
				try (InputStream in = body) {
					String type = connection.getContentType();
					answer = new Representation(type == null ? null : new MediaType(type), in.readAllBytes());
				}
			}
			String location = connection.getHeaderField("Location");
			return new Response(new Status(code, connection.getResponseMessage()), answer,
					location == null ? null : new Reference(location));
		} catch (IOException e) {
			return new Response(new Status(Status.CONNECTOR_ERROR, e.toString()), null, null);
		}
	}
}
