// Stand-in for the OpenID provider: a small server on 127.0.0.1 for one tenant and one client, whose
// tokens are signed with its own RSA key.
package provider;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.AuthorizationGrant;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.RefreshTokenGrant;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.auth.ClientSecretPost;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.openid.connect.sdk.AuthenticationErrorResponse;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.openid.connect.sdk.AuthenticationSuccessResponse;
import com.nimbusds.openid.connect.sdk.Nonce;
import com.nimbusds.openid.connect.sdk.OIDCError;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponse;
import com.nimbusds.openid.connect.sdk.SubjectType;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;
import com.nimbusds.openid.connect.sdk.token.OIDCTokens;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

/**
 * OpenID provider for one tenant and one client (client_secret_post).
 */
public class OpenIdProvider implements AutoCloseable {

	private final HttpServer server;

	private final RSAKey key;

	private final String clientId;

	private final String secret;

	private final String base;

	private final String prefix;

	private final Map<String, Grant> codes = new ConcurrentHashMap<>();

	private final Map<String, Grant> refreshTokens = new ConcurrentHashMap<>();

	private volatile boolean rotateRefreshTokens = true;

	/** What a code or a refresh token was issued for. */
	private static class Grant {

		final String login;

		final Nonce nonce;

		final URI redirectURI;

		Grant(String login, Nonce nonce, URI redirectURI) {
			this.login = login;
			this.nonce = nonce;
			this.redirectURI = redirectURI;
		}
	}

	/**
	 * Start the provider on a free port of 127.0.0.1.
	 * 
	 * @param tenant Tenant name
	 * @param clientId Client id
	 * @param secret Client secret
	 * @throws IOException Server not started
	 * @throws JOSEException Key not made
	 */
	public OpenIdProvider(String tenant, String clientId, String secret) throws IOException, JOSEException {
		this.clientId = clientId;
		this.secret = secret;
		key = new RSAKeyGenerator(2048).keyID(UUID.randomUUID().toString()).generate();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		prefix = "/" + tenant;
		base = "http://127.0.0.1:" + server.getAddress().getPort() + prefix;
		server.createContext(prefix + "/", this::handle);
		server.start();
	}

	/**
	 * @param rotate Whether a refresh gives a new refresh token; if not, it gives none and the old one stays valid
	 */
	public void setRotateRefreshTokens(boolean rotate) {
		rotateRefreshTokens = rotate;
	}

