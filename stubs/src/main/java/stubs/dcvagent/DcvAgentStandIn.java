/*
 * Stand-in for a DCV server and its Session Manager agent, which can't run on this machine.
 * It is one DCV server (an id, hostname and IP 127.0.0.1, a port, the tags of its command line and the host
 * facts of the machine it runs on) speaking the broker's agent protocol on wss://<agent-to-broker port>/agent/messages:
 * with agent authorization it registers an OAuth 2.0 client with a software statement and connects with the
 * client's token; it sends the ConnectionRequest and periodic SessionsUpdateRequests; it creates, deletes and
 * changes permissions of the sessions it keeps in memory, and answers GetScreenshotRequest with a small image
 * it draws. It trusts the broker's certificate from a PKCS12 key store.
 */
package stubs.dcvagent;

import dcv.sm.js2p.AgentMessage;
import dcv.sm.js2p.BrokerMessage;
import dcv.sm.js2p.ConnectionRequest;
import dcv.sm.js2p.CreateSessionRequest;
import dcv.sm.js2p.CreateSessionResponse;
import dcv.sm.js2p.DcvCpu;
import dcv.sm.js2p.DcvHost;
import dcv.sm.js2p.DcvServer;
import dcv.sm.js2p.DcvSession;
import dcv.sm.js2p.DcvSessionScreenshot;
import dcv.sm.js2p.DcvSystem;
import dcv.sm.js2p.DeleteSessionRequest;
import dcv.sm.js2p.DeleteSessionResponse;
import dcv.sm.js2p.Error;
import dcv.sm.js2p.GetScreenshotRequest;
import dcv.sm.js2p.GetScreenshotResponse;
import dcv.sm.js2p.ResponseResult;
import dcv.sm.js2p.SessionsUpdateRequest;
import dcv.sm.js2p.Tag;
import dcv.sm.js2p.UpdateSessionPermissionsRequest;
import dcv.sm.js2p.UpdateSessionPermissionsResponse;
import dcv.sm.utils.JsonUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import lombok.extern.slf4j.Slf4j;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.util.StringContentProvider;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;

import picocli.CommandLine;
import picocli.CommandLine.Option;

@Slf4j
@CommandLine.Command(name = "dcv-agent-stand-in", description = "Stand-in for a DCV server and its Session Manager agent.")
public final class DcvAgentStandIn extends WebSocketAdapter {

    private static final String HOST = "127.0.0.1";

    @Option(names = "--broker-port", required = true, description = "agent-to-broker port of the broker")
    private int mBrokerPort;
    @Option(names = "--trust-store", required = true, description = "PKCS12 key store holding the broker's certificate")
    private Path mTrustStore;
    @Option(names = "--trust-store-pass", defaultValue = "changeit")
    private String mTrustStorePass;
    @Option(names = "--server-id", defaultValue = "dcv-stand-in")
    private String mServerId;
    @Option(names = "--port", defaultValue = "8443", description = "port of the DCV server")
    private long mPort;
    @Option(names = "--tag", description = "server tag name=value, repeatable")
    private Map<String, String> mTags = new LinkedHashMap<>();
    @Option(names = "--software-statement", description = "from generate-software-statement; needed with agent authorization")
    private String mSoftwareStatement;
    @Option(names = "--no-agent-authorization", description = "connect without a token")
    private boolean mNoAgentAuthorization;
    @Option(names = "--update-seconds", defaultValue = "30", description = "period of the SessionsUpdateRequests")
    private long mUpdateSeconds;
    @Option(names = "--fail-creates", defaultValue = "0", description = "answer the first N create requests with a failure")
    private int mFailCreates;

