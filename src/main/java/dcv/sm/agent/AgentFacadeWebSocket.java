/*
 * Routes session requests to a DCV agent through the broker that owns it, and runs screenshot
 * requests as request/response exchanges between brokers. Create, delete and permission updates
 * are wrapped in a BrokerMessage and proxied with no reply awaited. For a screenshot, the request
 * id is first rewritten to carry this broker's id, a listener on a topic named by that id is
 * registered, and then the request is proxied. The agent's response is published back to the
 * broker id parsed from the same id, which completes the caller's future. Listened topics are
 * tracked in an insertion-ordered map guarded by a lock, and each entry leaves it on response or
 * when older than the broker-to-broker timeout.
 */
package dcv.sm.agent;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.SettableFuture;

import dcv.sm.BrokerConfiguration;
import dcv.sm.concurrent.LockBuilder;
import dcv.sm.js2p.BrokerMessage;
import dcv.sm.js2p.CreateSessionRequest;
import dcv.sm.js2p.DcvServer;
import dcv.sm.js2p.DeleteSessionRequest;
import dcv.sm.js2p.GetScreenshotRequest;
import dcv.sm.js2p.GetScreenshotResponse;
import dcv.sm.js2p.UpdateSessionPermissionsRequest;
import dcv.sm.messaging.BrokerAgentProxy;
import dcv.sm.messaging.Topic;
import dcv.sm.utils.TimeProvider;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.locks.Lock;
import java.util.function.Consumer;

import javax.inject.Inject;

