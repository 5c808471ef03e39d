/*
 * Tests of the configuration side of the service singleton. Clearing a single system property must
 * make its getter throw the matching exception, and clearing the client id or secret must also
 * mark the service as not configured. The login claim must default to "nickname", and the endpoint
 * URIs must come from the provider's metadata under the tenant's issuer.
 */
package com.vs.interop.openid.connect.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vs.interop.openid.connect.exceptions.ClientIdNotSetException;
import com.vs.interop.openid.connect.exceptions.ClientSecretNotSetException;
import com.vs.interop.openid.connect.exceptions.PostLogoutRedirectURINotSetException;
import com.vs.interop.openid.connect.exceptions.ScopeNotSetException;

import java.net.URI;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import example.Host;

class OpenIDConnectServiceTest {

	/**
	 * One shared singleton, so every test sees the same settings and cached metadata.
	 */
	private final OpenIDConnectService service = OpenIDConnectService.getInstance();

	private String server;

	@BeforeEach
	void configure() throws Exception {
		// Expected issuer, for example the provider's server URL followed by "acme".
		server = Host.start().getServerURL() + Host.TENANT;
	}

	/**
	 * The saved value is written back even when the check fails. System.setProperty rejects a null
	 * value, so the property must be set on entry, which Host.start ensures.
	 */
	private static void withoutSetting(String property, Executable check) throws Throwable {
		String value = System.getProperty(property);
		System.clearProperty(property);
		try {
			check.execute();
		}
		finally {
			System.setProperty(property, value);
		}
	}

	@Test
	void missingSettingGivesItsException() throws Throwable {
		withoutSetting(OpenIDConnectService.OIDC_CLIENT_ID_PROPERTY, () -> {
			assertThrows(ClientIdNotSetException.class, service::getClientId);
			assertFalse(service.isConfugred());
		});
		withoutSetting(OpenIDConnectService.OIDC_CLIENT_SECRET_PROPERTY, () -> {
			assertThrows(ClientSecretNotSetException.class, service::getSecret);
			assertFalse(service.isConfugred());
		});
		withoutSetting(OpenIDConnectService.OIDC_SCOPE_PROPERTY, () -> assertThrows(ScopeNotSetException.class, service::getScope));
		withoutSetting(OpenIDConnectService.OIDC_POSTLOGOUT_URL_PROPERTY,
				() -> assertThrows(PostLogoutRedirectURINotSetException.class, service::getPostLogoutRedirectURI));
	}

	@Test
	void loginClaimFallsBackToNickname() {
		// Host.start sets no login claim setting, so this checks the default.
		assertEquals("nickname", service.getLoginClaimParameterName());
	}

	@Test
	void endpointsComeFromProviderMetadata() throws Exception {
		// Each endpoint is the issuer followed by a fixed path: authorize, token, jwks and logout.
		assertEquals(server, service.getIssuer().getValue());
		assertEquals(URI.create(server + "/authorize"), service.getIssuerURI());
		assertEquals(URI.create(server + "/token"), service.getTokenEndpointURI());
		assertEquals(URI.create(server + "/jwks"), service.getJWKSetURI());
		assertEquals(URI.create(server + "/logout"), service.getEndSessionEndpointURI());
	}
}
