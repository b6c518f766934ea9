package dcv.sm.dao;

/**
 * Interface to SM HealthCheck table
 */
public interface HealthCheckDao  extends Dao<String> {

    /**
     * Add the health check parameter to the database
     *
     * @param name the health check parameter name
     * @param value the health check parameter value
     */
    void add(String name, String value);
}
