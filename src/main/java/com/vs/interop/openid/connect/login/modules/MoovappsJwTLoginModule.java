/*
 * Authenticates a request from a bearer JWT in its Authorization header and returns the user login
 * read from one of the token's claims. Once the header starts with "Bearer" and OpenID Connect has
 * a client id and secret, the token is verified as an RS256 signature against keys from the
 * back-end JWK set held by the OpenIDConnectService singleton. Parse, fetch and signature failures
 * become a LoginException. A missing header or missing configuration gives null.
 */
package com.vs.interop.openid.connect.login.modules;

import com.axemble.security.loginmodules.AbstractAutoLoginModule;
import com.axemble.vdp.utils.Logger;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jose.proc.JWSKeySelector;
import com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.proc.ConfigurableJWTProcessor;
import com.nimbusds.jwt.proc.DefaultJWTProcessor;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.vs.interop.openid.connect.exceptions.ClientIdNotSetException;
import com.vs.interop.openid.connect.exceptions.ClientSecretNotSetException;
import com.vs.interop.openid.connect.exceptions.JWKSetURINotSetException;
import com.vs.interop.openid.connect.services.OpenIDConnectService;

import java.io.IOException;
import java.text.ParseException;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public class MoovappsJwTLoginModule extends AbstractAutoLoginModule {

	protected static Logger LOG = Logger.getLogger(MoovappsJwTLoginModule.class);

	/**
	 * Default constructor
	 */
	public MoovappsJwTLoginModule() {}

	public String doAutoLogin() throws LoginException {

		HttpServletRequest request = getRequest();
		String authorizationValue = request.getHeader("Authorization");

		// The prefix check ignores case, so "bearer abc" passes. Any other scheme, such as "Basic
		// ...", skips straight to the final null.
		if (!StringUtils.isBlank(authorizationValue) && StringUtils.startsWithIgnoreCase(authorizationValue, "Bearer")) {

			OpenIDConnectService openIDConnectService = OpenIDConnectService.getInstance();
			// isConfugred is true only when both the client id and the client secret properties
			// are non-empty.
			if (!openIDConnectService.isConfugred()) {
				LOG.debug("OpenId not configured login module is ready");
				return null;
			}

			try {

				// A header that is not in the "Bearer <token>" form makes this throw the oauth2
				// ParseException, which the first catch turns into a LoginException.
				BearerAccessToken bearerAccessToken = BearerAccessToken.parse(request.getHeader("Authorization"));

				ConfigurableJWTProcessor<SecurityContext> jwtProcessor = new DefaultJWTProcessor<SecurityContext>();

				// The service builds this source once, with a ten-minute key cache, and reuses it
				// on later calls.
				JWKSource<SecurityContext> keySource = openIDConnectService.getBackendJwkSource();

				// The expected JWS algorithm of the access tokens
				JWSAlgorithm expectedJWSAlg = JWSAlgorithm.RS256;

				// Configure the JWT processor with a key selector to feed matching public
				// RSA keys sourced from the JWK set URL
				JWSKeySelector<SecurityContext> keySelector = new JWSVerificationKeySelector<SecurityContext>(expectedJWSAlg, keySource);

				jwtProcessor.setJWSKeySelector(keySelector);

				// Process the token
				SecurityContext ctx = null; // optional context parameter, not required here
				// Fails with BadJOSEException when the signature does not verify with a matching
				// RS256 key, or when the library's default claim checks reject the token.
				JWTClaimsSet claimsSet = jwtProcessor.process(bearerAccessToken.getValue(), ctx);

				// The claim name comes from configuration and defaults to "nickname". A token
				// without that claim yields null.
				return claimsSet.getStringClaim(openIDConnectService.getLoginClaimParameterName());
			}
			catch (IOException | JOSEException | BadJOSEException | ParseException | com.nimbusds.oauth2.sdk.ParseException e) {
				throw new LoginException(e.getMessage());
			}
			catch (ClientIdNotSetException e) {
				// Missing client credentials become an unchecked exception rather than a
				// LoginException.
				throw new IllegalStateException("OpenId is configured but no client id is set", e);
			}
			catch (ClientSecretNotSetException e) {
				throw new IllegalStateException("OpenId is configured but no secret is set", e);
			}
			catch (JWKSetURINotSetException e) {
				// Raised when the back-end JWK set URL property is empty or is not a valid URI.
				throw new LoginException("JWK set not configured!");
			}
		}
		return null;
	}
}
