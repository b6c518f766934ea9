/*
 * Immutable value pairing a private key with a JWT algorithm; @Value generates a constructor
 * taking both in field order, and @NonFinal keeps the class extendable.
 */
package dcv.sm.model;

import java.io.Serializable;
import java.security.PrivateKey;

import lombok.Getter;
import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
public class BrokerPrivateKey implements Serializable {

    private static final long serialVersionUID = 1L;

    @Getter
    private PrivateKey privateKey;

    @Getter
    private JWTAlgorithm jwtAlgorithm;

}
