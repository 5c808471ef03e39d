/*
 * Tests of the sign-in callback module. They drive a real redirect through the provider, then
 * check what a successful sign-in stores (the refresh token on the directory user, and the ID
 * token, access token and session state in the session) and how each kind of refusal shows up: an
 * unknown user, a mismatched state, no login at the provider, a wrong client secret, no callback,
 * and missing configuration.
 */
package com.vs.interop.openid.connect.login.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.axemble.vdoc.sdk.ModulesFactory;
import com.nimbusds.oauth2.sdk.id.State;
import com.vs.interop.openid.connect.services.OpenIDConnectService;

import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

import example.Host;

class OpenIdConnectLoginModuleTest {

	@BeforeEach
	void start() throws Exception {
		Host.start();
		// Adds jdoe again before every test. In the in-memory directory this replaces the earlier
		// user together with its saved values.
		ModulesFactory.getDirectoryModule().addUser("jdoe", "en");
	}

	@Test
	void callbackSignsInDirectoryUser() throws Exception {
		MockHttpSession session = new MockHttpSession();
		assertEquals("jdoe", Host.signIn(Host.callback("jdoe", session)));
		Object refreshToken = Host.storedRefreshToken("jdoe");
		assertNotNull(refreshToken);
		assertNotNull(session.getAttribute(OpenIDConnectService.ID_TOKEN));
		assertNotNull(session.getAttribute(OpenIDConnectService.ACCESS_TOKEN));
		assertNotNull(session.getAttribute(OpenIDConnectService.SESSION_STATE));

		// A second sign-in with a fresh session must store a new refresh token that replaces the
		// first one.
		assertEquals("jdoe", Host.signIn(Host.callback("jdoe", new MockHttpSession())));
		assertNotEquals(refreshToken, Host.storedRefreshToken("jdoe"));
	}

	@Test
	void callbackRefusals() throws Exception {
		// The provider signs in "nobody", who is not in the directory, so the module throws and
		// leaves the error code on the request.
		MockHttpServletRequest request = Host.callback("nobody", new MockHttpSession());
		assertThrows(LoginException.class, () -> Host.signIn(request));
		assertEquals("process_user_not_found", request.getAttribute("error"));

		MockHttpServletRequest otherState = Host.callback("jdoe", new MockHttpSession());
		// Replacing the expected state with a new random one makes it differ from the state the
		// provider sent back, so the callback is refused.
		otherState.setAttribute("state", new State());
		assertThrows(LoginException.class, () -> Host.signIn(otherState));

		// With no login hint the provider sends back the login_required error, and it becomes the
		// exception message.
		assertEquals("login_required", assertThrows(LoginException.class, () -> Host.signIn(Host.callback(null, new MockHttpSession()))).getMessage());

		MockHttpServletRequest wrongSecret = Host.callback("jdoe", new MockHttpSession());
		// The callback is built with the right secret first, and only the token exchange sees the
		// wrong one, so the provider answers invalid_client.
		System.setProperty(OpenIDConnectService.OIDC_CLIENT_SECRET_PROPERTY, "wrong");
		assertThrows(LoginException.class, () -> Host.signIn(wrongSecret));
		assertEquals("invalid_client", wrongSecret.getAttribute("error"));

		// A request without callback parameters is not treated as a callback, so the module gives
		// null.
		assertNull(Host.signIn(new MockHttpServletRequest()));
		// Once the secret is unset, a real callback also gives null rather than an exception. The
		// property stays cleared until the next Host.start restores it.
		System.clearProperty(OpenIDConnectService.OIDC_CLIENT_SECRET_PROPERTY);
		assertNull(Host.signIn(Host.callback("jdoe", new MockHttpSession())));
	}
}
