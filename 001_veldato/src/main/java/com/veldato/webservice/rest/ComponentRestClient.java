/*
 * Fetches the components of a project as XML and turns the response into ComponentBean objects
 * through RestClientUtil.
 */
package com.veldato.webservice.rest;

import com.veldato.webservice.VeldatoServiceAuthentication;
import com.veldato.webservice.beans.ComponentBean;
import com.veldato.webservice.rest.util.RestClientUtil;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;

import org.restlet.data.Method;
import org.restlet.resource.Representation;

public class ComponentRestClient extends TemplateRestClient {

  public ComponentRestClient(String serverName,
      VeldatoServiceAuthentication authentication) {
    super(serverName, authentication);
  }
  
  public List<ComponentBean> getComponents(String projectId) throws IOException {
    // MessageFormat inserts the String project id as it is. A numeric argument would instead be
    // formatted with grouping, for example 1234 as 1,234 in an English locale.
    String uri = MessageFormat.format("{0}/api/v1/projects/{1}/components.xml",
        this.getServerName(), projectId);
    Representation rep = this.doRequest(uri, Method.GET);
    return RestClientUtil.getComponents(rep);
  }

}
