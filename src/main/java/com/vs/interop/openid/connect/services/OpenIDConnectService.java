package com.vs.interop.openid.connect.services;

import com.axemble.easysite.ui.servlets.EzsToken;
import com.axemble.vdoc.core.helpers.ConfigurationHelper;
import com.axemble.vdoc.sdk.Modules;
import com.axemble.vdoc.sdk.ModulesFactory;
import com.axemble.vdoc.sdk.interfaces.IUser;
import com.axemble.vdoc.sdk.interfaces.runtime.IExecutionContext;
import com.axemble.vdp.ui.framework.foundation.Navigator;
import com.nimbusds.jose.jwk.source.DefaultJWKSetCache;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.jwk.source.RemoteJWKSet;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.RefreshTokenGrant;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.auth.ClientAuthentication;
import com.nimbusds.oauth2.sdk.auth.ClientSecretPost;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponse;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponseParser;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;
import com.vs.interop.openid.connect.exceptions.ClientIdNotSetException;
import com.vs.interop.openid.connect.exceptions.ClientSecretNotSetException;
import com.vs.interop.openid.connect.exceptions.EndSessionEndpointURINotSetException;
import com.vs.interop.openid.connect.exceptions.IssuerURINotSetException;
import com.vs.interop.openid.connect.exceptions.JWKSetURINotSetException;
import com.vs.interop.openid.connect.exceptions.PostLogoutRedirectURINotSetException;
import com.vs.interop.openid.connect.exceptions.RedirectURINotSetException;
import com.vs.interop.openid.connect.exceptions.RefreshTokenException;
import com.vs.interop.openid.connect.exceptions.RefreshTokenExpiredException;
import com.vs.interop.openid.connect.exceptions.ScopeNotSetException;
import com.vs.interop.openid.connect.exceptions.TokenEndpointURINotSetException;
import com.vs.interop.openid.connect.login.modules.BasicAuthResourceRetrieverBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.turbine.services.security.UserAccount;

/**
 * Singleton that reads OpenID Connect settings from configuration on every call. Only the provider
 * metadata is cached, in static fields.
 */
public class OpenIDConnectService {

	/** Refresh token */
	public static final String REFRESH_TOKEN = "refresh_token";

	/** Identity token */
	public static final String ID_TOKEN = "id_token";

	/** Access token */
	public static final String ACCESS_TOKEN = "access_token";

	/** Session state */
	public static final String SESSION_STATE = "session_state";

	/** OpenId connect issuer URL property */
	public static final String OIDC_ISSUER_URL_PROPERTY = "oidc.issuer.url";

	/** OpenId connect redirect URL property */
	public static final String OIDC_REDIRECT_URL_PROPERTY = "oidc.redirect.url";

	/** OpenId connect client id property */
	public static final String OIDC_CLIENT_ID_PROPERTY = "oidc.client.id";

	/** OpenId connect post logout URL property */
	public static final String OIDC_POSTLOGOUT_URL_PROPERTY = "oidc.postlogout.url";

	/** OpenId connect client secret property */
	public static final String OIDC_CLIENT_SECRET_PROPERTY = "oidc.client.secret";

	/** OpenId connect OAuth scope property */
	public static final String OIDC_SCOPE_PROPERTY = "oidc.scope";

	/** MooVapps tenant name */
	public static final String MOOVAPPS_TENANT_PROPERTY = "moovapps.tenant.name";

	/** MooVapps back-end JWK Set URL property */
	public static final String MOOVAPPS_BACKEND_JWKSET_URL_PROPERTY = "moovapps.tenant.backend.jwkset.url";

	/** OpenId connect login claim parameter name */
	public static final String OIDC_LOGIN_CLAIM_PARAMETER_NAME = "oidc.login.claim.parameter.name";

	/** MooVapps OpenId connect OAuth request parameter name */
	public static final String REQUEST_PARAMETER_ISSUER = "iss";

	/** MooVapps OpenId connect OAuth request parameter name */
	public static final String REQUEST_PARAMETER_SESSION_STATE = "sid";

	/** MooVapps OpenId connect OAuth provider metadata */
	protected static OIDCProviderMetadata providerMetadata = null;

	/** Cache expiration */
	protected static long cacheExpires = 0;

	/** Last modified */
	protected static long lastModified = 0;

	/**
	 * Guards lazy creation of backendJwkSource so that concurrent first calls build a single
	 * RemoteJWKSet.
	 */
	private final Object backendJwkSourceLock = new Object();

	private volatile JWKSource<SecurityContext> backendJwkSource = null;

