/*
 * Lists a project's versions by sending a GET to its versions.xml resource and letting
 * RestClientUtil turn the response entity into VersionBean objects.
 */
package com.veldato.webservice.rest;

import com.veldato.webservice.VeldatoServiceAuthentication;
import com.veldato.webservice.beans.VersionBean;
import com.veldato.webservice.rest.util.RestClientUtil;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;

import org.restlet.data.Method;
import org.restlet.resource.Representation;

public class VersionRestClient extends TemplateRestClient {

	public VersionRestClient(String serverName,
			VeldatoServiceAuthentication authentication) {
		super(serverName, authentication);
	}

	public List<VersionBean> getVersions(String projectId) throws IOException {
		String uri = MessageFormat.format("{0}/api/v1/projects/{1}/versions.xml", 
				getServerName(), projectId);
		// A failure status is only logged by the base class, and the returned entity still goes to
		// the parser.
		Representation representation = doRequest(uri, Method.GET);
		return RestClientUtil.getVersions(representation);
	}
	
	
}
