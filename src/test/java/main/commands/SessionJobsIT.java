/*
 * Exercises the session and server API of one in-JVM broker against agents started with
 * DcvAgentStandIn.start, each registered with one shared software statement. The broker, its
 * injector, an API token and the statement are created once. The first agent, main-server tagged
 * pool=main, serves most tests, and other tests start agents with pools of their own so that
 * requirements pick them. Helpers post JSON to the client connector and fail on any status other
 * than 200. await polls because agent registration and session states change asynchronously.
 * Agents and sessions build up across tests, so tests tell them apart by owner, pool or id.
 */
package main.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Injector;

import dcv.sm.dao.CreateSessionCustomerRequestDao;
import dcv.sm.dao.DeleteSessionCustomerRequestDao;
import dcv.sm.dao.UpdateSessionPermissionsCustomerRequestDao;
import dcv.sm.guiceconfiguration.GuiceInjectorFactory;
import dcv.sm.model.CustomerRequestState;
import dcv.sm.model.DeleteSessionApiMessage;
import dcv.sm.model.createSessions.CreateSessionCustomerRequest;
import dcv.sm.model.deleteSessions.DeleteSessionCustomerRequest;
import dcv.sm.oauth2.SoftwareStatementManager;
import dcv.sm.sweeper.CreateSessionCustomerRequestSweeper;

import io.swagger.model.DeleteSessionRequestData;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.dcvagent.DcvAgentStandIn;

/**
 * The session and server jobs through one broker and DCV agent stand-ins connected to it.
 */
class SessionJobsIT {

    /**
     * A single mapper writes every request body and reads every response.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Every agent started by startAgent is kept here so that all are closed after the tests.
     */
    private static final List<DcvAgentStandIn> AGENTS = new ArrayList<>();
    /**
     * A requirements expression that matches the first agent, whose tag argument "pool=main" shows
     * up as key pool with value main.
     */
    private static final String MAIN = "tag:pool = 'main'";

    private static BrokerTestSupport sBroker;
    private static Injector sInjector;
    private static String sToken;
    private static String sSoftwareStatement;

    @BeforeAll
    static void startBrokerAndAgent() throws Exception {
        // Allows one retry for a failed create, which failedCreateIsRetriedByTheSweeper uses with
        // an agent told to fail one create.
        sBroker = BrokerTestSupport.start("create-sessions-number-of-retries-on-failure = 1\n");
        sInjector = GuiceInjectorFactory.getInjector();
        sToken = sBroker.apiToken();
        // The statement must exist before any agent starts, because agentArgs passes it to every
        // agent.
        sSoftwareStatement = sInjector.getInstance(SoftwareStatementManager.class).generateAndRegisterNewSoftwareStatement();
        // startAgent returns only once describeServers lists the server, so every test can use
        // main-server.
        startAgent("main-server", "pool=main");
    }

    @AfterAll
    static void stopAgents() throws Exception {
        for (DcvAgentStandIn agent : AGENTS) {
            agent.close();
        }
    }

    @Test
    void createSessionsPlacesWhereRequirementsMatch() throws Exception {
        // Three requests: one with no requirements, one for the main pool, and one for a pool no
        // agent has.
        final JsonNode created = api("/createSessions", List.of(request("alice", null, false),
                request("alice", MAIN, false), request("alice", "tag:pool = 'nowhere'", false)));
        // Only the third request is expected to fail; the one with no requirements may land on any
        // agent.
        assertEquals(2, created.get("SuccessfulList").size());
        assertEquals("No dcv server found for the session.", created.at("/UnsuccessfulList/0/FailureReason").asText());
        for (JsonNode session : created.get("SuccessfulList")) {
            awaitState(session.get("Id").asText(), "READY");
        }
        // Index 1 is the second request, the one with MAIN, which must have gone to main-server.
        assertEquals("main-server", session(created.at("/SuccessfulList/1/Id").asText()).at("/Server/Id").asText());
    }

