package com.veldato.webservice;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.URI;
import org.restlet.data.Request;

/**
 * This interface provides an abstraction for the Authentication needed
 * by the Veldato web service.
 * 
 */
public interface VeldatoServiceAuthentication
{
    /**
     * Authenticate a Commons HTTP client, based on the given URI.
     */
    public void authenticate(URI uri, HttpClient client) throws IOException;
    
    /**
     * Authenticate a Restlet request.
     */
    public void authenticate(Request request);
}
