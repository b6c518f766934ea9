package dcv.sm.metrics;

/**
 * This class is responsible for instantiating objects of the BrokerNodeStats class, without exposing their creation
 * logic to the client.
 * This is done using the factory method pattern.
 */
public class BrokerNodeStatsFactory
{
    /**
     * Instantiates a new instance of the Broker Node Stats object.
     * @return A new instance of the Broker Node Stats object.
     */
    public BrokerNodeStats newBrokerNodeStats()
    {
        return new BrokerNodeStats();
    }
}