    /**
     * Sessions live only in this map, so no DCV session or desktop is ever started, and every
     * session is lost when the process ends.
     */
    private final Map<String, DcvSession> mSessions = new ConcurrentHashMap<>();
    /**
     * Permissions files are stored as the broker sends them, but they are never parsed or applied
     * to a session.
     */
    private final Map<String, String> mPermissions = new ConcurrentHashMap<>();
    private final AtomicInteger mCreatesFailed = new AtomicInteger();
    private final CompletableFuture<Boolean> mAccepted = new CompletableFuture<>();
    private final CountDownLatch mClosed = new CountDownLatch(1);
    private final ScheduledExecutorService mScheduler = Executors.newSingleThreadScheduledExecutor();
    private HttpClient mHttpClient;
    private WebSocketClient mWebSocketClient;

    private DcvAgentStandIn() {
    }

    public static void main(final String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        start(args).mClosed.await();
        System.exit(1);
    }

    /**
     * Parses the command line, connects to the broker and starts the periodic sessions updates.
     *
     * @throws IllegalStateException if the broker refuses or closes the connection
     */
    public static DcvAgentStandIn start(final String... args) throws Exception {
        final DcvAgentStandIn agent = new DcvAgentStandIn();
        new CommandLine(agent).parseArgs(args);
        try {
            agent.connect();
        } catch (Exception e) {
            agent.close();
            throw e;
        }
        agent.mScheduler.scheduleAtFixedRate(agent::sendSessionsUpdate, 0, agent.mUpdateSeconds, TimeUnit.SECONDS);
        return agent;
    }

    private void connect() throws Exception {
        final SslContextFactory.Client ssl = new SslContextFactory.Client();
        ssl.setTrustStorePath(mTrustStore.toString());
        ssl.setTrustStorePassword(mTrustStorePass);
        ssl.setTrustStoreType("PKCS12");
        mHttpClient = new HttpClient(ssl);
        mWebSocketClient = new WebSocketClient(mHttpClient);
        mWebSocketClient.start();

        final ClientUpgradeRequest upgrade = new ClientUpgradeRequest();
        if (!mNoAgentAuthorization) {
            upgrade.setHeader("Authorization", "Bearer " + agentToken());
        }
        mWebSocketClient.connect(this, URI.create("wss://" + HOST + ":" + mBrokerPort + "/agent/messages"), upgrade)
                .get(30, TimeUnit.SECONDS);
        send(new AgentMessage().withConnectionRequest(new ConnectionRequest().withRequestId(UUID.randomUUID().toString())
                .withMinProtocolVersionSupported(1L).withMaxProtocolVersionSupported(1L)));
        if (!mAccepted.get(30, TimeUnit.SECONDS)) {
            throw new IllegalStateException("The broker closed the connection.");
        }
        log.info("DCV agent stand-in {} connected to the broker on port {}.", mServerId, mBrokerPort);
    }

    private String agentToken() throws Exception {
        final String base = "https://" + HOST + ":" + mBrokerPort + "/oauth2/";
        final Map<String, String> client = JsonUtils.toStringMap(check(mHttpClient.POST(base + "register-client")
                .content(new StringContentProvider(JsonUtils.toJsonString(Map.of("client_name", mServerId,
                        "software_statement", String.valueOf(mSoftwareStatement), "dcv_server_id", mServerId))),
                        "application/json").send()));
        final String basic = Base64.getEncoder().encodeToString(
                (client.get("client_id") + ":" + client.get("client_secret")).getBytes(StandardCharsets.UTF_8));
        return JsonUtils.toStringMap(check(mHttpClient.POST(base + "token?grant_type=client_credentials")
                .header("Authorization", "Basic " + basic)
                .content(new StringContentProvider(""), "application/x-www-form-urlencoded").send()))
                .get("access_token");
    }

    private static String check(final ContentResponse response) {
        if (response.getStatus() / 100 != 2) {
            throw new IllegalStateException("The broker answered " + response.getStatus() + ": " + response.getContentAsString());
        }
        return response.getContentAsString();
    }