import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class AgentFacadeWebSocket implements AgentFacade {

    /**
     * Joins broker id and request id into one async request id, for example "b1" + "$$" + "r7"
     * gives "b1$$r7", which also serves as the reply topic name.
     */
    private static final String BROKER_ID_SEPARATOR = "$$";

    /**
     * Non-static so the constructor can read the enclosing instance's mTimeProvider; the creation
     * time it stores is what stale cleanup compares against the cutoff.
     */
    @ToString
    @VisibleForTesting
    final class Node {
        private final long mMillisTime;

        private final String mTopic;

        private Node(String topic) {
            mMillisTime = mTimeProvider.currentTimeMillis();
            mTopic = topic;
        }

        @VisibleForTesting
        long getMillisTime() {
            return mMillisTime;
        }

        @VisibleForTesting
        String getTopic() {
            return mTopic;
        }
    }

    private final Lock mTopicsSubscribedLock;
    /**
     * Keyed by async request id and read or written only under mTopicsSubscribedLock. Insertion
     * order puts the oldest entries first, which cleanStaleTopics relies on; putting an existing
     * key keeps its old position but replaces its Node.
     */
    private final LinkedHashMap<String, Node> mSubscribedTopics = new LinkedHashMap<>();
    private final BrokerConfiguration mBrokerConfiguration;
    /**
     * Volatile so a provider swapped in by setTimeProvider is seen by threads that build Nodes or
     * run cleanup.
     */
    private volatile TimeProvider mTimeProvider = System::currentTimeMillis;
    private final Topic mTopic;
    private final BrokerAgentProxy mBrokerAgentProxy;

    @Inject
    public AgentFacadeWebSocket(
        final BrokerAgentProxy brokerAgentProxy,
        final Topic topic,
        final BrokerConfiguration brokerConfiguration,
        final LockBuilder lockBuilder) {
        Preconditions.checkArgument(brokerAgentProxy != null, "brokerAgentProxy is null.");
        Preconditions.checkArgument(topic != null, "topic is null.");
        Preconditions.checkArgument(brokerConfiguration != null, "brokerConfiguration is null.");
        // Checked here because cleanStaleTopics calls toMillis on this value on every screenshot
        // request.
        Preconditions.checkArgument(brokerConfiguration.getBroker2BrokerCommunicationTimeout() != null, "brokerConfiguration.getBroker2BrokerCommunicationTimeout() is null.");
        Preconditions.checkArgument(lockBuilder != null, "lockBuilder is null.");

        mBrokerAgentProxy = brokerAgentProxy;
        mTopic = topic;
        mBrokerConfiguration = brokerConfiguration;
        mTopicsSubscribedLock = lockBuilder.newReentrantLock();
    }

    @VisibleForTesting
    void setTimeProvider(TimeProvider timeProvider) {
        mTimeProvider = timeProvider;
    }

    /**
     * Returns the live map, not a copy, and takes no lock.
     */
    @VisibleForTesting
    LinkedHashMap<String, Node> getSubscribedTopics() {
        return mSubscribedTopics;
    }

    /**
     * Both ids must be non-blank because every proxied message is routed by broker id and then
     * agent id.
     */
    private void checkDcvServerPreconditions(DcvServer dcvServer) {
        Preconditions.checkArgument(dcvServer != null, "dcvServer is null");
        Preconditions.checkArgument(dcvServer.getBrokerReservedProperties() != null, "dcvServer.getBrokerReservedProperties() is null");
        Preconditions.checkArgument(StringUtils.isNotBlank(dcvServer.getBrokerReservedProperties().getBrokerId()), "dcvServer.getBrokerReservedProperties().getBrokerId() is blank");
        Preconditions.checkArgument(StringUtils.isNotBlank(dcvServer.getBrokerReservedProperties().getAgentId()), "dcvServer.getBrokerReservedProperties().getAgentId() is blank");
    }

    @Override
    public void createSession(DcvServer dcvServer, CreateSessionRequest message) {
        checkDcvServerPreconditions(dcvServer);
        Preconditions.checkArgument(message != null, "message is null");

        BrokerMessage brokerMessage = new BrokerMessage()
            .withCreateSessionRequest(message);

        // Sent to the broker that owns the agent; nothing waits for a reply to this request.
        mBrokerAgentProxy.proxyMessage(
            dcvServer.getBrokerReservedProperties().getBrokerId(),
            dcvServer.getBrokerReservedProperties().getAgentId(),
            brokerMessage);

        log.info("Proxied create session request to broker {} for agent {} and agentRequestId {}.",
            dcvServer.getBrokerReservedProperties().getBrokerId(),
            dcvServer.getBrokerReservedProperties().getAgentId(),
            message.getRequestId());
    }

    @Override
    public void deleteSession(DcvServer dcvServer, DeleteSessionRequest message) {
        checkDcvServerPreconditions(dcvServer);
        Preconditions.checkArgument(message != null, "message is null");

        BrokerMessage brokerMessage = new BrokerMessage()
            .withDeleteSessionRequest(message);

        mBrokerAgentProxy.proxyMessage(
            dcvServer.getBrokerReservedProperties().getBrokerId(),
            dcvServer.getBrokerReservedProperties().getAgentId(),
            brokerMessage);

        log.info("Proxied delete session request to broker {} for agent {} and agentRequestId {}.",
            dcvServer.getBrokerReservedProperties().getBrokerId(),
            dcvServer.getBrokerReservedProperties().getAgentId(),
            message.getRequestId());
    }

    @Override
    public void updateSessionPermissions(DcvServer dcvServer, UpdateSessionPermissionsRequest message) {
        checkDcvServerPreconditions(dcvServer);
        Preconditions.checkArgument(message != null, "message is null");

        BrokerMessage brokerMessage = new BrokerMessage()
            .withUpdateSessionPermissionsRequest(message);

        mBrokerAgentProxy.proxyMessage(
            dcvServer.getBrokerReservedProperties().getBrokerId(),
            dcvServer.getBrokerReservedProperties().getAgentId(),
            brokerMessage);

        log.info("Proxied update session permissions request to broker {} for agent {} and agentRequestId {}.",
            dcvServer.getBrokerReservedProperties().getBrokerId(),
            dcvServer.getBrokerReservedProperties().getAgentId(),
            message.getRequestId());
    }

    @Override
    public Future<GetScreenshotResponse> getScreenshot(DcvServer dcvServer, GetScreenshotRequest message) {
        checkDcvServerPreconditions(dcvServer);
        Preconditions.checkArgument(message != null, "message is null.");
        Preconditions.checkArgument(StringUtils.isNotBlank(message.getRequestId()), "message.getRequestId() is blank.");

        // The setter replaces the message's request id with the async form before the message is
        // wrapped, so the agent echoes the async id and the log below shows it. The listener is
        // registered before proxying so an early response is not missed.
        Future<GetScreenshotResponse> future = setupAgentResponseListener(message.getRequestId(), requestId -> message.setRequestId(requestId));

        BrokerMessage brokerMessage = new BrokerMessage()
            .withGetScreenshotRequest(message);

        log.info("Proxying get screenshot request to broker {} for agent {} and agentRequestId {}.",
            dcvServer.getBrokerReservedProperties().getBrokerId(),
            dcvServer.getBrokerReservedProperties().getAgentId(),
            message.getRequestId());

        mBrokerAgentProxy.proxyMessage(
            dcvServer.getBrokerReservedProperties().getBrokerId(),
            dcvServer.getBrokerReservedProperties().getAgentId(),
            brokerMessage
        );

        // Screenshot requests are the only point where stale topics are swept, so the map does not
        // shrink while no screenshots are requested.
        cleanStaleTopics();

        return future;
    }

    /**
     * Builds the async id from this broker's id, writes it back through requestIdSetter, records a
     * Node under the lock, then listens on that topic. Only a response completes the returned
     * future; stale cleanup stops the listener and drops the entry without touching the future.
     */
    private <T> Future<T> setupAgentResponseListener(String requestId, Consumer<String> requestIdSetter) {
        String asyncRequestId = buildAsyncRequestId(mBrokerConfiguration.getBrokerId(), requestId);
        requestIdSetter.accept(asyncRequestId);
        SettableFuture<T> future = SettableFuture.create();

        mTopicsSubscribedLock.lock();
        try {
            mSubscribedTopics.put(asyncRequestId, new Node(asyncRequestId));
        } finally {
            mTopicsSubscribedLock.unlock();
        }

        mTopic.<T>listen(asyncRequestId, response -> {
            log.info("Received screenshot response for {}.", asyncRequestId);
            future.set(response);
            // Runs after the future is set, so the waiting caller is released before the listener
            // and map entry are removed.
            unsubscribeTopic(asyncRequestId);
        });
        return future;
    }

    @Override
    public void sendGetScreenshotResponse(GetScreenshotResponse getScreenshotResponse) {
        Preconditions.checkArgument(getScreenshotResponse != null, "getScreenshotResponse is null.");
        Preconditions.checkArgument(StringUtils.isNotBlank(getScreenshotResponse.getRequestId()), "getScreenshotResponse.getRequestId() is blank.");

        sendAgentResponse(getScreenshotResponse.getRequestId(), getScreenshotResponse);
    }

    /**
     * Splits the id at the first "$$" and publishes on the topic named by the full id to the
     * broker it names. That broker is the one whose setupAgentResponseListener is listening. For
     * example "b1$$r7" goes to broker "b1" on topic "b1$$r7". If either part is missing or blank,
     * the response is logged and dropped.
     */
    private void sendAgentResponse(String asyncRequestId, Object response) {
        String brokerId = brokerIdFromAsyncRequestId(asyncRequestId);
        String requestId = requestIdFromAsyncRequestId(asyncRequestId);
        if (StringUtils.isNotBlank(brokerId) && StringUtils.isNotBlank(requestId)) {
            log.info("Sending agent response {} to broker {} on topic {}.",
                response.getClass().getSimpleName(),
                brokerId,
                asyncRequestId);
            log.debug("Sending agent response to broker {} on topic {}: {}.",
                brokerId,
                asyncRequestId,
                response);

            mTopic.publish(brokerId, asyncRequestId, response);
        } else {
            log.error("Request id {} malformed for response message {}.", asyncRequestId, response.getClass().getSimpleName());
            log.debug("request id {} malformed for response message {}.", asyncRequestId, response);
        }
    }

    /**
     * The listener is stopped outside the lock; only the map removal needs mTopicsSubscribedLock.
     */
    private void unsubscribeTopic(String topic) {
        mTopic.stopListen(topic);
        mTopicsSubscribedLock.lock();
        try {
            mSubscribedTopics.remove(topic);
        } finally {
            mTopicsSubscribedLock.unlock();
        }
        log.info("Topic {} unsubscribed.", topic);
    }

    private long broker2BrokerMillisTimeout() {
        return mBrokerConfiguration.getBroker2BrokerCommunicationTimeout().toMillis();
    }

    /**
     * Removes entries whose creation time is at or before now minus the timeout. With now 10000
     * and a timeout of 3000, the cutoff is 7000: Nodes at 6500 and 7000 are dropped, and a Node at
     * 7001 ends the scan. The scan stops at the first fresh Node, so it only fully works if
     * timestamps rise with insertion order.
     */
    private void cleanStaleTopics() {
        mTopicsSubscribedLock.lock();
        try {
            log.info("Cleaning stale topics.");
            long cutoff = mTimeProvider.currentTimeMillis() - broker2BrokerMillisTimeout();
            // Topics are kept in insertion order, so stop at the first one that is not stale yet.
            Iterator<Node> it = mSubscribedTopics.values().iterator();
            while (it.hasNext()) {
                Node node = it.next();
                if (node.getMillisTime() > cutoff) {
                    break;
                }
                log.warn("Found stale topic {}.", node);
                // Stops the messaging listener; the qualified name refers to the Topic field, not
                // Node's string field of the same name.
                AgentFacadeWebSocket.this.mTopic.stopListen(node.getTopic());
                it.remove();
            }
            log.debug("Stale topics cleaned.");
        } finally {
            mTopicsSubscribedLock.unlock();
        }
    }

    private String buildAsyncRequestId(String brokerId, String requestId) {
        return brokerId + BROKER_ID_SEPARATOR + requestId;
    }

    /**
     * idx > 0 requires the separator to exist and not start the string, so "$$r7" and "r7" both
     * yield null. Because the split is at the first "$$", "b1$$r$$7" gives broker "b1".
     */
    private String brokerIdFromAsyncRequestId(String asyncRequestId) {
        int idx = asyncRequestId.indexOf(BROKER_ID_SEPARATOR);
        if (idx > 0) {
            return asyncRequestId.substring(0, idx);
        } else {
            return null;
        }
    }

    /**
     * For "b1$$r7", idx is 2 and the substring starts at 4, giving "r7". Any later "$$" stays in
     * the request id, and "b1$$" gives an empty string, which sendAgentResponse rejects as blank.
     */
    private String requestIdFromAsyncRequestId(String asyncRequestId) {
        int idx = asyncRequestId.indexOf(BROKER_ID_SEPARATOR);
        if (idx > 0) {
            return asyncRequestId.substring(idx + BROKER_ID_SEPARATOR.length());
        } else {
            return null;
        }
    }
}
