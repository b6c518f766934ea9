/*
 * Load-test client that connects over a WebSocket to an agent endpoint and keeps sending
 * session-update messages as JSON text. main reads optional positional arguments, connects an
 * EventSocket that only prints connection events, then loops forever: it sends sessionCount /
 * batchSize batch messages built by buildSessionsUpdateRequestMessage, sends one more message for
 * any remainder, and sleeps before starting again. The JVM runtime name is used as the server id
 * in every message.
 */
package dcv.sm.ws.test;

import dcv.sm.js2p.AgentMessage;
import dcv.sm.js2p.DcvServer;
import dcv.sm.js2p.DcvSession;
import dcv.sm.js2p.SessionsUpdateRequest;
import dcv.sm.js2p.Tag;
import dcv.sm.utils.JsonUtils;

import java.lang.management.ManagementFactory;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.client.WebSocketClient;

public final class AgentJarWebSocketClient {


    /**
     * Prints connect, text, close and error events to the console; it has no part in sending.
     */
    private static final class EventSocket extends WebSocketAdapter {
        @Override
        public void onWebSocketConnect(final Session sess) {
            super.onWebSocketConnect(sess);
            System.out.println("Socket Connected: " + sess);
        }

        @Override
        public void onWebSocketText(final String message) {
            super.onWebSocketText(message);
            System.out.println("Received TEXT message: " + message);
        }

        @Override
        public void onWebSocketBinary(final byte[] payload, final int offset, final int len) {
            // Binary messages are ignored.
        }

        @Override
        public void onWebSocketClose(final int statusCode, final String reason) {
            super.onWebSocketClose(statusCode, reason);
            System.out.println("Socket Closed: [" + statusCode + "] " + reason);
        }

        @Override
        public void onWebSocketError(final Throwable cause) {
            super.onWebSocketError(cause);
            cause.printStackTrace(System.err);
        }
    }


    private AgentJarWebSocketClient() {
    }

    /**
     * Positional arguments, each optional: port, delay between batches in milliseconds, session
     * count, batch size, delay between rounds in milliseconds, host, and drift count. A
     * non-numeric value makes Integer.parseInt throw before the try block, so main ends with a
     * NumberFormatException.
     */
    public static void main(final String[] args) {
        String port = "8081";
        int sleepBeforeUpdateMillis = 1000;
        int sessionCount = 5000;
        int batchSize = 10;
        int sleepBeforeRestart = 60_000;
        int sessionUpdateDrift = 2;
        String ip = "localhost";
        if (args.length > 0) {
            port = args[0];
        }
        if (args.length > 1) {
            sleepBeforeUpdateMillis = Integer.parseInt(args[1]);
        }
        if (args.length > 2) {
            sessionCount = Integer.parseInt(args[2]);
        }
        if (args.length > 3) {
            batchSize = Integer.parseInt(args[3]);
        }
        if (args.length > 4) {
            sleepBeforeRestart = Integer.parseInt(args[4]);
        }
        if (args.length > 5) {
            ip = args[5];
        }
        if (args.length > 6) {
            sessionUpdateDrift = Integer.parseInt(args[6]);
        }

        final URI uri = URI.create("ws://" + ip + ":" + port +"/agent/");
        final WebSocketClient client = new WebSocketClient();
        // The runtime name is the same for the whole run, so every round reports the same server
        // id.
        final String agentIdentifier = ManagementFactory.getRuntimeMXBean().getName();

        try {
            client.start();
            final EventSocket socket = new EventSocket();
            // fut.get() blocks until the handshake completes and rethrows any connection failure,
            // which lands in the outer catch.
            final Future<Session> fut = client.connect(socket, uri);
            // wait for Connect
            final Session session = fut.get();

            try {
                while (true) {
                    int startCount = 0;
                    boolean toDrift = true;
                    // Integer division gives whole batches only: 5003 sessions with a batch size
                    // of 10 makes 500 batches, leaving startCount at 5000.
                    for (int i = 0; i < sessionCount / batchSize; i++) {
                        // send AgentMessage Update Session
                        final AgentMessage agentMessage = buildSessionsUpdateRequestMessage(
                                agentIdentifier, "requestId1", startCount, batchSize, toDrift, sessionUpdateDrift);
                        // Only the first batch of each round carries drifted ids.
                        toDrift = false;

                        final String jsonMessage = JsonUtils.toJsonString(agentMessage);
                        session.getRemote().sendString(jsonMessage);
                        startCount += batchSize;
                        System.out.println("Sent message.");
                        Thread.sleep(sleepBeforeUpdateMillis);
                    }

                    // Sends what the whole batches left out: in the 5003 / 10 example this covers
                    // sessions 5001 to 5003. A batch size of zero throws ArithmeticException at
                    // the division above.
                    if (startCount < sessionCount) {
                        // send the remaining sessions
                        final AgentMessage agentMessage = buildSessionsUpdateRequestMessage(
                                agentIdentifier, "requestId2", startCount, sessionCount - startCount, false,
                                sessionUpdateDrift);
                        final String jsonMessage = JsonUtils.toJsonString(agentMessage);
                        session.getRemote().sendString(jsonMessage);
                        System.out.println("Sent TEXT message: " + jsonMessage);
                    }
                    // wait before sending all the updates again.
                    Thread.sleep(sleepBeforeRestart);
                }

            } finally {
                // The loop has no exit, so this cleanup runs only when an exception leaves the
                // loop.
                session.close();
                client.stop();
            }

        } catch (final Throwable t) {
            t.printStackTrace(System.err);
        }
    }

