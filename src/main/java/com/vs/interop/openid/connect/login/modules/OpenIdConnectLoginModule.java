/*
 * Completes the OpenID Connect authorization code flow on the redirect back from the provider and
 * returns the user login. The code checks the returned state and the stored nonce first. It then
 * trades the code at the provider's token endpoint for ID, access and refresh tokens, validates
 * the ID token and finds the matching directory user. The refresh token is kept in the user's
 * extended attributes, where OpenIDConnectService.refreshAccessToken later reads it. The ID token,
 * access token and session state go into the HTTP session.
 */
package com.vs.interop.openid.connect.login.modules;

import com.axemble.security.loginmodules.AbstractAutoLoginModule;
import com.axemble.studio.providers.fields.FieldProviderHelper;
import com.axemble.vdoc.sdk.ModulesFactory;
import com.axemble.vdoc.sdk.interfaces.IUser;
import com.axemble.vdp.resource.domain.Property;
import com.axemble.vdp.resource.domain.ResourceDefinition;
import com.axemble.vdp.utils.Logger;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jwt.JWT;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.AuthorizationGrant;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.auth.ClientAuthentication;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.openid.connect.sdk.Nonce;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponse;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponseParser;
import com.nimbusds.openid.connect.sdk.claims.IDTokenClaimsSet;
import com.nimbusds.openid.connect.sdk.validators.IDTokenValidator;
import com.vs.interop.openid.connect.exceptions.OpenIDConnectConfigurationException;
import com.vs.interop.openid.connect.exceptions.RedirectURINotSetException;
import com.vs.interop.openid.connect.services.OpenIDConnectService;

