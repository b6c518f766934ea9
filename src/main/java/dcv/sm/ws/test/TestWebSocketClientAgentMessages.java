/*
 * Runs a standalone WebSocket client that plays the agent side against a session manager on
 * localhost. main connects with a bearer token in the Authorization header, sends a connection
 * request and two session updates, then idles forever so the socket stays open. The nested
 * EventSocket parses each incoming text frame as a BrokerMessage and, after a delay, replies with
 * a canned AgentMessage for create, delete, permission-update and screenshot requests. All
 * payloads are built with the model builders and converted to and from JSON through JsonUtils.
 */
package dcv.sm.ws.test;

import dcv.sm.js2p.AgentMessage;
import dcv.sm.js2p.BrokerMessage;
import dcv.sm.js2p.ConnectionRequest;
import dcv.sm.js2p.CreateSessionRequest;
import dcv.sm.js2p.CreateSessionResponse;
import dcv.sm.js2p.DcvCpu;
import dcv.sm.js2p.DcvHost;
import dcv.sm.js2p.DcvServer;
import dcv.sm.js2p.DcvSession;
import dcv.sm.js2p.DcvSessionBrokerReservedProperties;
import dcv.sm.js2p.DcvSessionScreenshot;
import dcv.sm.js2p.DcvSystem;
import dcv.sm.js2p.DeleteSessionRequest;
import dcv.sm.js2p.DeleteSessionResponse;
import dcv.sm.js2p.GetScreenshotRequest;
import dcv.sm.js2p.GetScreenshotResponse;
import dcv.sm.js2p.ResponseResult;
import dcv.sm.js2p.SessionsUpdateRequest;
import dcv.sm.js2p.Tag;
import dcv.sm.js2p.UpdateSessionPermissionsRequest;
import dcv.sm.js2p.UpdateSessionPermissionsResponse;
import dcv.sm.utils.JsonUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;

import lombok.SneakyThrows;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;

public final class TestWebSocketClientAgentMessages {

    private static final class EventSocket extends WebSocketAdapter {
        @Override
        public void onWebSocketConnect(final Session sess) {
            // Calling super stores the session in the adapter; getRemote in onWebSocketText
            // depends on it being there.
            super.onWebSocketConnect(sess);
            System.out.println("Socket Connected: " + sess);
        }

        @SuppressWarnings("checkstyle:magicnumber")
        @SneakyThrows
        @Override
        public void onWebSocketText(final String message) {
            super.onWebSocketText(message);
            System.out.println("Received TEXT message: " + message);

            // The whole frame maps to one BrokerMessage. SneakyThrows lets checked exceptions,
            // such as InterruptedException from sleep, escape without a throws clause.
            final BrokerMessage brokerMessage = JsonUtils.toObject(message, BrokerMessage.class);
            // The four request checks below are independent ifs, not else-ifs. A message carrying
            // several requests therefore gets one response per request, in the order create,
            // delete, permissions, screenshot.
            if (brokerMessage.getCreateSessionRequest() != null) {
                System.out.println("Sleeping ...");
                // SLEEP_TIME is in milliseconds, so each create, delete and permission reply is
                // held back 20 seconds.
                Thread.sleep(SLEEP_TIME);
                // Connection count reported on the returned session; it is fixed here and not
                // taken from the request.
                final long NUMBER_OF_CONNECTIONS = 99L;
                final CreateSessionRequest request = brokerMessage.getCreateSessionRequest();
                // Every create request is answered as a failure with error type DCV_CLI_ERROR. The
                // response still carries a console session that echoes the request's session id,
                // uses the request's user as owner, and names the fixed server id serverId1.
                final CreateSessionResponse response =
                        new CreateSessionResponse()
                                .withResult(new ResponseResult().withSuccess(false).withError(
                                        new dcv.sm.js2p.Error().withErrorType(
                                                dcv.sm.js2p.Error.ErrorType.DCV_CLI_ERROR)
                                                .
                                                withDescription("A cli error console")
                                ))
                                .withRequestId(request.getRequestId())
                                .withDcvServerId("serverId1")
                                .withDcvSession(
                                        new DcvSession()
                                                .withId(request.getSessionId())
                                                .withNumOfConnections(NUMBER_OF_CONNECTIONS)
                                                .withOwner(request.getUser())
                                                .
                                                        withType(DcvSession.Type.CONSOLE)
                                );
                // Responses travel inside an AgentMessage with only the matching response field
                // set, just as requests arrive inside a BrokerMessage.
                final String responseMsg = JsonUtils.toJsonString(
                        new AgentMessage()
                                .withCreateSessionResponse(
                                        response
                                )
                );


                System.out.println("Sending " + responseMsg);
                // sendString is the blocking send of the Jetty remote endpoint, so this callback
                // returns only after the reply is written.
                this.getRemote().sendString(responseMsg);
            }


            if (brokerMessage.getDeleteSessionRequest() != null) {
                System.out.println("Sleeping ...");
                Thread.sleep(SLEEP_TIME);
                final DeleteSessionRequest request = brokerMessage.getDeleteSessionRequest();
                // Delete is always reported as successful and echoes the request id and session
                // id. No sessions are tracked, so deleting an unknown id also reports success.
                final DeleteSessionResponse response =
                        new DeleteSessionResponse()
                                .
                                        withResult(new ResponseResult().withSuccess(true))
                                .withRequestId(request.getRequestId())
                                .
                                        withSessionId(request.getSessionId());
                final String responseMsg = JsonUtils.toJsonString(
                        new AgentMessage()
                                .withDeleteSessionResponse(
                                        response
                                )
                );


                System.out.println("Sending " + responseMsg);
                this.getRemote().sendString(responseMsg);
            }


            if (brokerMessage.getUpdateSessionPermissionsRequest() != null) {
                System.out.println("Sleeping ...");
                Thread.sleep(SLEEP_TIME);
                final UpdateSessionPermissionsRequest request =
                        brokerMessage.getUpdateSessionPermissionsRequest();
                // Permission updates are acknowledged with success; the requested permissions are
                // never read.
                final UpdateSessionPermissionsResponse response =
                        new UpdateSessionPermissionsResponse()
                                .
                                        withResult(new ResponseResult().withSuccess(true))
                                .withRequestId(request.getRequestId())
                                .
                                        withSessionId(request.getSessionId());
                final String responseMsg = JsonUtils.toJsonString(
                        new AgentMessage()
                                .withUpdateSessionPermissionsResponse(
                                        response
                                )
                );

                System.out.println("Sending " + responseMsg);
                this.getRemote().sendString(responseMsg);
            }

            if (brokerMessage.getGetScreenshotRequest() != null) {
                System.out.println("Sleeping ...");
                // Screenshot replies wait only 1 millisecond rather than SLEEP_TIME.
                Thread.sleep(1);
                final GetScreenshotRequest request = brokerMessage.getGetScreenshotRequest();
                // The image data is text built from the session id; for example, session s1 gives
                // ImageDatas1EXAMPLE, labelled as JPEG.
                final GetScreenshotResponse response =
                        new GetScreenshotResponse()
                                .withResult(new ResponseResult().withSuccess(true))
                                .withRequestId(request.getRequestId())
                                .
                                        withDcvSessionScreenshot(
                                                new DcvSessionScreenshot()
                                                        .
                                                                withSessionId(request.getSessionId())
                                                        .withImageData(
                                                                "ImageData" + request.getSessionId() + "EXAMPLE")
                                                        .
                                                                withImageFormat(DcvSessionScreenshot.ImageFormat.JPEG)
                                        );

                final String responseMsg = JsonUtils.toJsonString(
                        new AgentMessage()
                                .withGetScreenshotResponse(
                                        response
                                )
                );

                System.out.println("Sending " + responseMsg);
                this.getRemote().sendString(responseMsg);
            }

        }

