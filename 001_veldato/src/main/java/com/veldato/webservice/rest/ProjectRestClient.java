/*
 * Fetches one project or the list of all projects as XML. A single project is parsed by the
 * ProjectBean constructor, and the list is parsed by RestClientUtil.
 */
package com.veldato.webservice.rest;

import com.veldato.webservice.VeldatoServiceAuthentication;
import com.veldato.webservice.beans.ProjectBean;
import com.veldato.webservice.rest.util.RestClientUtil;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;

import org.restlet.data.Method;
import org.restlet.resource.Representation;

public class ProjectRestClient extends TemplateRestClient {

  public ProjectRestClient(String serverName,
      VeldatoServiceAuthentication authentication) {
    super(serverName, authentication);
  }

  public ProjectBean getProject(String projectId) throws IOException {
    String uri = MessageFormat.format("{0}/api/v1/projects/{1}.xml",
        this.getServerName(), projectId);
    Representation rep = this.doRequest(uri, Method.GET);
    return new ProjectBean(rep);
  }

  public List<ProjectBean> getProjects() throws IOException {
    // No project id is involved; the URI is the server name followed by /api/v1/projects.xml.
    String uri = MessageFormat
        .format("{0}/api/v1/projects.xml", this.getServerName());
    Representation rep = this.doRequest(uri, Method.GET);
    return RestClientUtil.getProjects(rep);
  }

}
