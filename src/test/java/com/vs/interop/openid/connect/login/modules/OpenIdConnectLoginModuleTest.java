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
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

import example.Host;

class OpenIdConnectLoginModuleTest {

	@BeforeEach
	void start() throws Exception {
		Host.start();
		ModulesFactory.getDirectoryModule().addUser("jdoe", "en");
	}

	static String signIn(HttpServletRequest request) throws LoginException {
		OpenIdConnectLoginModule module = new OpenIdConnectLoginModule();
		module.setRequest(request);
		return module.doAutoLogin();
	}

	private static Object storedRefreshToken() {
		return ModulesFactory.getDirectoryModule().getUserByLogin("jdoe").getExtendedAttributes().getValue(OpenIDConnectService.REFRESH_TOKEN);
	}

	@Test
	void callbackSignsInDirectoryUser() throws Exception {
		MockHttpSession session = new MockHttpSession();
		assertEquals("jdoe", signIn(Host.callback("jdoe", session)));
		Object refreshToken = storedRefreshToken();
		assertNotNull(refreshToken);
		assertNotNull(session.getAttribute(OpenIDConnectService.ID_TOKEN));
		assertNotNull(session.getAttribute(OpenIDConnectService.ACCESS_TOKEN));
		assertNotNull(session.getAttribute(OpenIDConnectService.SESSION_STATE));

		assertEquals("jdoe", signIn(Host.callback("jdoe", new MockHttpSession())));
		assertNotEquals(refreshToken, storedRefreshToken());
	}

	@Test
	void callbackRefusals() throws Exception {
		MockHttpServletRequest request = Host.callback("nobody", new MockHttpSession());
		assertThrows(LoginException.class, () -> signIn(request));
		assertEquals("process_user_not_found", request.getAttribute("error"));

		MockHttpServletRequest otherState = Host.callback("jdoe", new MockHttpSession());
		otherState.setAttribute("state", new State());
		assertThrows(LoginException.class, () -> signIn(otherState));

		assertEquals("login_required", assertThrows(LoginException.class, () -> signIn(Host.callback(null, new MockHttpSession()))).getMessage());

		MockHttpServletRequest wrongSecret = Host.callback("jdoe", new MockHttpSession());
		System.setProperty(OpenIDConnectService.OIDC_CLIENT_SECRET_PROPERTY, "wrong");
		assertThrows(LoginException.class, () -> signIn(wrongSecret));
		assertEquals("invalid_client", wrongSecret.getAttribute("error"));

		assertNull(signIn(new MockHttpServletRequest()));
		System.clearProperty(OpenIDConnectService.OIDC_CLIENT_SECRET_PROPERTY);
		assertNull(signIn(Host.callback("jdoe", new MockHttpSession())));
	}
}
