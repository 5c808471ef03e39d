/*
 * Makes a key-fetching ResourceRetriever that authenticates with HTTP Basic using the client id
 * and secret. create takes the credentials and encodes the header once, and build wraps
 * DefaultResourceRetriever so that every connection it opens carries that header.
 */
package com.vs.interop.openid.connect.login.modules;

import com.nimbusds.jose.util.DefaultResourceRetriever;
import com.nimbusds.jose.util.ResourceRetriever;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.id.ClientID;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Builds a resource retriever whose requests authenticate with HTTP Basic, the client id and
 * secret as user and password.
 */
public class BasicAuthResourceRetrieverBuilder {

	private final String authorization;

	/**
	 * A null clientId or secret fails here, at getValue. The header is fixed at construction, so a
	 * secret changed later does not reach builders or retrievers that already exist.
	 */
	private BasicAuthResourceRetrieverBuilder(ClientID clientId, Secret secret) {
		String credentials = clientId.getValue() + ":" + secret.getValue();
		// User and password are joined by a colon and encoded as UTF-8 Base64, the form HTTP Basic
		// expects; for example, client "portal" with secret "portal-secret" becomes "Basic "
		// followed by the Base64 of "portal:portal-secret".
		authorization = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Create a builder
	 * 
	 * @param clientId Client id
	 * @param secret Client secret
	 * @return Builder
	 */
	public static BasicAuthResourceRetrieverBuilder create(ClientID clientId, Secret secret) {
		return new BasicAuthResourceRetrieverBuilder(clientId, secret);
	}

	/**
	 * Build the resource retriever
	 * 
	 * @return Resource retriever sending the Authorization header
	 */
	public ResourceRetriever build() {
		return new DefaultResourceRetriever() {
			@Override
			protected HttpURLConnection openConnection(URL url) throws IOException {
				HttpURLConnection connection = super.openConnection(url);
				// The connection is first opened and set up by the parent, and the header is then
				// added to every request the retriever makes.
				connection.setRequestProperty("Authorization", authorization);
				return connection;
			}
		};
	}
}