import java.io.IOException;
import java.net.URI;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class OpenIdConnectLoginModule extends AbstractAutoLoginModule {

	protected static Logger LOG = Logger.getLogger(OpenIdConnectLoginModule.class);

	/**
	 * Default constructor
	 */
	public OpenIdConnectLoginModule() {}

	/**
	 * Authenticate a user using the OpenID Connect authorization code
	 * 
	 * @throws LoginException On exception (token not found, invalid, ...)
	 * @return User login
	 */
	@Override
	public String doAutoLogin() throws LoginException {
		try
		{
			HttpServletRequest request = getRequest();

			OpenIDConnectService openIDConnectService = OpenIDConnectService.getInstance();
			if (!openIDConnectService.isConfugred()) {
				LOG.debug("OpenId not configured login module is ready");
				return null;
			}

			// Any error sent back by the provider ends the login, with the error value as the
			// exception message.
			if (StringUtils.isNotEmpty(request.getParameter("error"))) {
				throw new LoginException(request.getParameter("error"));
			}

			String codeString = request.getParameter("code");

			// A request with no code is not an authorization-code callback, so this module gives
			// no login.
			if (StringUtils.isEmpty(codeString)) {
				return null;
			}

			String state = request.getParameter("state");

			// Both values must already be request attributes, of type State and Nonce.
			State storedState = (State) getRequest().getAttribute("state");
			Nonce storedNonce = (Nonce) getRequest().getAttribute("nonce");

			// Example: state parameter "abc" against a stored State "abc" passes only if a nonce
			// is also present. A missing or different state fails.
			if (state == null || storedState == null || !state.equals(storedState.toString()) || storedNonce == null) {
				String message = "Runtime error : Bad parameters";
				LOG.error(message);
				throw new LoginException(message);
			}

			// The authorization code
			AuthorizationCode code = new AuthorizationCode(codeString);

			// Make the token request
			URI redirectURI = null;

			try {
				// If the redirect URI is missing or malformed, the error is only logged, and the
				// grant below is built with a null redirect URI.
				redirectURI = openIDConnectService.getRedirectURI();
			}
			catch (RedirectURINotSetException e) {
				LOG.error(e.getLocalizedMessage());
			}

			AuthorizationGrant codeGrant = new AuthorizationCodeGrant(code, redirectURI);

			ClientID clientID = openIDConnectService.getClientId();

			// The credentials to authenticate the client at the token endpoint
			ClientAuthentication clientAuth = openIDConnectService.getClientAuthentication();

			URI tokenEndpoint = openIDConnectService.getTokenEndpointURI();
			Issuer issuer = openIDConnectService.getIssuer();

			TokenRequest tokenRequest = new TokenRequest(tokenEndpoint, clientAuth, codeGrant);

			// The provider's metadata supplies the token endpoint and the issuer. Client
			// authentication posts the client id and secret in the request body.
			TokenResponse tokenResponse = OIDCTokenResponseParser.parse(tokenRequest.toHTTPRequest().send());

			// On failure, the provider's error code and description are put on the request before
			// the exception is thrown.
			if (!tokenResponse.indicatesSuccess()) {
				// We got an error response...
				TokenErrorResponse errorResponse = (TokenErrorResponse) tokenResponse;

				request.setAttribute("error", errorResponse.getErrorObject().getCode());
				request.setAttribute("error_description", errorResponse.getErrorObject().getDescription());

				throw new LoginException("OpenID token response contain error: \"" + errorResponse.getErrorObject().getCode() + "\"");
			}

			OIDCTokenResponse successResponse = (OIDCTokenResponse) tokenResponse;

			// session_state is an extra response parameter read as a String. It is null when the
			// provider omits it.
			String sessionState = (String) successResponse.getCustomParameters().get(OpenIDConnectService.SESSION_STATE);

			// Get the ID and access token, the server may also return a refresh
			// token
			JWT idToken = successResponse.getOIDCTokens().getIDToken();
			AccessToken accessToken = successResponse.getOIDCTokens().getAccessToken();
			RefreshToken refreshToken = successResponse.getOIDCTokens().getRefreshToken();

			IDTokenValidator validator = new IDTokenValidator(issuer, clientID, JWSAlgorithm.RS256, openIDConnectService.getJWKSetURI().toURL());

			// The library validator checks the signature with the provider's RS256 keys, the
			// issuer, the audience against the client id, and the nonce against the stored nonce.
			IDTokenClaimsSet tokenClaimSet = validator.validate(idToken, storedNonce);

			String userLogin = tokenClaimSet.getStringClaim(openIDConnectService.getLoginClaimParameterName());

			// The claim value must match an existing directory login exactly. Otherwise
			// "process_user_not_found" is set and the login fails.
			IUser user = ModulesFactory.getDirectoryModule().getUserByLogin(userLogin);

			if (user == null) {
				request.setAttribute("error", "process_user_not_found");
				throw new LoginException("UserNotFound : User " + userLogin + " doesn't exist");
			}

			// Store refresh token in user's extended attributes
			if (refreshToken != null) {
				// The extended attribute is created once, as a String property, before its first
				// value is stored. Both saves run under the sysadmin context.
				if (!user.getExtendedAttributes().exists(OpenIDConnectService.REFRESH_TOKEN)) {

					// Create a custom property to store refresh token

					// @formatter:off
					Property property = FieldProviderHelper.createProperty(
						OpenIDConnectService.REFRESH_TOKEN, 
						null, 
						user.getLanguage(), 
						OpenIDConnectService.REFRESH_TOKEN,
						String.class.getName(), 
						(ResourceDefinition) user.getExtendedAttributes().getDefinition(), 
						false, 
						null, 
						0);
					// @formatter:on

					property.save(ModulesFactory.getDirectoryModule().getSysadminContext());
				}

				user.getExtendedAttributes().setValue(OpenIDConnectService.REFRESH_TOKEN, refreshToken.getValue());
				user.getExtendedAttributes().save(ModulesFactory.getDirectoryModule().getSysadminContext());
			}

			// These session attributes are replaced when OpenIDConnectService.refreshAccessToken
			// runs.
			request.getSession().setAttribute(OpenIDConnectService.ID_TOKEN, idToken);
			request.getSession().setAttribute(OpenIDConnectService.ACCESS_TOKEN, accessToken);
			request.getSession().setAttribute(OpenIDConnectService.SESSION_STATE, sessionState);

			return userLogin;
		}
		catch (ParseException | OpenIDConnectConfigurationException | IOException | JOSEException | BadJOSEException e) {
			LOG.error(e);
			getRequest().setAttribute("error", "process_openid_bad_configuration");
			throw new LoginException(e.getMessage());
		}
	}
}