    @Test
    void anOwnerAtItsLimitOnAServerLeavesTheServerToTheOtherOwnersOfTheBatch() throws Exception {
        // Its own pool keeps other owners' sessions off this agent, and its tag allows one
        // concurrent session per user.
        startAgent("limit-server", "pool=limit", "--tag", "dcv:max-concurrent-sessions-per-user=1");
        final String limit = "tag:pool = 'limit'";
        // The first owner asks twice and the second once. The first owner's second request exceeds
        // the per-user limit, and the test checks that this does not stop the other owner's
        // request in the same batch from being placed.
        final JsonNode created = api("/createSessions", List.of(request("mia", limit, false), request("mia", limit, false),
                request("noah", limit, false)));
        final Set<String> owners = new HashSet<>();
        created.get("SuccessfulList").forEach(session -> owners.add(session.get("Owner").asText()));
        assertEquals(Set.of("mia", "noah"), owners, created.toString());
    }

    @Test
    void describeSessionsByIdByOwnerAndByPage() throws Exception {
        // Set.of throws on duplicate elements, so this also requires the two ids to differ.
        final Set<String> ids = Set.of(createReady("dora"), createReady("dora"));
        final String first = ids.iterator().next();
        assertEquals(first, session(first).get("Id").asText());
        // Only this test uses this owner, so the owner filter must return exactly its two
        // sessions.
        final Map<String, Object> byOwner = Map.of("Filters", List.of(Map.of("Key", "owner", "Value", "dora")));
        assertEquals(ids, idsOf(api("/describeSessions", byOwner)));

        // Copied into a mutable map because Map.of cannot take the added MaxResults and NextToken
        // keys.
        final Map<String, Object> pageRequest = new LinkedHashMap<>(byOwner);
        pageRequest.put("MaxResults", 1);
        final JsonNode page1 = api("/describeSessions", pageRequest);
        // The second call passes the token from the first page; the union of both pages must equal
        // the two ids, with one on the first page.
        pageRequest.put("NextToken", page1.get("NextToken").asText());
        final Set<String> paged = new HashSet<>(idsOf(page1));
        paged.addAll(idsOf(api("/describeSessions", pageRequest)));
        assertEquals(1, page1.get("Sessions").size());
        assertEquals(ids, paged);
    }

    @Test
    void describeSessionsShowsDeletingWhileADeleteRequestIsInProgress() throws Exception {
        final String id = createReady("erin");
        final DeleteSessionRequestData data = new DeleteSessionRequestData();
        data.setSessionId(id);
        data.setOwner("erin");
        // An IN_PROGRESS delete request is written straight into the DAO, without the API or the
        // agent, so the state read next reflects only that pending request.
        sInjector.getInstance(DeleteSessionCustomerRequestDao.class).addIfAbsent(new DeleteSessionCustomerRequest()
                .withAgentRequestId(UUID.randomUUID().toString()).withDeleteSessionRequestData(data)
                .withTargetDcvServerId("main-server").withState(CustomerRequestState.IN_PROGRESS)
                .withLastSubmitDate(Instant.now()));
        assertEquals("DELETING", session(id).get("State").asText());
    }

    @Test
    void sessionConnectionTokenIsValidatedByTheAgentConnector() throws Exception {
        final String id = createReady("frank");
        // A GET with the bearer token; the path carries the session id and then the owner.
        final HttpResponse<String> data = sBroker.send(HttpRequest.newBuilder(
                sBroker.uri("client", "/sessionConnectionData/" + id + "/frank")).header("Authorization", "Bearer " + sToken));
        assertEquals(200, data.statusCode(), data.body());
        final String token = MAPPER.readTree(data.body()).get("ConnectionToken").asText();

        // The agent connector answers an XML auth result. A token is accepted only for its own
        // session and only unaltered; otherwise it gets 400 and result "no".
        assertEquals("<auth result=\"yes\"><username>frank</username></auth>", validate(id, token).body());
        for (HttpResponse<String> refused : List.of(validate("another-session", token), validate(id, token + "x"))) {
            assertEquals(400, refused.statusCode());
            assertEquals("<auth result=\"no\"/>", refused.body());
        }
    }