    /**
     * Builds one update holding sessionCount sessions numbered from startCount + 1, all tied to
     * the same READY server with fixed tags, hostname, ip and port.
     */
    private static AgentMessage buildSessionsUpdateRequestMessage(
            final String serverId,
            final String requestId,
            final int startCount,
            final int sessionCount,
            final boolean toDrift,
            final int sessionUpdateDrift
    ) {
        final long port = 1222L;
        final List<Tag> tags = Arrays.asList(
                new Tag("os", "windows"),
                new Tag("ram", "4gb")
        );
        final DcvServer dcvServer = new DcvServer();
        dcvServer.setServerState(DcvServer.ServerState.READY);
        dcvServer.setId(serverId);
        dcvServer.setHostname("server hostname");
        dcvServer.setIp("1.1.1.123");
        dcvServer.setPort(port);
        dcvServer.setTags(tags);

        final List<DcvSession> dcvSessions = new ArrayList<>(sessionCount);

        // When toDrift is set, the first sessionUpdateDrift sessions get the current time appended
        // to their id, so their ids differ on every round and do not match earlier updates.
        int sessionsToChange = sessionUpdateDrift;
        for (int i = 1; i <= sessionCount; i++) {
            // With startCount 10 and sessionCount 10, the ids run from 11 to 20.
            final int id = startCount + i;
            final DcvSession dcvSession = new DcvSession();
            if (toDrift && sessionsToChange > 0) {
                dcvSession.setId("session" + serverId + ":" + id + System.currentTimeMillis());
                sessionsToChange--;
            } else {
                dcvSession.setId("session" + serverId + ":" + id);
            }

            dcvSession.setName("Session Name " + id);
            // Creation and disconnection times are the current epoch milliseconds, written as
            // strings.
            dcvSession.setCreationTime("" + System.currentTimeMillis());
            dcvSession.setLastDisconnectionTime("" + System.currentTimeMillis());
            dcvSession.setOwner("an owner");
            dcvSession.setType(DcvSession.Type.VIRTUAL);
            dcvSessions.add(dcvSession);
        }

        final SessionsUpdateRequest sessionUpdate = new SessionsUpdateRequest();
        sessionUpdate.withRequestId(requestId);
        sessionUpdate.setDcvSessions(dcvSessions);
        sessionUpdate.setDcvServer(dcvServer);
        return new AgentMessage().withSessionsUpdateRequest(sessionUpdate);
    }

}
