// The host platform's part, as the platform does it when it loads this plug-in: it starts the OpenID
// provider stand-in, points the host configuration at it, sends the sign-in redirect, makes the
// callback request that the login module reads, and (main) signs in, refreshes and logs out the
// logins given.
package example;

import com.axemble.vdoc.sdk.ModulesFactory;
import com.axemble.vdoc.sdk.interfaces.runtime.IExecutionContext;
import com.axemble.vdp.ui.framework.foundation.Navigator;
import com.nimbusds.jwt.JWT;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.util.URLUtils;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.openid.connect.sdk.LogoutRequest;
import com.nimbusds.openid.connect.sdk.Nonce;
import com.vs.interop.openid.connect.login.modules.MoovappsJwTLoginModule;
import com.vs.interop.openid.connect.login.modules.OpenIdConnectLoginModule;
import com.vs.interop.openid.connect.services.OpenIDConnectService;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.turbine.services.security.UserAccount;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

import provider.OpenIdProvider;

/**
 * The host's part.
 */
public class Host {

	/** Tenant of the provider */
	public static final String TENANT = "acme";

	/**
	 * Shared by every caller and every test in the JVM. It is created once and never reset.
	 */
	private static OpenIdProvider provider;

	/**
	 * Start the provider, once a JVM since the service caches its metadata, and set the host
	 * configuration for it.
	 * 
	 * @return The provider
	 * @throws Exception Provider not started
	 */
	public static synchronized OpenIdProvider start() throws Exception {
		// Inside the synchronized method, so concurrent first calls still create only one
		// provider.
		if (provider == null) {
			// The tenant, client id and secret given here must match the settings written below,
			// or the provider refuses the client.
			provider = new OpenIdProvider(TENANT, "portal", "portal-secret");
		}
		// Every call rewrites all settings, even when the provider already exists, because tests
		// clear or change some of them. The tests expect the issuer to be this server URL followed
		// by the tenant.
		System.setProperty(OpenIDConnectService.OIDC_ISSUER_URL_PROPERTY, provider.getServerURL());
		System.setProperty(OpenIDConnectService.MOOVAPPS_TENANT_PROPERTY, TENANT);
		System.setProperty(OpenIDConnectService.OIDC_CLIENT_ID_PROPERTY, "portal");
		System.setProperty(OpenIDConnectService.OIDC_CLIENT_SECRET_PROPERTY, "portal-secret");
		// Nothing listens at this address: callback reads only the path and query of the redirect
		// and never connects to it.
		System.setProperty(OpenIDConnectService.OIDC_REDIRECT_URL_PROPERTY, "http://localhost:8080/portal/callback");
		System.setProperty(OpenIDConnectService.OIDC_POSTLOGOUT_URL_PROPERTY, "http://localhost:8080/portal/");
		System.setProperty(OpenIDConnectService.OIDC_SCOPE_PROPERTY, "openid profile");
		System.setProperty(OpenIDConnectService.MOOVAPPS_BACKEND_JWKSET_URL_PROPERTY, provider.getBackendJWKSetURL());
		return provider;
	}

	/**
	 * Send the sign-in redirect for a user, and make the callback request of the provider's answer,
	 * with the State and Nonce that were sent as request attributes.
	 * 
	 * @param login User who signs in at the provider, or null for none
	 * @param session HTTP session of the callback
	 * @return Callback request
	 * @throws Exception Redirect failed
	 */
	public static MockHttpServletRequest callback(String login, HttpSession session) throws Exception {
		// The singleton reads the settings that start wrote, so start must run before this.
		OpenIDConnectService service = OpenIDConnectService.getInstance();
		// A fresh State and Nonce for every call. They are stored as request attributes below so
		// that the module can compare them with the provider's answer.
		State state = new State();
		Nonce nonce = new Nonce();
		// Sent to the authorization endpoint. The login hint tells the provider which user signs
		// in, and a null hint leads to the login_required error.
		URI redirect = new AuthenticationRequest.Builder(ResponseType.getDefault(), service.getScope(), service.getClientId(), service.getRedirectURI())
				.endpointURI(service.getIssuerURI()).state(state).nonce(nonce).loginHint(login).build().toURI();
		HttpURLConnection connection = (HttpURLConnection) redirect.toURL().openConnection();
		// The redirect is not followed, so the provider's answer is read from the Location header.
		// A response without that header makes URI.create throw.
		connection.setInstanceFollowRedirects(false);
		URI location = URI.create(connection.getHeaderField("Location"));
		MockHttpServletRequest request = new MockHttpServletRequest("GET", location.getPath());
		request.setSession(session);
		// Parses the raw query into names that each keep every value. For example,
		// "code=abc&state=xyz" sets code to ["abc"] and state to ["xyz"].
		for (Map.Entry<String, List<String>> parameter : URLUtils.parseParameters(location.getRawQuery()).entrySet()) {
			request.setParameter(parameter.getKey(), parameter.getValue().toArray(new String[0]));
		}
		request.setAttribute("state", state);
		request.setAttribute("nonce", nonce);
		return request;
	}

