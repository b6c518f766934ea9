/*
 * Immutable pair of an optional JWT algorithm and a JWKS URL, built by JWKSUtils.toAlgUrlObj,
 * where a null algorithm is exposed as an empty Optional.
 */
package dcv.sm.oauth2;

import static java.util.Optional.ofNullable;
import static lombok.AccessLevel.PRIVATE;

import dcv.sm.model.JWTAlgorithm;

import java.util.Optional;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

@Getter
@RequiredArgsConstructor
@FieldDefaults(makeFinal = true, level = PRIVATE)
public class JWKSAlgUrl {

    private final JWTAlgorithm alg;

    private final String jwksUrl;

    /**
     * Replaces the Lombok getter for alg, so callers get an empty Optional instead of null.
     */
    public Optional<JWTAlgorithm> getAlg(){
        return ofNullable(alg);
    }
}
