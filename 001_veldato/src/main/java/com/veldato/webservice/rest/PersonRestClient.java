/*
 * Reads people from the REST API: one person by id, the current person, or everyone in a project.
 * Single people are built as PersonBean objects from the response, while project lists are parsed
 * by RestClientUtil.
 */
package com.veldato.webservice.rest;

import com.veldato.webservice.VeldatoServiceAuthentication;
import com.veldato.webservice.beans.PersonBean;
import com.veldato.webservice.rest.util.RestClientUtil;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;

import org.restlet.data.Method;
import org.restlet.resource.Representation;

public class PersonRestClient extends TemplateRestClient {

  public PersonRestClient(String serverName,
      VeldatoServiceAuthentication authentication) {
    super(serverName, authentication);
  }

  public PersonBean getPerson(String personId) throws IOException {
    String uri = MessageFormat.format("{0}/api/v1/people/{1}.xml",
        this.getServerName(), personId);
    Representation rep = this.doRequest(uri, Method.GET);
    // A null representation from doRequest becomes a null result here, so callers of getPerson
    // must handle null as well as an IOException.
    if (rep == null) {
      return null;
    } else {
      return new PersonBean(rep);
    }
  }

  /**
   * Reads the current person from people/current.xml.
   */
  public PersonBean getCurrentPerson(String login) throws IOException {
    String uri = MessageFormat.format("{0}/api/v1/people/current.xml",
        this.getServerName());
    Representation rep = this.doRequest(uri, Method.GET);
    return new PersonBean(rep);
  }

  public List<PersonBean> getProjectPeople(String projectId) throws IOException {
    String uri = MessageFormat.format("{0}/api/v1/projects/{1}/people.xml",
        this.getServerName(), projectId);
    Representation rep = this.doRequest(uri, Method.GET);
    // RestClientUtil parses the XML list of people into beans.
    return RestClientUtil.getPeople(rep);
  }

}