	/**
	 * Run the sign-in callback module on a request, as the host does.
	 * 
	 * @param request Callback request
	 * @return Login, or null
	 * @throws LoginException Sign-in refused
	 */
	public static String signIn(HttpServletRequest request) throws LoginException {
		// A new module for each sign-in. The request must be handed in before doAutoLogin, which
		// reads it.
		OpenIdConnectLoginModule module = new OpenIdConnectLoginModule();
		module.setRequest(request);
		return module.doAutoLogin();
	}

	/**
	 * Run the bearer sign-in module on a request with this Authorization header, as the host does.
	 * 
	 * @param authorization Authorization header, or null for none
	 * @return Login, or null
	 * @throws LoginException Sign-in refused
	 */
	public static String bearerSignIn(String authorization) throws LoginException {
		MockHttpServletRequest request = new MockHttpServletRequest();
		// With no header at all, the bearer module gives null instead of throwing.
		if (authorization != null) {
			request.addHeader("Authorization", authorization);
		}
		MoovappsJwTLoginModule module = new MoovappsJwTLoginModule();
		module.setRequest(request);
		return module.doAutoLogin();
	}

	/**
	 * @param login Directory user
	 * @return The refresh token saved on the user
	 */
	public static Object storedRefreshToken(String login) {
		// The login must already be in the directory, because an unknown login gives no user here.
		return ModulesFactory.getDirectoryModule().getUserByLogin(login).getExtendedAttributes().getValue(OpenIDConnectService.REFRESH_TOKEN);
	}

	/**
	 * Sign each login in, refresh its tokens twice and once through a navigator, sign in with its
	 * access token as Bearer, and print the results and the logout URL.
	 * 
	 * @param logins Directory users
	 * @throws Exception A step failed
	 */
	public static void main(String[] logins) throws Exception {
		OpenIdProvider provider = start();
		OpenIDConnectService service = OpenIDConnectService.getInstance();
		try {
			// Every user is added before any sign-in, because the callback module refuses logins
			// that are not in the directory.
			for (String login : logins) {
				ModulesFactory.getDirectoryModule().addUser(login, "en");
			}
			for (String login : logins) {
				// One session per login, so one user's tokens never reach another.
				MockHttpSession session = new MockHttpSession();
				System.out.println("Sign-in callback: " + signIn(callback(login, session)));
				// The refreshes below are made only after the account is in the session, the same
				// order RefreshAccessTokenTest uses.
				session.setAttribute("portalUserAccount", new UserAccount(ModulesFactory.getDirectoryModule().getUserByLogin(login)));
				MockHttpServletRequest request = new MockHttpServletRequest();
				request.setSession(session);
				IExecutionContext ec = IExecutionContext.of(request);
				// With rotation on, each refresh stores a new refresh token, so the two printed
				// values differ.
				for (int i = 1; i <= 2; i++) {
					service.refreshAccessToken(ec);
					System.out.println("Refresh " + i + ": stored refresh token " + storedRefreshToken(login));
				}
				// The session-only refresh gets its context from the Navigator. It is cleared
				// right after, so the next login's pass does not see it.
				Navigator.setNavigator(new Navigator(ec));
				service.refreshAccessToken(ec.getRequest().getSession());
				Navigator.setNavigator(null);
				System.out.println("Refresh through the navigator: stored refresh token " + storedRefreshToken(login));
				// The latest access token, which the refreshes put in the session.
				AccessToken accessToken = (AccessToken) session.getAttribute(OpenIDConnectService.ACCESS_TOKEN);
				System.out.println("Bearer sign-in: " + bearerSignIn(accessToken.toAuthorizationHeader()));
				// The logout URL carries the ID token as hint and the post-logout redirect, with
				// no state.
				System.out.println("Logout: " + new LogoutRequest(service.getEndSessionEndpointURI(), (JWT) session.getAttribute(OpenIDConnectService.ID_TOKEN),
						service.getPostLogoutRedirectURI(), null).toURI());
			}
		}
		finally {
			// Runs even when a step fails, so the provider's server is always closed.
			provider.close();
		}
	}
}
