/*
 * Implements the Topic interface with Apache Ignite cluster messaging. The untargeted publish
 * sends through ignite.message(), which covers the whole cluster. The targeted publish reads
 * brokerId as an Ignite node UUID and sends only to that node. listen registers a local listener
 * and records its predicate per topic, and stopListen needs that same instance to unregister. Both
 * are synchronized, so the check for an existing listener and the registration happen as one step.
 */
package dcv.sm.messaging;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.ignite.Ignite;
import org.apache.ignite.lang.IgniteBiPredicate;

/**
 * An Apache Ignite based implementation of the Topic communication mechanism.
 */
@Slf4j
public class IgniteTopic implements Topic {

    /**
     * Holds at most one predicate per topic; it is the handle that stopListen passes back to
     * Ignite.
     */
    private final Map<String, IgniteBiPredicate<UUID, ?>> mTopicPredicates = new ConcurrentHashMap<>();
    private final Ignite mIgnite;

    @Inject
    public IgniteTopic(Ignite ignite) {
        Preconditions.checkArgument(ignite != null, "ignite is null.");
        this.mIgnite = ignite;
    }

    @Override
    public void publish(String topic, Object message) {
        Preconditions.checkArgument(StringUtils.isNotBlank(topic), "topic is blank.");
        Preconditions.checkArgument(message != null, "message is null.");
        log.info("Sending message {} on topic {}.", message, topic);
        mIgnite.message().send(topic, message);
        log.debug("Sent message {} on topic {}.", message, topic);
    }

    @Override
    public void publish(String brokerId, String topic, Object message) {
        Preconditions.checkArgument(StringUtils.isNotBlank(brokerId), "brokerId is blank.");
        Preconditions.checkArgument(StringUtils.isNotBlank(topic), "topic is blank.");
        Preconditions.checkArgument(message != null, "message is null.");
        log.debug("Sending message {} on topic {} to brokerId {}.", message, topic, brokerId);
        // UUID.fromString throws IllegalArgumentException when brokerId is not in UUID form (for
        // example "b1"), so broker ids used here must be node UUIDs.
        mIgnite.message(mIgnite.cluster().forNodeId(UUID.fromString(brokerId))).send(topic, message);
        log.debug("Sent message {} on topic {} to brokerId {}.", message, topic, brokerId);
    }

    @Override
    public synchronized <T> void listen(String topic, Consumer<T> consumer) {
        Preconditions.checkArgument(StringUtils.isNotBlank(topic), "topic is blank.");
        Preconditions.checkArgument(consumer != null, "consumer is null.");
        // A duplicate listen throws IllegalStateException instead of adding a second consumer.
        Preconditions.checkState(!mTopicPredicates.containsKey(topic), "Listener already exists on topic " + topic);

        // The consumer's exceptions are logged and swallowed, so one bad message does not reach
        // Ignite's listener thread.
        IgniteBiPredicate<UUID, T> p = (IgniteBiPredicate<UUID, T> & Serializable) (uuid, message) -> {
            try {
                consumer.accept(message);
            } catch (Exception e) {
                log.error("An error occurred while processing message " + message, e);
            }
            // Returning true keeps the listener subscribed; in Ignite, a listener that returns
            // false is removed.
            return true;
        };
        // The predicate is registered before it is recorded, so a failing localListen leaves the
        // map unchanged and a later listen can retry.
        mIgnite.message().localListen(topic, p);
        mTopicPredicates.put(topic, p);
        log.info("Listening on topic {} with consumer {}.", topic, consumer);
    }

    @Override
    public synchronized void stopListen(String topic) {
        Preconditions.checkArgument(StringUtils.isNotBlank(topic), "topic is blank.");
        IgniteBiPredicate<UUID, ?> p = mTopicPredicates.get(topic);
        if (p != null) {
            mIgnite.message().stopLocalListen(topic, p);
            mTopicPredicates.remove(topic);
            log.info("Stopped listening on topic {} for predicate {}.", topic, p);
        } else {
            // Stopping a topic that has no listener is a logged no-op, not an error.
            log.info("Cannot stop listening, no predicate listening on topic {}.", topic);
        }
    }
}