	/**
	 * Holder idiom: the instance is created on the first getInstance call, and class
	 * initialisation makes that creation thread-safe.
	 */
	private static class SingletonHolder {
		private static final OpenIDConnectService instance = new OpenIDConnectService();
	}

	public static OpenIDConnectService getInstance() {
		return SingletonHolder.instance;
	}

	/**
	 * Get and cache OpenId connect provider metadata
	 * 
	 * @return Provider metadata
	 * @throws URISyntaxException Invalid URI
	 * @throws IOException IO exception
	 * @throws ParseException Invalid metadata
	 */
	protected static OIDCProviderMetadata getProviderConfiguration() throws URISyntaxException, IOException, ParseException {

		// Metadata is fetched again when nothing is cached or the expiry time has passed.
		if (providerMetadata == null || cacheExpires < System.currentTimeMillis()) {

			URI issuerURI = new URI(ConfigurationHelper.getString(OIDC_ISSUER_URL_PROPERTY));
			// The leading slash makes resolve replace the whole path of the issuer URL. For
			// example, issuer path "/x" and tenant "t" give path
			// "/t/.well-known/openid-configuration".
			URL providerConfigurationURL = issuerURI.resolve("/" + ConfigurationHelper.getString(MOOVAPPS_TENANT_PROPERTY) + "/.well-known/openid-configuration").toURL();
			URLConnection cn = providerConfigurationURL.openConnection();
			cn.setUseCaches(true);
			// Once a Last-Modified value is known, the request is conditional.
			if (lastModified != 0) {
				cn.setIfModifiedSince(lastModified);
			}

			// The response bytes are decoded with the platform default charset.
			String resp;
			try (InputStream in = cn.getInputStream()) {
				resp = new String(IOUtils.toByteArray(in));
			}
			cacheExpires = cn.getExpiration();
			// Without an Expires header the metadata is kept for 3 days: 259200 s × 1000 =
			// 259,200,000 ms.
			if (cacheExpires == 0) {
				cacheExpires = System.currentTimeMillis() + 259200L * 1000L; // 3 days
			}
			// An empty body keeps the previous metadata and lastModified, while the expiry above
			// has still moved forward.
			if (StringUtils.isNotEmpty(resp)) {
				providerMetadata = OIDCProviderMetadata.parse(resp);
				lastModified = cn.getLastModified();
			}
		}

		return providerMetadata;
	}

	/**
	 * Get redirect URI
	 * 
	 * @return Redirect URI
	 */
	public URI getRedirectURI() throws RedirectURINotSetException {

		try {
			// Only a syntax error is mapped to RedirectURINotSetException.
			return new URI(ConfigurationHelper.getString(OIDC_REDIRECT_URL_PROPERTY));
		}
		catch (URISyntaxException e) {
			throw new RedirectURINotSetException("Configuration error : Redirect URI not set or incorrect");
		}
	}

	/**
	 * Get client id
	 * 
	 * @return Client Id
	 */
	public ClientID getClientId() throws ClientIdNotSetException {

		String oidcClientId = ConfigurationHelper.getString(OIDC_CLIENT_ID_PROPERTY);

		if (StringUtils.isEmpty(oidcClientId)) {
			throw new ClientIdNotSetException("Configuration error : Client Id not set");
		}

		return new ClientID(oidcClientId);
	}

	/**
	 * Get issuer server URI
	 * 
	 * @return Issuer server URI
	 */
	public URI getIssuerURI() throws IssuerURINotSetException {
		try {
			// Returns the authorization endpoint from the metadata, not the issuer identifier.
			return getProviderConfiguration().getAuthorizationEndpointURI();
		}
		catch (IOException | ParseException | URISyntaxException e) {
			throw new IssuerURINotSetException("Configuration error : Unable to get issuer server URI configuration");
		}
	}

	/**
	 * Get issuer
	 * 
	 * @return Issuer
	 */
	public Issuer getIssuer() throws IssuerURINotSetException {
		try {
			return getProviderConfiguration().getIssuer();
		}
		catch (IOException | ParseException | URISyntaxException e) {
			throw new IssuerURINotSetException("Configuration error : Unable to get issuer configuration");
		}
	}

	/**
	 * Get back-end JWK set URI
	 * 
	 * @return JWK set URL
	 * @throws JWKSetURINotSetException
	 */

	public URI getBackendJWKSetURI() throws JWKSetURINotSetException {

		// This set verifies access tokens in MoovappsJwTLoginModule. getJWKSetURI gives the
		// provider set that verifies ID tokens.
		String jwkSetURLString = ConfigurationHelper.getString(MOOVAPPS_BACKEND_JWKSET_URL_PROPERTY);

		if (StringUtils.isEmpty(jwkSetURLString)) {
			throw new JWKSetURINotSetException("Configuration error : Unable to get access token jwks_uri configuration");
		}

		try {
			return new URI(jwkSetURLString);
		}
		catch (URISyntaxException e) {
			throw new JWKSetURINotSetException("Configuration error : Unable to parse access token jwks_uri configuration :" + jwkSetURLString, e, new String[] {});
		}

	}