    /**
     * Sends the server and its sessions to the broker.
     */
    public void sendSessionsUpdate() {
        final List<Tag> tags = new ArrayList<>();
        final Map<String, String> tagMap = new LinkedHashMap<>(Map.of("dcv:max-virtual-sessions", "-1"));
        tagMap.putAll(mTags);
        tagMap.forEach((name, value) -> tags.add(new Tag(name, value)));
        final DcvServer server = new DcvServer().withId(mServerId).withHostname(HOST).withDefaultDnsName(HOST).withIp(HOST).withPort(mPort)
                .withWebUrlPath("/").withServerState(DcvServer.ServerState.READY).withTags(tags).withDcvHost(host());
        send(new AgentMessage().withSessionsUpdateRequest(new SessionsUpdateRequest()
                .withRequestId(UUID.randomUUID().toString()).withDcvServer(server)
                .withDcvSessions(new ArrayList<>(mSessions.values()))));
    }

    /**
     * Memory figures come from /proc/meminfo and the rest from the JVM. Where that file can't be
     * read, as off Linux, total memory and swap go out as the text null and used memory as no
     * value.
     */
    private static DcvHost host() {
        final Map<String, Long> memInfo = new LinkedHashMap<>();
        try {
            for (String line : Files.readAllLines(Path.of("/proc/meminfo"))) {
                final String[] parts = line.split("[:\\s]+");
                memInfo.put(parts[0], Long.parseLong(parts[1]) * 1024);
            }
        } catch (IOException | RuntimeException e) {
            log.debug("No /proc/meminfo: {}.", e.getMessage());
        }
        final Long total = memInfo.get("MemTotal");
        final Long available = memInfo.get("MemAvailable");
        final DcvSystem system = new DcvSystem().withOsName(System.getProperty("os.name"))
                .withOsVersion(System.getProperty("os.version")).withKernelVersion(System.getProperty("os.version"))
                .withTotalMemory(String.valueOf(total)).withUsedMemory(total == null || available == null ? null : String.valueOf(total - available))
                .withTotalSwap(String.valueOf(memInfo.get("SwapTotal")));
        final DcvCpu cpu = new DcvCpu().withArchitecture(System.getProperty("os.arch"))
                .withNumberOfCpus(String.valueOf(Runtime.getRuntime().availableProcessors()))
                .withLoadOne(String.valueOf(ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage()));
        return new DcvHost().withSystem(system).withCpu(cpu);
    }

    @Override
    public void onWebSocketText(final String text) {
        final BrokerMessage message = JsonUtils.toObject(text, BrokerMessage.class);
        if (message.getConnectionResponse() != null && Boolean.TRUE.equals(message.getConnectionResponse().getConnectionAccepted())) {
            mAccepted.complete(true);
        } else if (message.getCreateSessionRequest() != null) {
            create(message.getCreateSessionRequest());
        } else if (message.getDeleteSessionRequest() != null) {
            final DeleteSessionRequest request = message.getDeleteSessionRequest();
            // Deleting only drops the entries from the two maps, and an unknown id gives a failed
            // result.
            final boolean deleted = mSessions.remove(request.getSessionId()) != null;
            mPermissions.remove(request.getSessionId());
            send(new AgentMessage().withDeleteSessionResponse(new DeleteSessionResponse().withRequestId(request.getRequestId())
                    .withSessionId(request.getSessionId()).withResult(result(deleted, "no session " + request.getSessionId()))));
        } else if (message.getUpdateSessionPermissionsRequest() != null) {
            final UpdateSessionPermissionsRequest request = message.getUpdateSessionPermissionsRequest();
            final boolean known = mSessions.containsKey(request.getSessionId());
            if (known) {
                mPermissions.put(request.getSessionId(), request.getPermissionsFile());
            }
            send(new AgentMessage().withUpdateSessionPermissionsResponse(new UpdateSessionPermissionsResponse()
                    .withRequestId(request.getRequestId()).withSessionId(request.getSessionId())
                    .withResult(result(known, "no session " + request.getSessionId()))));
        } else if (message.getGetScreenshotRequest() != null) {
            screenshot(message.getGetScreenshotRequest());
        }
    }

