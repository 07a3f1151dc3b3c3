package com.veldato.webservice;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Request;

/**
 * This is a class for handling HTTP Basic authentication
 * against an Veldato account. It is designed to be used
 * with both Restlet and Commons HTTP client instances.
 *
 */
public class UserPasswordAuthentication implements VeldatoServiceAuthentication
{
    /**
     * user name
     */
    private String userName;

    /**
     * password
     */
    private String password;


    /**
     * Constructor
     * 
     * @param userName The user name of the user.
     * @param password The password of the user.
     */
    public UserPasswordAuthentication(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void authenticate(URI uri, HttpClient client) throws IOException {
        // Perform basic authentication
        UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(userName, password);
        // The credentials apply only to this host and port, so requests to other hosts get none. A
        // URI without an explicit port gives -1, which AuthScope treats as any port. Credentials
        // already stored for the same scope are replaced.
        client.getState().setCredentials(new AuthScope(uri.getHost(), uri.getPort()), credentials);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void authenticate(Request request) {
    	// Perform basic authentication
        ChallengeScheme scheme = ChallengeScheme.HTTP_BASIC;
        // The credentials travel with the request itself rather than after a challenge, and they
        // replace any challenge response already set on the request.
        ChallengeResponse authentication = new ChallengeResponse(scheme, userName, password);

        // set as a basic authentication
        request.setChallengeResponse(authentication);
    }

    /**
     * @return the user name
     */
    public String getUserName() {
		return userName;
	}

}