	/**
	 * @return Issuer URL setting: the server, the tenant being a separate setting
	 */
	public String getServerURL() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/**
	 * @return Back-end JWK set URL, answered only with HTTP Basic client credentials
	 */
	public String getBackendJWKSetURL() {
		return base + "/backend/jwks";
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		HTTPResponse response;
		try {
			String path = exchange.getRequestURI().getPath().substring(prefix.length());
			if (path.equals("/.well-known/openid-configuration")) {
				OIDCProviderMetadata metadata = new OIDCProviderMetadata(new Issuer(base), Collections.singletonList(SubjectType.PUBLIC), URI.create(base + "/jwks"));
				metadata.setAuthorizationEndpointURI(URI.create(base + "/authorize"));
				metadata.setTokenEndpointURI(URI.create(base + "/token"));
				// The end-session endpoint is advertised, but /logout falls through to 404 in this
				// stub, whereas an OpenID Connect provider ends the session there and redirects
				// back.
				metadata.setEndSessionEndpointURI(URI.create(base + "/logout"));
				metadata.setResponseTypes(Collections.singletonList(ResponseType.getDefault()));
				metadata.setIDTokenJWSAlgs(Collections.singletonList(JWSAlgorithm.RS256));
				response = json(metadata.toJSONObject().toJSONString());
			}
			else if (path.equals("/jwks") || path.equals("/backend/jwks") && isClient(exchange.getRequestHeaders().getFirst("Authorization"))) {
				response = json(new JWKSet(key.toPublicJWK()).toJSONObject().toJSONString());
			}
			else if (path.equals("/backend/jwks")) {
				response = new HTTPResponse(401);
			}
			else if (path.equals("/authorize")) {
				AuthenticationRequest request = AuthenticationRequest.parse(exchange.getRequestURI());
				URI location;
				// This stub signs no one in: the login_hint is taken as the user's login, and
				// without one the answer is always login_required, whereas an OpenID Connect
				// provider shows its own sign-in page and returns login_required only when
				// prompt=none was asked.
				if (request.getLoginHint() == null) {
					location = new AuthenticationErrorResponse(request.getRedirectionURI(), OIDCError.LOGIN_REQUIRED, request.getState(), null).toURI();
				}
				else {
					AuthorizationCode code = new AuthorizationCode();
					codes.put(code.getValue(), new Grant(request.getLoginHint(), request.getNonce(), request.getRedirectionURI()));
					location = new AuthenticationSuccessResponse(request.getRedirectionURI(), code, null, null, request.getState(), null, null).toURI();
				}
				response = new HTTPResponse(302);
				response.setLocation(location);
			}
			else if (path.equals("/token")) {
				HTTPRequest httpRequest = new HTTPRequest(HTTPRequest.Method.POST, new URL(base + path));
				httpRequest.setContentType(exchange.getRequestHeaders().getFirst("Content-Type"));
				httpRequest.setQuery(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
				response = token(TokenRequest.parse(httpRequest));
			}
			else {
				response = new HTTPResponse(404);
			}
		}
		catch (Exception e) {
			response = new TokenErrorResponse(OAuth2Error.INVALID_REQUEST.setDescription(e.getMessage())).toHTTPResponse();
		}
		send(exchange, response);
	}

	private boolean isClient(String authorization) {
		String credentials = clientId + ":" + secret;
		return ("Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8))).equals(authorization);
	}

	private HTTPResponse token(TokenRequest request) throws JOSEException {
		// Only client_secret_post for this one client passes; a client using client_secret_basic
		// gets invalid_client here, unlike providers that accept it.
		if (!(request.getClientAuthentication() instanceof ClientSecretPost) || !request.getClientAuthentication().getClientID().getValue().equals(clientId)
				|| !((ClientSecretPost) request.getClientAuthentication()).getClientSecret().getValue().equals(secret)) {
			return new TokenErrorResponse(OAuth2Error.INVALID_CLIENT).toHTTPResponse();
		}
		AuthorizationGrant authorizationGrant = request.getAuthorizationGrant();
		Grant grant = null;
		if (authorizationGrant instanceof AuthorizationCodeGrant) {
			AuthorizationCodeGrant codeGrant = (AuthorizationCodeGrant) authorizationGrant;
			// Codes are single-use because they are removed here, but they never expire in this
			// stub; OAuth 2.0 expects codes to be short-lived.
			grant = codes.remove(codeGrant.getAuthorizationCode().getValue());
			if (grant != null && !grant.redirectURI.equals(codeGrant.getRedirectionURI())) {
				return error("redirect_uri differs from the authorization request");
			}
		}
		else if (authorizationGrant instanceof RefreshTokenGrant) {
			String value = ((RefreshTokenGrant) authorizationGrant).getRefreshToken().getValue();
			grant = rotateRefreshTokens ? refreshTokens.remove(value) : refreshTokens.get(value);
		}
		if (grant == null) {
			return error("Unknown, used or expired " + authorizationGrant.getType());
		}
		RefreshToken refreshToken = null;
		if (rotateRefreshTokens || authorizationGrant instanceof AuthorizationCodeGrant) {
			refreshToken = new RefreshToken();
			refreshTokens.put(refreshToken.getValue(), grant);
		}
		Date now = new Date();
		JWTClaimsSet.Builder claims = new JWTClaimsSet.Builder().jwtID(UUID.randomUUID().toString()).issuer(base).subject(grant.login).audience(clientId).issueTime(now)
				.expirationTime(new Date(now.getTime() + 3600000L)).claim("nickname", grant.login);
		String accessToken = sign(claims.build());
		String idToken = sign(claims.claim("nonce", grant.nonce == null ? null : grant.nonce.getValue()).build());
		OIDCTokens tokens = new OIDCTokens(idToken, new BearerAccessToken(accessToken, 3600, null), refreshToken);
		return new OIDCTokenResponse(tokens, Collections.singletonMap("session_state", new State().getValue())).toHTTPResponse();
	}

	private String sign(JWTClaimsSet claims) throws JOSEException {
		SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(key.getKeyID()).type(JOSEObjectType.JWT).build(), claims);
		jwt.sign(new RSASSASigner(key));
		return jwt.serialize();
	}

	private static HTTPResponse error(String description) {
		return new TokenErrorResponse(new ErrorObject(OAuth2Error.INVALID_GRANT.getCode(), description, 400)).toHTTPResponse();
	}

	private static HTTPResponse json(String content) throws Exception {
		HTTPResponse response = new HTTPResponse(200);
		response.setContentType("application/json");
		response.setContent(content);
		return response;
	}

	private static void send(HttpExchange exchange, HTTPResponse response) throws IOException {
		byte[] body = response.getContent() == null ? new byte[0] : response.getContent().getBytes(StandardCharsets.UTF_8);
		if (response.getContentType() != null) {
			exchange.getResponseHeaders().set("Content-Type", response.getContentType().toString());
		}
		if (response.getLocation() != null) {
			exchange.getResponseHeaders().set("Location", response.getLocation().toString());
		}
		exchange.sendResponseHeaders(response.getStatusCode(), body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
