/*
 * Starts one broker in this JVM with default properties and checks its HTTP surface. Every
 * connector answers / and /health, the client connector serves the API YAML, and the OAuth2
 * client-credentials flow guards /describeSessions. The client is registered directly through the
 * injected portal client manager, not over HTTP, and its credentials are then used against the
 * token endpoint.
 */
package main.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Key;
import com.google.inject.name.Names;

import dcv.sm.guiceconfiguration.GuiceInjectorFactory;
import dcv.sm.model.OAuth2Client;
import dcv.sm.oauth2.OAuth2ClientManager;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Both tests share the single broker started once before them.
 */
class RunBrokerIT {

    private static BrokerTestSupport sBroker;

    @BeforeAll
    static void startBroker() throws Exception {
        sBroker = BrokerTestSupport.start("");
    }

    @Test
    void everyConnectorAnswersRootAndHealth() throws Exception {
        // Each name picks one of the broker's connectors, so the same two paths are tried on all
        // three.
        for (String connector : new String[] {"client", "agent", "gateway"}) {
            assertEquals(200, sBroker.get(connector, "/").statusCode(), connector);
            assertEquals(200, sBroker.get(connector, "/health").statusCode(), connector);
        }
        final HttpResponse<String> yaml = sBroker.get("client", "/dcv-session-manager-api.yaml");
        assertEquals(200, yaml.statusCode());
        // Checks the content of the spec as well as the status, by looking for a known API path.
        assertTrue(yaml.body().contains("/describeSessions"));
    }

    @Test
    void registeredClientGetsATokenThatDescribesSessions() throws Exception {
        final OAuth2Client client = GuiceInjectorFactory.getInjector()
                .getInstance(Key.get(OAuth2ClientManager.class, Names.named("PortalOAuth2ClientManager")))
                .generateAndRegisterNewClient("it-client");
        // Holds only the base64 of "id:password"; each request adds the "Basic " prefix itself.
        final String basic = Base64.getEncoder().encodeToString(
                (client.getId() + ":" + client.getClearPassword()).getBytes(StandardCharsets.UTF_8));

        // Valid credentials with an unsupported grant type still fail, with 400 and the
        // unsupported_grant_type error in the body.
        final HttpResponse<String> wrongGrant = sBroker.post("client", "/oauth2/token?grant_type=password",
                "application/x-www-form-urlencoded", "", "Authorization", "Basic " + basic);
        assertEquals(400, wrongGrant.statusCode());
        assertTrue(wrongGrant.body().contains("unsupported_grant_type"));
        // A wrong secret for a known client id gets 400 from the token endpoint, not 401.
        final HttpResponse<String> badPassword = sBroker.post("client", "/oauth2/token?grant_type=client_credentials",
                "application/x-www-form-urlencoded", "", "Authorization", "Basic "
                        + Base64.getEncoder().encodeToString((client.getId() + ":wrong").getBytes(StandardCharsets.UTF_8)));
        assertEquals(400, badPassword.statusCode());

        final HttpResponse<String> token = sBroker.post("client", "/oauth2/token?grant_type=client_credentials",
                "application/x-www-form-urlencoded", "", "Authorization", "Basic " + basic);
        assertEquals(200, token.statusCode(), token.body());
        final String accessToken = new ObjectMapper().readTree(token.body()).get("access_token").asText();

        // Without an Authorization header, and with a token altered by one extra character, the
        // API answers 401.
        assertEquals(401, sBroker.post("client", "/describeSessions", "application/json", "{}").statusCode());
        assertEquals(401, sBroker.post("client", "/describeSessions", "application/json", "{}",
                "Authorization", "Bearer " + accessToken + "x").statusCode());
        final HttpResponse<String> sessions = sBroker.post("client", "/describeSessions", "application/json", "{}",
                "Authorization", "Bearer " + accessToken);
        assertEquals(200, sessions.statusCode(), sessions.body());
        final JsonNode body = new ObjectMapper().readTree(sessions.body());
        // No session is created on this broker, so the list is empty.
        assertTrue(body.get("Sessions").isEmpty());
    }
}
