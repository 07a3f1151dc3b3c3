/*
 * Declares three doRequest overloads that send a request to a URI with a given method. The
 * parameters are taken as a Form, as a Map, or not at all.
 */
package com.veldato.webservice.rest;

import java.util.Map;

import org.restlet.data.Form;
import org.restlet.data.Method;
import org.restlet.resource.Representation;

public interface RestClientInterface {
  
  public Representation doRequest(Form params, String uri, Method m);
  
  public Representation doRequest(Map<String, String> params, String uri, Method m);

  public Representation doRequest(String uri, Method m);
  
}
