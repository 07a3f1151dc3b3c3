/*
 * Sends authenticated Restlet requests to a remote REST service and reduces each response to what
 * subclasses need: the raw entity for reads, a status message for updates, the created resource id
 * for creations and an upload key for file uploads. Every request method follows the same
 * sequence. It builds a Request, lets the optional authentication object decorate it, picks an
 * HTTP or HTTPS client from the stored server name, sends the request and logs any unsuccessful
 * outcome. Subclasses build their URIs from getServerName and call these helpers.
 */
package com.veldato.webservice.rest;

import com.veldato.webservice.VeldatoServiceAuthentication;
import com.veldato.webservice.rest.util.RestClientUtil;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.restlet.Client;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Protocol;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.FileRepresentation;
import org.restlet.resource.Representation;

/**
 * Base class for the REST clients; performs authenticated requests
 * over HTTP or HTTPS depending on the server name.
 */
public abstract class TemplateRestClient implements RestClientInterface{

	private static Logger logger = Logger.getLogger(TemplateRestClient.class.getName());
	
	private String serverName;
	
	/**
	 * May be null, in which case requests go out without authentication.
	 */
	private VeldatoServiceAuthentication authentication;
	
	public TemplateRestClient(String serverName, VeldatoServiceAuthentication authentication){
		this.serverName = serverName;
		this.authentication = authentication;
	}
	
	public String getServerName(){
		return this.serverName;
	}
	
	public String getServerNameHttp(){
		if(this.serverName.startsWith("https://"))
			return "http://"+this.serverName.substring(8);
		else
			return this.serverName;
	}
	
	public VeldatoServiceAuthentication getAuthentication(){
		return this.authentication;
	}
	
	public Representation doRequest(Form requestForm, String uri, Method requestMethod){
		Request request = new Request(requestMethod, uri, requestForm.getWebRepresentation());
	
		// Authentication must run before the client handles the request, because it changes the
		// request object that is sent.
		if (authentication != null){
			authentication.authenticate(request); 
		}
		Client client;
		// A new client is created on each call and chosen from serverName, so a uri whose scheme
		// differs from serverName still goes through this connector.
		if (this.serverName.startsWith("https://"))
			client = new Client(Protocol.HTTPS);
		else
			client = new Client(Protocol.HTTP);
		
		Response response = client.handle(request);
		logResponse(uri, response);
		return response.getEntity();
	}
	
/**
 * Returns a readable message rather than the entity. Only status 200 counts as success; any other
 * code, including 201 or 204, yields the failure text with that code appended.
 */
public String doPutRequest(Form requestForm, String uri, Method requestMethod){
		
		String returnedValue = null;
		Request request = new Request(requestMethod, uri, requestForm.getWebRepresentation());
	
		if (authentication != null){
			authentication.authenticate(request); 
		}
		Client client;
		if (this.serverName.startsWith("https://"))
			client = new Client(Protocol.HTTPS);
		else
			client = new Client(Protocol.HTTP);
		
		Response response = client.handle(request);
		logResponse(uri, response);
		
		if(response.getStatus().getCode() == 200){
			returnedValue = "PUT method was successful";
		}
		else{
			returnedValue = " PUT method failed with "+String.valueOf(response.getStatus().getCode());
		}
		return returnedValue;
	}

/**
 * On status 201 returns the last path segment of the redirect reference, for example 42 from a
 * redirect ending in /tickets/42. Any other status returns null.
 */
public String doPostRequest(Form requestForm, String uri, Method requestMethod){
	
	String returnedValue = null;
	Request request = new Request(requestMethod, uri, requestForm.getWebRepresentation());

	if (authentication != null){
		authentication.authenticate(request); 
	}
	Client client;
	if (this.serverName.startsWith("https://"))
		client = new Client(Protocol.HTTPS);
	else
		client = new Client(Protocol.HTTP);
	
	Response response = client.handle(request);
	logResponse(uri, response);
	
	if(response.getStatus().getCode() == 201){
		// the id of the created resource is the last segment of the redirect URI
		String resourceRedirectUri = response.getRedirectRef().toString();
		String[] splitResourceRedirectUri = resourceRedirectUri.split("/");
		returnedValue = splitResourceRedirectUri[splitResourceRedirectUri.length - 1];
	}
	return returnedValue;
}

/**
 * Sends the file as an octet stream and asks RestClientUtil for the upload key in the response
 * entity. An IOException while reading that entity yields null instead of propagating.
 */
public String doUploadRequest(File file, String uri, Method requestMethod){
	
	FileRepresentation fileRepresentation = new FileRepresentation(file, 
			MediaType.APPLICATION_OCTET_STREAM, 900);
	
	Request request = new Request(requestMethod, uri, fileRepresentation);

	if (authentication != null){
		authentication.authenticate(request); 
	}
	Client client;
	if (this.serverName.startsWith("https://"))
		client = new Client(Protocol.HTTPS);
	else
		client = new Client(Protocol.HTTP);
	
	Response response = client.handle(request);
	logResponse(uri, response);
	
	try {
		return RestClientUtil.getUploadKey(response.getEntity());
	} catch (IOException e) {
		return null;
	}
}
	
	/**
	 * 
	 * @param queryParameters The parameters sent as the form of 
	 * the request
	 * @param uri This is the URI you need to call
	 * @param requestMethod The HTTP request method
	 * @return the entity of the response
	 */
	public Representation doRequest(Map<String, String> queryParameters, String uri, Method requestMethod){
		Form requestForm = populateForm(queryParameters);
		return doRequest(requestForm,uri, requestMethod);
	}
	
	/**
	 * Sends a request with no entity, which the GET-based readers in the subclasses use.
	 */
	public Representation doRequest(String uri, Method requestMethod){
		Request request = new Request(requestMethod, uri);
	
		if (authentication != null){
			authentication.authenticate(request); 
		}
		Client client;
		if (this.serverName.startsWith("https://"))
			client = new Client(Protocol.HTTPS);
		else
			client = new Client(Protocol.HTTP);
		
		Response response = client.handle(request);
		logResponse(uri, response);
		return response.getEntity();
	}

	/**
	 * A null or empty map gives an empty form. Otherwise each entry becomes one form field, in the
	 * map's iteration order.
	 */
	private Form populateForm(Map<String, String> queryParameters) {
		Form returnedForm = new Form();
		if(queryParameters != null && queryParameters.size() > 0){
			for(String key : queryParameters.keySet()){
				returnedForm.add(key, queryParameters.get(key));
			}
			return returnedForm;
		}
		else
			return returnedForm;
	}
	
	/**
	 * Logs only at SEVERE, and a successful status logs nothing. The checks run in order, so a
	 * null response or null status returns before its fields are read.
	 */
	private void logResponse(String uri, Response response){
		if(response == null){
			logger.log(Level.SEVERE, "Response is null for this request: "+uri);
			return;
		}
		if(response.getStatus() == null){
			logger.log(Level.SEVERE, "Status is null for this request: "+uri);
			return;
		}
		if(!response.getStatus().isSuccess()){
			logger.log(Level.SEVERE, "Error"+response.getStatus().getCode()+
					"\""+response.getStatus().getDescription()+"\" in this request: "+uri);
			return;
		}
	}
}
