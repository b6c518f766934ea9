/*
 * Checks that two brokers joined through broker-to-broker discovery act as one cluster, and that a
 * broker with a wrong connection pass or an untrusted certificate is turned away. The in-JVM
 * broker starts first, and a second broker is launched as its own process with properties from
 * joining, which point at the first broker's discovery port and key store file. Tests count server
 * nodes through the in-JVM Ignite instance. The brokers are shared statics, so assertRefused also
 * checks that the count is still two after each refused broker exits.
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
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.apache.ignite.Ignite;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Two brokers, this JVM's and one in another process, form one cluster through broker-to-broker-discovery-addresses.
 */
class ClusterIT {

    private static BrokerTestSupport sBroker;
    private static BrokerTestSupport sOtherBroker;

    @BeforeAll
    static void startCluster() throws Exception {
        // Empty properties give the first broker only its defaults; it has to be running before
        // the next line, because joining reads its discovery port and working path.
        sBroker = BrokerTestSupport.start("");
        sOtherBroker = BrokerTestSupport.startProcess(joining(sBroker));
    }

    @AfterAll
    static void stopOtherBroker() {
        // The second broker lives in a separate process, so it is stopped by destroying that
        // process.
        sOtherBroker.getProcess().destroy();
    }

    private static String joining(final BrokerTestSupport broker) {
        return "broker-to-broker-discovery-addresses = 127.0.0.1:" + broker.getPort("discovery") + "\n"
                + "broker-to-broker-key-store-file = " + broker.getWorkingPath().resolve("broker.p12") + "\n";
    }

    @Test
    void clientRegisteredOnOneBrokerGetsATokenFromTheOtherAndSessionsAreShared() throws Exception {
        // Two server nodes seen from this JVM show that the other process joined before anything
        // else is tried.
        assertEquals(2, GuiceInjectorFactory.getInjector().getInstance(Ignite.class).cluster().forServers().nodes().size());
        // The client is registered only through the in-JVM broker, so a token issued by the other
        // broker shows the client record is shared.
        final OAuth2Client client = GuiceInjectorFactory.getInjector()
                .getInstance(Key.get(OAuth2ClientManager.class, Names.named("PortalOAuth2ClientManager")))
                .generateAndRegisterNewClient("cluster-client");
        // Client credentials go as HTTP Basic: base64 of "id:password" encoded in UTF-8.
        final HttpResponse<String> token = sOtherBroker.post("client", "/oauth2/token?grant_type=client_credentials",
                "application/x-www-form-urlencoded", "", "Authorization", "Basic " + Base64.getEncoder().encodeToString(
                        (client.getId() + ":" + client.getClearPassword()).getBytes(StandardCharsets.UTF_8)));
        assertEquals(200, token.statusCode(), token.body());
        final String bearer = "Bearer " + new ObjectMapper().readTree(token.body()).get("access_token").asText();

        final HttpResponse<String> created = sOtherBroker.post("client", "/createSessions", "application/json",
                "[{\"Name\": \"s1\", \"Owner\": \"alice\", \"Type\": \"Virtual\", \"EnqueueRequest\": true}]",
                "Authorization", bearer);
        assertEquals(200, created.statusCode(), created.body());
        // A single session was requested, so its id is the first entry of SuccessfulList.
        final String sessionId = new ObjectMapper().readTree(created.body()).get("SuccessfulList").get(0).get("Id").asText();

        // The session was created on the other broker and the bearer token was issued there too;
        // describing it through the first broker checks both session sharing and token validation
        // across the cluster.
        final HttpResponse<String> described = sBroker.post("client", "/describeSessions", "application/json",
                "{\"SessionIds\": [\"" + sessionId + "\"]}", "Authorization", bearer);
        assertEquals(200, described.statusCode(), described.body());
        final JsonNode sessions = new ObjectMapper().readTree(described.body()).get("Sessions");
        assertEquals(1, sessions.size(), described.body());
        assertEquals("alice", sessions.get(0).get("Owner").asText());
    }

    @Test
    void brokerWithAWrongConnectionPassIsRefused() throws Exception {
        // Uses the same join properties as the working broker, plus a connection pass the cluster
        // does not use.
        assertRefused(joining(sBroker) + "broker-to-broker-connection-pass = wrong-pass\n", "Authentication failed");
    }

    @Test
    void brokerWhoseCertificateTheClusterDoesNotTrustIsRefused() throws Exception {
        // its own key store, not the cluster's
        assertRefused("broker-to-broker-discovery-addresses = 127.0.0.1:" + sBroker.getPort("discovery") + "\n", "SSLHandshakeException");
    }

    /**
     * Launches a third broker with the given properties and expects it to exit within three
     * minutes with code 255. A broker that joined would keep serving, the wait would time out, and
     * the assertion message says so. The log must name the expected failure, and the cluster must
     * still have exactly two server nodes.
     */
    private static void assertRefused(final String properties, final String logged) throws Exception {
        final BrokerTestSupport intruder = BrokerTestSupport.configure(properties);
        final Process process = intruder.launch("run-broker");

        assertTrue(process.waitFor(3, TimeUnit.MINUTES), "the intruding broker joined and serves");
        assertEquals(255, process.exitValue());
        assertTrue(Files.readString(intruder.getWorkingPath().resolve("run-broker.log")).contains(logged));
        assertEquals(2, GuiceInjectorFactory.getInjector().getInstance(Ignite.class).cluster().forServers().nodes().size());
    }
}