        @Override
        public void onWebSocketBinary(final byte[] payload, final int offset, final int len) {
            // Binary messages are ignored.
        }

        /**
         * Close and error events are only logged. No reconnect is attempted, and main keeps
         * sleeping regardless.
         */
        @Override
        public void onWebSocketClose(final int statusCode, final String reason) {
            super.onWebSocketClose(statusCode, reason);
            System.out.println("Socket Closed: [" + statusCode + "] " + reason);
        }

        @Override
        public void onWebSocketError(final Throwable cause) {
            // Stack traces go to standard error, separate from the message log on standard output.
            super.onWebSocketError(cause);
            cause.printStackTrace(System.err);
        }
    }

    /**
     * Token sent after the Bearer prefix in the upgrade request's Authorization header.
     */
    private static final String JWT = "";


    /**
     * Delay in milliseconds, used before the create, delete and permission replies and for each
     * idle iteration in main.
     */
    public static final int SLEEP_TIME = 20000;


    /**
     * The class is used only through its static main.
     */
    private TestWebSocketClientAgentMessages() {
    }

    public static void main(final String[] args) {
        // Fixed endpoint: the server is expected on localhost port 8080 at path /agent/messages.
        final URI uri = URI.create("ws://localhost:8080/agent/messages");
        final WebSocketClient client = new WebSocketClient();

        try {
            try {
                // The client must be started before connect; stopping it in the finally closes its
                // connections.
                client.start();
                final EventSocket socket = new EventSocket();
                final ClientUpgradeRequest req = new ClientUpgradeRequest();
                // The header rides on the HTTP upgrade request, so it is presented once at the
                // handshake, not with each message.
                req.setHeader("Authorization", "Bearer " + JWT);
                // connect returns at once. fut.get below blocks until the handshake completes and
                // rethrows a failure as an ExecutionException, which the outer catch prints.
                final Future<Session> fut = client.connect(socket, uri, req);
                // wait for Connect
                final Session session = fut.get();

                // send a ConnectionRequest followed by session updates
                AgentMessage agentMessage = buildConnectionRequestMessage();
                // The connection request goes first, advertising protocol versions 1 to 2, before
                // any session update.
                session.getRemote().sendString(JsonUtils.toJsonString(agentMessage));

                // Both updates use request id req1. The first reports one session, ASessionId1 on
                // serverId11; the second reports two sessions, ASessionId1 and ASessionId2 on
                // serverId12.
                agentMessage = buildSessionsUpdateRequestMessage("req1", 0, 1);
                session.getRemote().sendString(JsonUtils.toJsonString(agentMessage));

                agentMessage = buildSessionsUpdateRequestMessage("req1", 0, 2);
                session.getRemote().sendString(JsonUtils.toJsonString(agentMessage));


                // Endless sleep keeps the process and socket alive so EventSocket can keep
                // answering broker requests. The loop exits only through an exception, such as an
                // interrupt.
                while (true) {
                    Thread.sleep(SLEEP_TIME);
                }
            } finally {
                // Runs only when something is thrown, since the loop above never ends normally.
                client.stop();
            }

        } catch (final Throwable t) {
            // Catches Throwable so that connect, send and interrupt failures all end in a printed
            // trace instead of propagating out of main.
            t.printStackTrace(System.err);
        }
    }

