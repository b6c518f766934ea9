package dcv.sm.dao;

import java.util.Set;

/**
 * Interface to AuthServer Url table
 */
public interface AuthServerJwkUrlDao extends Dao<String> {
    /**
     * Add a new Authentication Server JWK Url
     * @param publicJwkUrl the Authentication Server JSON Web Key Url
     */
    void add(String publicJwkUrl);

    /**
     * Get all Authentication Server Url
     * @return a Set of all the Authentication Server Url
     */
    Set<String> getAll();
}