	/**
	 * Get JWK set URI
	 * 
	 * @return JWK set URL
	 */
	public URI getJWKSetURI() throws JWKSetURINotSetException {
		try {
			return getProviderConfiguration().getJWKSetURI();
		}
		catch (IOException | ParseException | URISyntaxException e) {
			throw new JWKSetURINotSetException("Configuration error : Unable to get jwks_uri configuration");
		}

	}

	/**
	 * Get end sessions endpoint URI
	 * 
	 * @return end sessions endpoint URI
	 */
	public URI getEndSessionEndpointURI() throws EndSessionEndpointURINotSetException {
		try {
			return getProviderConfiguration().getEndSessionEndpointURI();
		}
		catch (IOException | ParseException | URISyntaxException e) {
			throw new EndSessionEndpointURINotSetException("Configuration error : Unable to get end session endpoint URI configuration");
		}

	}

	/**
	 * Get scope
	 * 
	 * @return Scope (example : profile, openid)
	 */
	public Scope getScope() throws ScopeNotSetException {

		String scope = ConfigurationHelper.getString(OIDC_SCOPE_PROPERTY);

		if (StringUtils.isEmpty(scope)) {
			throw new ScopeNotSetException("Configuration error : Unable to get scope configuration");
		}

		return Scope.parse(scope);
	}

	/**
	 * Get post logout redirect URI
	 * 
	 * @return logout redirect URI
	 */
	public URI getPostLogoutRedirectURI() throws PostLogoutRedirectURINotSetException, URISyntaxException {

		String postLogoutRedirectURI = ConfigurationHelper.getString(OIDC_POSTLOGOUT_URL_PROPERTY);

		if (StringUtils.isEmpty(postLogoutRedirectURI)) {
			throw new PostLogoutRedirectURINotSetException("Configuration error : Unable to get post logout URI configuration");
		}

		return new URI(postLogoutRedirectURI);
	}

	/**
	 * Get client authentication
	 * 
	 * @return Client authentication
	 */
	public ClientAuthentication getClientAuthentication() throws ClientSecretNotSetException, ClientIdNotSetException {
		return new ClientSecretPost(getClientId(), getSecret());
	}

	/**
	 * Get secret
	 * 
	 * @return Secret
	 */
	public Secret getSecret() throws ClientSecretNotSetException {
		String oidcClientSecret = ConfigurationHelper.getString(OIDC_CLIENT_SECRET_PROPERTY);

		if (StringUtils.isEmpty(oidcClientSecret)) {
			throw new ClientSecretNotSetException("Configuration error : Unable to get client secret configuration");
		}

		return new Secret(oidcClientSecret);
	}

	/**
	 * Get token endpoint URI
	 * 
	 * @return Token endpoint URI
	 */

	public URI getTokenEndpointURI() throws TokenEndpointURINotSetException {
		try {
			return getProviderConfiguration().getTokenEndpointURI();
		}
		catch (Exception e) {
			// Unlike the other metadata getters, this catches every exception, so any failure
			// becomes TokenEndpointURINotSetException.
			throw new TokenEndpointURINotSetException("Configuration error : Unable to get token endpoint URI configuration");
		}
	}

	/**
	 * Get login claim parameter name
	 * 
	 * @return Login claim parameter name
	 */

	public String getLoginClaimParameterName() {

		// Falls back to the "nickname" claim when the property is not set.
		return ConfigurationHelper.getString(OIDC_LOGIN_CLAIM_PARAMETER_NAME, "nickname");
	}

	/**
	 * Return true if OpenId connect are correctly configured
	 */

	public boolean isConfugred() {

		// Configured means only that the client id and secret are both non-empty. Issuer, redirect
		// and JWK URLs are not checked.
		boolean valid = false;

		try {
			getClientAuthentication();
			valid = true;
		}
		catch (ClientSecretNotSetException | ClientIdNotSetException e) {
			valid = false;
		}

		return valid;
	}

	/** Refresh token if possible. Deprecated use {@link OpenIDConnectService#refreshAccessToken(IExecutionContext ec)} instead
	 * @throws TokenEndpointURINotSetException
	 * @throws ClientSecretNotSetException
	 * @throws ClientIdNotSetException
	 * @throws IOException
	 * @throws ParseException
	 * @throws RefreshTokenExpiredException
	 */