    /**
     * Builds the handshake message with a fixed request id and a supported protocol range of 1 to
     * 2.
     */
    private static AgentMessage buildConnectionRequestMessage() {
        return new AgentMessage()
                .withConnectionRequest(
                        new ConnectionRequest()
                                .
                                        withRequestId("a request Id")
                                .withMinProtocolVersionSupported(1L)
                                .
                                        withMaxProtocolVersionSupported(2L)
                );
    }

    /**
     * Builds one SessionsUpdateRequest describing a ready server and sessionCount virtual
     * sessions, numbered startCount+1 through startCount+sessionCount.
     */
    @SuppressWarnings("checkstyle:magicnumber")
    private static AgentMessage buildSessionsUpdateRequestMessage(
            final String requestId,
            final int startCount,
            final int sessionCount
    ) {
        final long port = 1222L;
        // Tags are name-value string pairs; the dcv: prefixed ones carry numeric strings such as
        // 100 and -1.
        final List<Tag> tags = Arrays.asList(
                new Tag("os", "windows"),
                new Tag("ram", "4g'b"),
                new Tag("dcv:max-virtual-sessions", "100"),
                new Tag("dcv:max-concurrent-sessions-per-user", "-1")
        ); //NOSONAR the tag name can be used as object literal
        final DcvServer dcvServer = new DcvServer();
        dcvServer.setServerState(DcvServer.ServerState.READY);
        // The server id depends on sessionCount; for example, sessionCount 2 gives serverId12, so
        // the two calls from main report different server ids.
        dcvServer.setId("serverId1" + sessionCount);
        dcvServer.setHostname("server hostname");
        dcvServer.setIp("1.1.1.123");
        dcvServer.setPort(port);
        dcvServer.setTags(tags);
        dcvServer.setWebUrlPath("/");
        dcvServer.setServerState(DcvServer.ServerState.READY);
        // Host hardware figures are passed as strings, which is the type these builders take.
        dcvServer.setDcvHost(
                new DcvHost()
                        .withSystem(new DcvSystem()
                                .withOsName("linux")
                                .withTotalMemory("123"))
                        .withCpu(new DcvCpu()
                                .withNumberOfCpus("10")
                                .withLoadOne("30.7")
                                .withVendor("amd")
                                .withArchitecture("arm")));

        // A negative sessionCount makes this ArrayList constructor throw IllegalArgumentException.
        // Zero gives an empty list and an update with no sessions.
        final List<DcvSession> dcvSessions = new ArrayList<>(sessionCount);
        for (int i = 1; i <= sessionCount; i++) {
            // Ids start after startCount; for example, startCount 0 and i 1 give ASessionId1.
            final int id = startCount + i;
            final DcvSession dcvSession = new DcvSession();
            dcvSession.setId("ASessionId" + id);
            dcvSession.setName("Session Name " + id);
            // Creation and last disconnection times are the current epoch milliseconds written as
            // decimal strings.
            dcvSession.setCreationTime("" + System.currentTimeMillis());
            dcvSession.setLastDisconnectionTime("" + System.currentTimeMillis());
            dcvSession.setNumOfConnections(2L);
            dcvSession.setName("a session name");
            dcvSession.setOwner("an owner");
            dcvSession.setType(DcvSession.Type.VIRTUAL);
            dcvSessions.add(dcvSession);
            // Setting reserved properties after add still affects the listed session, because the
            // list holds the same object. Every session names serverId1 here, whatever server id
            // was set above.
            dcvSession.setBrokerReservedProperties(
                    new DcvSessionBrokerReservedProperties()
                            .withDcvServerId(
                                    "serverId1")
            );
        }

        // The caller's request id is the only identifier on the update itself.
        final SessionsUpdateRequest sessionUpdate = new SessionsUpdateRequest();
        sessionUpdate.withRequestId(requestId);
        sessionUpdate.setDcvSessions(dcvSessions);
        sessionUpdate.setDcvServer(dcvServer);
        // Wrapped in an AgentMessage with only the sessions update set.
        return new AgentMessage().withSessionsUpdateRequest(sessionUpdate);
    }

}