    @Test
    void sessionPermissionsAreSentToTheAgent() throws Exception {
        final String id = createReady("gina");
        // A PUT with a list of one permission update; PermissionsFile carries the file content in
        // base64.
        final HttpResponse<String> updated = sBroker.send(HttpRequest.newBuilder(sBroker.uri("client", "/sessionPermissions"))
                .header("Authorization", "Bearer " + sToken).header("Content-Type", "application/json")
                .PUT(HttpRequest.BodyPublishers.ofString(MAPPER.writeValueAsString(List.of(
                        Map.of("SessionId", id, "Owner", "gina", "PermissionsFile", "W2dyb3Vwc10K"))))));
        assertEquals(id, MAPPER.readTree(updated.body()).at("/SuccessfulList/0/SessionId").asText(), updated.body());
        // Polls the node-local update requests until the one for this session reaches COMPLETE.
        await(() -> sInjector.getInstance(UpdateSessionPermissionsCustomerRequestDao.class).getAllNodeLocal().stream()
                .anyMatch(r -> id.equals(r.getUpdateSessionPermissionsRequestData().getSessionId())
                        && r.getState() == CustomerRequestState.COMPLETE));
    }

    @Test
    void getSessionScreenshotsReturnsTheImageTheAgentDrew() throws Exception {
        final String id = createReady("hank");
        // Takes the first image of the first successful screenshot.
        final JsonNode image = api("/getSessionScreenshots", List.of(Map.of("SessionId", id)))
                .at("/SuccessfulList/0/SessionScreenshot/Images/0");
        assertEquals("png", image.get("Format").asText());
        // Decodes the base64 data and reads it as an image; the size is checked against the image
        // the agent drew.
        final BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(image.get("Data").asText())));
        assertEquals(160, decoded.getWidth());
        assertEquals(100, decoded.getHeight());
    }

    @Test
    void deleteSessionsRefusesAnotherOwnerAndUnknownSessions() throws Exception {
        final String id = createReady("ivan");
        // Two failing entries: an existing session with the wrong owner, and an unknown id with
        // the right owner. Each must give its own failure reason.
        final JsonNode refused = api("/deleteSessions", List.of(Map.of("SessionId", id, "Owner", "mallory"),
                Map.of("SessionId", "no-such-session", "Owner", "ivan")));
        assertEquals(0, refused.get("SuccessfulList").size());
        final Set<String> reasons = new HashSet<>();
        refused.get("UnsuccessfulList").forEach(r -> reasons.add(r.get("FailureReason").asText()));
        assertEquals(Set.of(DeleteSessionApiMessage.DELETE_SESSION_OWNER_MISMATCH.getDescription(),
                DeleteSessionApiMessage.DCV_SESSION_DOES_NOT_EXISTS.getDescription()), reasons);

        // An accepted delete reports DELETING at once and reaches DELETED later.
        final JsonNode deleted = api("/deleteSessions", List.of(Map.of("SessionId", id, "Owner", "ivan")));
        assertEquals("DELETING", deleted.at("/SuccessfulList/0/State").asText(), deleted.toString());
        awaitState(id, "DELETED");
    }

    @Test
    void describeServersShowsTheAgentsServerAndHost() throws Exception {
        final JsonNode server = server("main-server");
        assertEquals("127.0.0.1", server.get("Ip").asText());
        assertTrue(server.get("Tags").toString().contains("{\"Key\":\"pool\",\"Value\":\"main\"}"), server.toString());
        // The reported CPU count must equal this JVM's available processors.
        assertEquals(Runtime.getRuntime().availableProcessors(), server.at("/Host/CpuInfo/NumberOfCpus").asInt());
        assertTrue(server.at("/Host/Memory/TotalBytes").asLong() > 0, server.toString());
    }

    @Test
    void closedServerGetsNoNewSessionsUntilOpened() throws Exception {
        final List<Object> serverIds = List.of(Map.of("ServerId", "main-server"));
        // The finally block reopens main-server even when an assertion fails, since later tests
        // place sessions on it.
        try {
            assertEquals("main-server", api("/closeServers", List.of(Map.of("ServerId", "main-server", "Force", true)))
                    .at("/SuccessfulList/0/ServerId").asText());
            assertEquals("SERVER_CLOSED", server("main-server").get("UnavailabilityReason").asText());
            // While the server is closed, a request for the main pool is refused.
            assertEquals(1, api("/createSessions", List.of(request("kim", MAIN, false))).get("UnsuccessfulList").size());
        } finally {
            assertEquals("main-server", api("/openServers", serverIds).at("/SuccessfulList/0/ServerId").asText());
        }
        // After reopening, the same request succeeds.
        assertEquals(1, api("/createSessions", List.of(request("kim", MAIN, false))).get("SuccessfulList").size());
    }

    @Test
    void resolveSessionOnTheGatewayConnector() throws Exception {
        final String id = createReady("judy");
        // The gateway connector takes the session id and transport as query parameters with an
        // empty POST body; an unknown id gives 404.
        final HttpResponse<String> resolved = sBroker.post("gateway", "/resolveSession?transport=HTTP&sessionId=" + id, "application/json", "");
        assertEquals(200, resolved.statusCode(), resolved.body());
        final JsonNode info = MAPPER.readTree(resolved.body());
        assertEquals("127.0.0.1", info.get("DcvServerEndpoint").asText());
        assertEquals(8443, info.get("Port").asInt());
        assertEquals(404, sBroker.post("gateway", "/resolveSession?transport=HTTP&sessionId=no-such-session", "application/json", "").statusCode());
    }

    @Test
    void enqueuedRequestIsPlacedWhenAServerCanTakeIt() throws Exception {
        // No agent has this pool yet; an enqueued request is accepted in CREATING instead of
        // failing.
        final JsonNode created = api("/createSessions", List.of(request("kate", "tag:pool = 'late'", true)));
        final String id = created.at("/SuccessfulList/0/Id").asText();
        assertEquals("CREATING", session(id).get("State").asText(), created.toString());
        startAgent("late-server", "pool=late");
        // The new agent exists now, so sweeping lets the queued request be placed on it.
        sweepCreateRequests();
        awaitState(id, "READY");
        assertEquals("late-server", session(id).at("/Server/Id").asText());
    }

    @Test
    void failedCreateIsRetriedByTheSweeper() throws Exception {
        // "--fail-creates 1" makes this agent fail its first create.
        startAgent("retry-server", "pool=retry", "--fail-creates", "1");
        final String id = api("/createSessions", List.of(request("liam", "tag:pool = 'retry'", false))).at("/SuccessfulList/0/Id").asText();
        final CreateSessionCustomerRequestDao requests = sInjector.getInstance(CreateSessionCustomerRequestDao.class);
        // Waits until the agent's error is recorded on the create request; the session must still
        // show CREATING until the sweeper retries.
        await(() -> requests.getAllNodeLocal().stream().anyMatch(r -> id.equals(r.getDcvSessionId()) && r.getCreateSessionAgentError() != null));
        assertEquals("CREATING", session(id).get("State").asText());
        sweepCreateRequests();
        awaitState(id, "READY");
    }

    @Test
    void agentWithoutValidCredentialsIsRefused() throws Exception {
        // Two refused starts: one with --no-agent-authorization and one with a forged statement.
        // Each throws IllegalStateException, and neither may leave the server registered.
        assertThrows(IllegalStateException.class, () -> DcvAgentStandIn.start(agentArgs("refused-server", "pool=main", "--no-agent-authorization")));
        final String[] badStatement = agentArgs("refused-server", "pool=main");
        // Finds the statement argument by its value and replaces it with base64 JSON for an
        // unknown id.
        badStatement[Arrays.asList(badStatement).indexOf(sSoftwareStatement)] = Base64.getEncoder().encodeToString("{\"id\":\"unknown\"}".getBytes());
        assertThrows(IllegalStateException.class, () -> DcvAgentStandIn.start(badStatement));
        assertNull(server("refused-server"));
    }

    /**
     * Builds the agent command line: the broker's agent port, broker.p12 from the broker's working
     * path as trust store, the server id, the shared statement, one tag and an update interval of
     * 600 seconds. Extra arguments go last.
     */
    private static String[] agentArgs(final String serverId, final String tag, final String... extra) {
        final List<String> args = new ArrayList<>(List.of("--broker-port", String.valueOf(sBroker.getPort("agent")),
                "--trust-store", sBroker.getWorkingPath().resolve("broker.p12").toString(), "--server-id", serverId,
                "--software-statement", sSoftwareStatement, "--tag", tag, "--update-seconds", "600"));
        args.addAll(List.of(extra));
        return args.toArray(new String[0]);
    }

    private static void startAgent(final String serverId, final String tag, final String... extra) throws Exception {
        AGENTS.add(DcvAgentStandIn.start(agentArgs(serverId, tag, extra)));
        // Blocks until the broker lists the server, so callers can target it immediately.
        await(() -> server(serverId) != null);
    }

    /**
     * Moves the last submit time of every node-local create request two minutes into the past and
     * stores it, then runs the sweeper once.
     */
    private static void sweepCreateRequests() {
        final CreateSessionCustomerRequestDao dao = sInjector.getInstance(CreateSessionCustomerRequestDao.class);
        for (CreateSessionCustomerRequest request : dao.getAllNodeLocal()) {
            request.setLastSubmitDate(Instant.now().minus(Duration.ofMinutes(2)));
            dao.update(request);
        }
        sInjector.getInstance(CreateSessionCustomerRequestSweeper.class).sweep();
    }

    private static Map<String, Object> request(final String owner, final String requirements, final boolean enqueue) {
        // A mutable copy lets the optional keys be added: Requirements only when not null, and
        // EnqueueRequest only when true.
        final Map<String, Object> request = new LinkedHashMap<>(Map.of("Name", "it", "Owner", owner, "Type", "Virtual"));
        if (requirements != null) {
            request.put("Requirements", requirements);
        }
        if (enqueue) {
            request.put("EnqueueRequest", true);
        }
        return request;
    }

    private static String createReady(final String owner) throws Exception {
        // Waits for READY, so callers always get a session the agent has created.
        final String id = api("/createSessions", List.of(request(owner, MAIN, false))).at("/SuccessfulList/0/Id").asText();
        awaitState(id, "READY");
        return id;
    }

    /**
     * Posts the body as JSON with the shared token and asserts 200, putting the response body in
     * the failure message.
     */
    private static JsonNode api(final String path, final Object body) throws Exception {
        final HttpResponse<String> response = sBroker.post("client", path, "application/json",
                MAPPER.writeValueAsString(body), "Authorization", "Bearer " + sToken);
        assertEquals(200, response.statusCode(), response.body());
        return MAPPER.readTree(response.body());
    }

    private static JsonNode session(final String id) throws Exception {
        // Describes one id and returns the first session, or a missing node when none is found.
        return api("/describeSessions", Map.of("SessionIds", List.of(id))).at("/Sessions/0");
    }

    private static Set<String> idsOf(final JsonNode describeSessions) {
        final Set<String> ids = new HashSet<>();
        describeSessions.get("Sessions").forEach(s -> ids.add(s.get("Id").asText()));
        return ids;
    }

    private static JsonNode server(final String id) throws Exception {
        // Scans every server that describeServers returns; null means the broker does not list
        // that id.
        for (JsonNode server : api("/describeServers", Map.of()).get("Servers")) {
            if (id.equals(server.get("Id").asText())) {
                return server;
            }
        }
        return null;
    }

    private static HttpResponse<String> validate(final String sessionId, final String token) throws Exception {
        // Builds the form body by plain concatenation of the session id and token.
        return sBroker.post("agent", "/agent/validate-authentication-token", "application/x-www-form-urlencoded",
                "sessionId=" + sessionId + "&authenticationToken=" + token);
    }

    private static void awaitState(final String id, final String state) throws Exception {
        // path rather than get, so a session not yet listed reads as an empty state and polling
        // continues.
        await(() -> state.equals(session(id).path("State").asText()));
    }

    /**
     * Checks the condition every 200 ms for up to 60 seconds and fails once the deadline has
     * passed. A condition that is already true returns without sleeping, and an exception thrown
     * by the condition propagates at once.
     */
    private static void await(final Callable<Boolean> condition) throws Exception {
        final long deadline = System.currentTimeMillis() + Duration.ofSeconds(60).toMillis();
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("condition not met in time.");
            }
            Thread.sleep(200);
        }
    }
}
