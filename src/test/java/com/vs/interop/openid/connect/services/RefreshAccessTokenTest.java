/*
 * Tests of access token refresh, run after a real sign-in that stores a refresh token on the user.
 * The execution context path is checked with rotation on (every refresh replaces the ID token, the
 * access token and the stored refresh token), with rotation off (the stored token is kept), and
 * with a replayed old token, which raises RefreshTokenException and puts the error on the request.
 * The session-based path goes through a Navigator or the site module and raises
 * RefreshTokenExpiredException for the same replay.
 */
package com.vs.interop.openid.connect.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.axemble.easysite.ui.servlets.EzsToken;
import com.axemble.vdoc.sdk.ModulesFactory;
import com.axemble.vdoc.sdk.interfaces.IUser;
import com.axemble.vdoc.sdk.interfaces.runtime.IExecutionContext;
import com.axemble.vdp.ui.framework.foundation.Navigator;
import com.vs.interop.openid.connect.exceptions.RefreshTokenException;
import com.vs.interop.openid.connect.exceptions.RefreshTokenExpiredException;

import org.apache.turbine.services.security.UserAccount;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

import example.Host;
import provider.OpenIdProvider;

class RefreshAccessTokenTest {

	private final OpenIDConnectService service = OpenIDConnectService.getInstance();

	/**
	 * Fields are rebuilt for every test, since JUnit makes one instance for each test method by
	 * default, so each test starts with a fresh session and request.
	 */
	private final MockHttpSession session = new MockHttpSession();

	private final MockHttpServletRequest request = new MockHttpServletRequest();

	/**
	 * The context wraps the request, which gets its session in signIn. Refresh reads the session
	 * through the context.
	 */
	private final IExecutionContext ec = IExecutionContext.of(request);

	private OpenIdProvider provider;

	@BeforeEach
	void signIn() throws Exception {
		// Kept so that a test can switch the provider's refresh token rotation.
		provider = Host.start();
		ModulesFactory.getDirectoryModule().addUser("rjones", "en");
		Host.signIn(Host.callback("rjones", session));
		// The account is put in the session before any refresh, in the same order Host.main uses.
		session.setAttribute("portalUserAccount", new UserAccount(ModulesFactory.getDirectoryModule().getUserByLogin("rjones")));
		request.setSession(session);
	}

	@AfterEach
	void clearHost() {
		// Clears both, so a Navigator or site module set in one test does not reach the next test
		// run on the same thread.
		Navigator.setNavigator(null);
		EzsToken.setSiteModule(null);
	}

	/** Makes the stored refresh token one that the provider has already taken. */
	private static void storeRefreshToken(Object refreshToken) {
		IUser user = ModulesFactory.getDirectoryModule().getUserByLogin("rjones");
		// Both setValue and save are needed: a user fetched from the directory holds a copy of the
		// saved values, and only save writes them back.
		user.getExtendedAttributes().setValue(OpenIDConnectService.REFRESH_TOKEN, refreshToken);
		user.save(ModulesFactory.getDirectoryModule().getSysadminContext());
	}

	/**
	 * Snapshots the ID token, the access token and the stored refresh token, runs the refresh, and
	 * requires all three to change, with the new refresh token present.
	 */
	private void assertRefreshed(Executable refresh) throws Throwable {
		Object idToken = session.getAttribute(OpenIDConnectService.ID_TOKEN);
		Object accessToken = session.getAttribute(OpenIDConnectService.ACCESS_TOKEN);
		Object refreshToken = Host.storedRefreshToken("rjones");
		refresh.execute();
		assertNotEquals(idToken, session.getAttribute(OpenIDConnectService.ID_TOKEN));
		assertNotEquals(accessToken, session.getAttribute(OpenIDConnectService.ACCESS_TOKEN));
		assertNotNull(Host.storedRefreshToken("rjones"));
		assertNotEquals(refreshToken, Host.storedRefreshToken("rjones"));
	}

	@Test
	void refreshTwiceThroughExecutionContext() throws Throwable {
		// The first refresh token is kept so that it can be replayed after the provider has
		// already used it.
		Object firstRefreshToken = Host.storedRefreshToken("rjones");
		assertRefreshed(() -> service.refreshAccessToken(ec));
		assertRefreshed(() -> service.refreshAccessToken(ec));

		// With rotation, the provider has already exchanged the first token, so the replay gives
		// invalid_grant and an error description on the request.
		storeRefreshToken(firstRefreshToken);
		assertThrows(RefreshTokenException.class, () -> service.refreshAccessToken(ec));
		assertEquals("invalid_grant", request.getAttribute("error"));
		assertNotNull(request.getAttribute("error_description"));
	}

	@Test
	void refreshKeepsRefreshTokenThatProviderDoesNotRotate() throws Throwable {
		// Rotation is turned back on in the finally block, because the same provider serves all
		// later tests.
		provider.setRotateRefreshTokens(false);
		try {
			Object refreshToken = Host.storedRefreshToken("rjones");
			service.refreshAccessToken(ec);
			service.refreshAccessToken(ec);
			// Without rotation the provider sends back no new refresh token, and after two
			// refreshes the stored one is still the original.
			assertEquals(refreshToken, Host.storedRefreshToken("rjones"));
		}
		finally {
			provider.setRotateRefreshTokens(true);
		}
	}

	@Test
	void deprecatedRefreshThroughNavigatorOrSiteModule() throws Throwable {
		Object firstRefreshToken = Host.storedRefreshToken("rjones");
		// The session-only method gets its context from the Navigator here, and from the site
		// module further down once the Navigator is cleared.
		Navigator.setNavigator(new Navigator(ec));
		assertRefreshed(() -> service.refreshAccessToken(ec.getRequest().getSession()));
		Navigator.setNavigator(null);
		EzsToken.setSiteModule(new Navigator(ec));
		assertRefreshed(() -> service.refreshAccessToken(ec.getRequest().getSession()));

		storeRefreshToken(firstRefreshToken);
		// The same replay on the session-only path gives RefreshTokenExpiredException instead of
		// RefreshTokenException.
		assertThrows(RefreshTokenExpiredException.class, () -> service.refreshAccessToken(ec.getRequest().getSession()));
	}
}