	@Deprecated
	public void refreshAccessToken(IExecutionContext.ISession session) throws TokenEndpointURINotSetException, ClientSecretNotSetException, ClientIdNotSetException,
			IOException, ParseException, RefreshTokenExpiredException {

		IExecutionContext executionContext;
		// The execution context comes from the current Navigator, or from the site module when
		// there is none.
		if (Navigator.getNavigator() != null) {
			executionContext = Navigator.getNavigator().getExecutionContext();
		}
		else {
			executionContext = EzsToken.getSiteModule().getExecutionContext();
		}

		try {
			refreshAccessToken(executionContext);
		}
		catch (RefreshTokenException e) {
			// Converts the newer exception to RefreshTokenExpiredException to keep this method's
			// declared exceptions.
			throw new RefreshTokenExpiredException(e.getMessage());
		}
	}

	/**
	 * Refresh token if possible
	 * 
	 * @param ec Current {@link IExecutionContext}
	 * @throws TokenEndpointURINotSetException
	 * @throws ClientSecretNotSetException
	 * @throws ClientIdNotSetException
	 * @throws IOException
	 * @throws ParseException
	 * @throws RefreshTokenException
	 */

	public void refreshAccessToken(IExecutionContext ec) throws TokenEndpointURINotSetException, ClientSecretNotSetException, ClientIdNotSetException,
				IOException, ParseException, RefreshTokenException {

		IExecutionContext.ISession session = ec.getRequest().getSession();

		// The session must hold a "portalUserAccount" attribute. The refresh token is read from
		// that user's extended attributes.
		IUser user = Modules.getDirectoryModule().getUserByLogin(((UserAccount) session.getAttribute("portalUserAccount")).getUser().getLogin());

		String refreshTokenString = (String) user.getExtendedAttributes().getValue(OpenIDConnectService.REFRESH_TOKEN);

		RefreshToken refreshToken = new RefreshToken(refreshTokenString);

		RefreshTokenGrant refreshTokenGrant = new RefreshTokenGrant(refreshToken);

		TokenRequest tokenRequest = new TokenRequest(getTokenEndpointURI(), getClientAuthentication(), refreshTokenGrant);

		TokenResponse tokenResponse = OIDCTokenResponseParser.parse(tokenRequest.toHTTPRequest().send());

		if (!tokenResponse.indicatesSuccess()) {

			// We got an error response...
			TokenErrorResponse errorResponse = (TokenErrorResponse) tokenResponse;

			// The error code and description are stored as request attributes before
			// RefreshTokenException is thrown with the description.
			IExecutionContext.IRequest iRequest = ec.getRequest();

			iRequest.setAttribute("error", errorResponse.getErrorObject().getCode());
			iRequest.setAttribute("error_description", errorResponse.getErrorObject().getDescription());

			throw new RefreshTokenException(errorResponse.getErrorObject().getDescription());
		}

		OIDCTokenResponse response = (OIDCTokenResponse) tokenResponse;

		// Replaces the session's ID and access tokens, then stores the new refresh token, if the
		// provider gave one, on the user and saves the user as sysadmin.
		session.setAttribute(ID_TOKEN, response.getOIDCTokens().getIDToken());
		session.setAttribute(ACCESS_TOKEN, response.getOIDCTokens().getAccessToken());

		if (response.getOIDCTokens().getRefreshToken() != null) {
			user.getExtendedAttributes().setValue(REFRESH_TOKEN, response.getOIDCTokens().getRefreshToken().getValue());
		}
		user.save(ModulesFactory.getDirectoryModule().getSysadminContext());

	}

	/**
	 * Get JWKSource, JWK set URL need to be configured
	 * 
	 * @return JWKSource
	 * @throws MalformedURLException
	 * @throws ClientSecretNotSetException
	 * @throws ClientIdNotSetException
	 * @throws JWKSetURINotSetException
	 */
	public JWKSource<SecurityContext> getBackendJwkSource()
			throws MalformedURLException, JWKSetURINotSetException, ClientIdNotSetException, ClientSecretNotSetException {
		// Double-checked locking means only the first callers take the lock. The URL and
		// credentials are fixed after the first successful build.
		if (backendJwkSource == null) {

			synchronized (backendJwkSourceLock) {

				if (backendJwkSource == null) {
					// The JWK set is fetched with the client id and secret as basic auth, and the
					// keys are cached for 10 minutes.
					backendJwkSource = new RemoteJWKSet<SecurityContext>(getBackendJWKSetURI().toURL(),
								BasicAuthResourceRetrieverBuilder.create(getClientId(), getSecret()).build(), new DefaultJWKSetCache(10, TimeUnit.MINUTES));
				}
			}
		}

		return backendJwkSource;
	}
}
