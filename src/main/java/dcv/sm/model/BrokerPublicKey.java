/*
 * Immutable value pairing a public key with its kid and JWT algorithm; @Value generates a
 * constructor in field order: kid, publicKey, jwtAlgorithm.
 */
package dcv.sm.model;

import java.io.Serializable;
import java.security.PublicKey;

import lombok.Getter;
import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
public class BrokerPublicKey implements Serializable {

    private static final long serialVersionUID = 1L;

    @Getter
    private String kid;

    @Getter
    private PublicKey publicKey;

    @Getter
    private JWTAlgorithm jwtAlgorithm;

}
