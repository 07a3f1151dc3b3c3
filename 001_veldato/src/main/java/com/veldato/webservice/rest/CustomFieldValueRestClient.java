package com.veldato.webservice.rest;

import com.veldato.webservice.VeldatoServiceAuthentication;
import com.veldato.webservice.beans.CustomFieldValueBean;
import com.veldato.webservice.rest.util.RestClientUtil;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;

import org.restlet.data.Form;
import org.restlet.data.Method;
import org.restlet.resource.Representation;

public class CustomFieldValueRestClient extends TemplateRestClient {

  public CustomFieldValueRestClient(String serverName,
      VeldatoServiceAuthentication authentication) {
    super(serverName, authentication);
  }

  /**
   * Lists every custom field value defined for one project, converted into beans by
   * RestClientUtil.
   */
  public List<CustomFieldValueBean> getCustomFieldValues(String projectId)
      throws IOException {
    String uri = MessageFormat.format(
        "{0}/api/v1/projects/{1}/custom_field_values",
        this.getServerName(), projectId);
    Representation rep = this.doRequest(uri, Method.GET);
    return RestClientUtil.getCustomFieldValues(rep);
  }

  /**
   * Sends the new value with PUT. The project id and value id appear both in the form and in the
   * URI, so both places must carry the same ids. A PUT that fails throws an IOException.
   */
  public void updateCustomFieldValue(String projectId, String customFieldValueId, String fieldValue)
      throws IOException {
    Form parameters = new Form();
    parameters.add("custom_field_value[project_id]", projectId);
    parameters.add("custom_field_value[id]", customFieldValueId);
    parameters.add("custom_field_value[value]", fieldValue);
    parameters.add("format", "xml");

    String uri = MessageFormat.format(
        "{0}/api/v1/projects/{1}/custom_field_values/{2}",
        this.getServerName(), projectId, customFieldValueId);

    String result = this.doPutRequest(parameters, uri, Method.PUT);
    if (!"PUT method was successful".equals(result)) {
      throw new IOException(result.trim());
    }
  }

}
