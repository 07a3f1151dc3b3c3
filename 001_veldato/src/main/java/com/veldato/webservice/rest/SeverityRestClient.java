/*
 * Fetches the severities of a project as XML and converts the response into SeverityBean objects
 * through RestClientUtil.
 */
package com.veldato.webservice.rest;

import com.veldato.webservice.VeldatoServiceAuthentication;
import com.veldato.webservice.beans.SeverityBean;
import com.veldato.webservice.rest.util.RestClientUtil;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;

import org.restlet.data.Method;
import org.restlet.resource.Representation;

public class SeverityRestClient extends TemplateRestClient {

  public SeverityRestClient(String serverName,
      VeldatoServiceAuthentication authentication) {
    super(serverName, authentication);
  }

  public List<SeverityBean> getSeverities(String projectId) throws IOException {
    String uri = MessageFormat.format(
        "{0}/api/v1/projects/{1}/severities.xml",
        this.getServerName(), projectId);
    // The GET carries no parameters; doRequest(uri, method) is the overload without a Form or a
    // Map.
    Representation rep = this.doRequest(uri, Method.GET);
    return RestClientUtil.getSeverities(rep);
  }

}
