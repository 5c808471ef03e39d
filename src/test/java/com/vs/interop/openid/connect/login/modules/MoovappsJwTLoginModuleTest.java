/*
 * Tests of the bearer sign-in module. An access token issued by a real sign-in must map back to
 * its login. A token signed with a key the provider never issued, a value that is not a JWT, and a
 * missing header must all fail to sign anyone in: the first two throw, and the last gives null.
 */
package com.vs.interop.openid.connect.login.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.axemble.vdoc.sdk.ModulesFactory;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.vs.interop.openid.connect.services.OpenIDConnectService;

import java.util.Date;

import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

import example.Host;

class MoovappsJwTLoginModuleTest {

	@BeforeEach
	void start() throws Exception {
		// Resets the host settings before each test, because other test classes change or clear
		// some of them.
		Host.start();
	}

	@Test
	void accessTokenOfSignInGivesLogin() throws Exception {
		// The user must be in the directory before the callback, or the sign-in module refuses the
		// login.
		ModulesFactory.getDirectoryModule().addUser("asmith", "fr");
		MockHttpSession session = new MockHttpSession();
		Host.signIn(Host.callback("asmith", session));
		AccessToken accessToken = (AccessToken) session.getAttribute(OpenIDConnectService.ACCESS_TOKEN);
		// The access token the callback put in the session, sent as "Bearer <token>", must give
		// back the same login.
		assertEquals("asmith", Host.bearerSignIn(accessToken.toAuthorizationHeader()));
	}

	@Test
	void bearerRefusals() throws Exception {
		// The token carries the nickname login claim and expires one minute from now, so neither a
		// missing login nor expiry can be the cause of the refusal.
		SignedJWT forged = new SignedJWT(new JWSHeader(JWSAlgorithm.RS256),
				new JWTClaimsSet.Builder().claim("nickname", "asmith").expirationTime(new Date(System.currentTimeMillis() + 60000)).build());
		// The token is signed with a fresh 2048-bit RSA key that the provider never published, so
		// only the signature check can reject it.
		forged.sign(new RSASSASigner(new RSAKeyGenerator(2048).generate()));
		assertThrows(LoginException.class, () -> Host.bearerSignIn("Bearer " + forged.serialize()));
		assertThrows(LoginException.class, () -> Host.bearerSignIn("Bearer not-a-jwt"));
		// With no Authorization header the module returns null instead of throwing, which leaves
		// the request to other login modules.
		assertNull(Host.bearerSignIn(null));
	}
}
