package dcv.sm.messaging;

import java.util.function.Consumer;

/**
 * An interface that provides topic based messaging.
 */
public interface Topic {

    /**
     * Publish a message on the specified topic. This operation broadcasts the message to all the nodes that are
     * listening on the specified topic.
     *
     * @param topic The topic to post the message to.
     * @param message The message to send.
     */
    void publish(final String topic, final Object message);

    /**
     * Publish a message on the specified topic to the specified node.
     *
     * @param brokerId The id of the node to send the message to.
     * @param topic The topic to post the message to.
     * @param message The message to send.
     */
    void publish(final String brokerId, final String topic, final Object message);

    /**
     * Listen on the specified topic, calling the consumer once a message is posted the message passed as
     * parameter will be the payload of the message received.
     *
     * @param topic The topic to listen on.
     * @param consumer The consumer to callback asynchronously upon message receipt.
     * @param <T> The type of object received by the consumer.
     */
    <T> void listen(final String topic, final Consumer<T> consumer);

    /**
     * Stop listening on the specified topic. This will only stop the listener
     * local to this node, no other remote node will be affected.
     *
     * @param topic The topic to stop listening on.
     */
    void stopListen(final String topic);

}