    private void create(final CreateSessionRequest request) {
        // With --fail-creates N, the first N create requests fail on purpose. The counter keeps
        // growing past N, so every later create succeeds.
        if (mCreatesFailed.getAndIncrement() < mFailCreates) {
            send(new AgentMessage().withCreateSessionResponse(new CreateSessionResponse().withRequestId(request.getRequestId())
                    .withDcvServerId(mServerId).withResult(result(false, "create failed as asked"))));
            return;
        }
        // The session is answered at once with no state set. Its connection count is 0 and stays
        // 0, since no client can ever connect to it.
        final DcvSession session = new DcvSession().withId(request.getSessionId()).withName(request.getName())
                .withOwner(request.getUser()).withType(DcvSession.Type.fromValue(request.getType().value()))
                .withCreationTime(String.valueOf(System.currentTimeMillis())).withNumOfConnections(0L)
                .withStorageRoot(request.getStorageRoot());
        mSessions.put(session.getId(), session);
        if (request.getPermissionsFile() != null) {
            mPermissions.put(session.getId(), request.getPermissionsFile());
        }
        send(new AgentMessage().withCreateSessionResponse(new CreateSessionResponse().withRequestId(request.getRequestId())
                .withDcvServerId(mServerId).withDcvSession(session).withResult(result(true, null))));
    }

    private void screenshot(final GetScreenshotRequest request) {
        final DcvSession session = mSessions.get(request.getSessionId());
        final GetScreenshotResponse response = new GetScreenshotResponse().withRequestId(request.getRequestId());
        if (session == null) {
            send(new AgentMessage().withGetScreenshotResponse(response.withResult(result(false, "no session " + request.getSessionId()))));
            return;
        }
        final String format = request.getFormat() == null ? "png" : request.getFormat().value();
        // The image is capped at 160 by 100 pixels whatever maximum is asked for. It shows a fill
        // colour taken from the hash of the session id, with a white oval, instead of a capture of
        // the session's desktop as a real DCV server gives.
        final int width = (int) Math.min(160, request.getMaxWidth() == null ? 160 : request.getMaxWidth());
        final int height = (int) Math.min(100, request.getMaxHeight() == null ? 100 : request.getMaxHeight());
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        final Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(session.getId().hashCode()));
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(Color.WHITE);
        graphics.fillOval(width / 4, height / 4, width / 2, height / 2);
        graphics.dispose();
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, format, bytes);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        send(new AgentMessage().withGetScreenshotResponse(response.withResult(result(true, null))
                .withDcvSessionScreenshot(new DcvSessionScreenshot().withSessionId(session.getId())
                        .withImageFormat(DcvSessionScreenshot.ImageFormat.fromValue(format))
                        .withImageData(Base64.getEncoder().encodeToString(bytes.toByteArray()))
                        .withCreationTime(String.valueOf(System.currentTimeMillis())))));
    }

    private static ResponseResult result(final boolean success, final String error) {
        final ResponseResult result = new ResponseResult().withSuccess(success);
        // Every failure, whatever its cause, is reported with the error type DCV_CLI_ERROR.
        return success ? result : result.withError(new Error().withErrorType(Error.ErrorType.DCV_CLI_ERROR).withDescription(error));
    }

    private synchronized void send(final AgentMessage message) {
        if (!isConnected()) {
            log.warn("Not connected, message not sent.");
            return;
        }
        try {
            getRemote().sendString(JsonUtils.toJsonString(message));
        } catch (IOException e) {
            log.error("Could not send the message to the broker.", e);
        }
    }

    @Override
    public void onWebSocketClose(final int statusCode, final String reason) {
        super.onWebSocketClose(statusCode, reason);
        log.info("DCV agent stand-in {}: connection closed [{}] {}.", mServerId, statusCode, reason);
        mAccepted.complete(false);
        mClosed.countDown();
    }

    /**
     * Closes the connection and stops the updates.
     */
    public void close() throws Exception {
        mScheduler.shutdownNow();
        mWebSocketClient.stop();
    }
}
