/*
 * Immutable, serializable value kept in the key-pair caches; Lombok generates its getters and an
 * all-arguments constructor in field order.
 */
package dcv.sm.model;

import java.io.Serializable;
import java.security.KeyPair;

import lombok.Getter;
import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
public class BrokerKeyPair implements Serializable {

    private static final long serialVersionUID = 1L;

    @Getter
    private String cacheKey;

    @Getter
    private String kid;

    @Getter
    private KeyPair keyPair;

    @Getter
    private JWTAlgorithm jwtAlgorithm;

}
