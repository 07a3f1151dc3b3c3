/*
 * Fetches the milestones of a project as XML and converts the response into MilestoneBean objects
 * through RestClientUtil.
 */
package com.veldato.webservice.rest;

import com.veldato.webservice.VeldatoServiceAuthentication;
import com.veldato.webservice.beans.MilestoneBean;
import com.veldato.webservice.rest.util.RestClientUtil;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;

import org.restlet.data.Method;
import org.restlet.resource.Representation;

public class MilestoneRestClient extends TemplateRestClient {

  public MilestoneRestClient(String serverName,
      VeldatoServiceAuthentication authentication) {
    super(serverName, authentication);
  }
  
  public List<MilestoneBean> getMilestones(String projectId) throws IOException {
    // The project id is substituted into {1} as given. A null id yields the path
    // projects/null/milestones.xml rather than an exception at this point.
    String uri = MessageFormat.format(
        "{0}/api/v1/projects/{1}/milestones.xml",
        this.getServerName(), projectId);
    Representation rep = this.doRequest(uri, Method.GET);
    return RestClientUtil.getMilestones(rep);
  }

}
