/*
 * Checks a JWT access token step by step and returns the message of the first step that fails. It
 * decodes without verifying, then requires a kid, a supported algorithm and an expiry claim. Next
 * it asks the caller's getter for the public key that matches kid and algorithm, and last it
 * verifies the signature and time claims with the auth0 library. An empty result means every step
 * passed.
 */
package dcv.sm.oauth2;

import static com.auth0.jwt.JWT.decode;
import static com.auth0.jwt.algorithms.Algorithm.ECDSA256;
import static com.auth0.jwt.algorithms.Algorithm.ECDSA384;
import static com.auth0.jwt.algorithms.Algorithm.RSA256;
import static com.auth0.jwt.algorithms.Algorithm.RSA384;
import static com.google.common.base.Preconditions.checkArgument;
import static dcv.sm.model.JWTAlgorithm.ES256;
import static dcv.sm.model.JWTAlgorithm.ES384;
import static dcv.sm.model.JWTAlgorithm.RS256;
import static dcv.sm.model.JWTAlgorithm.RS384;
import static dcv.sm.model.JWTAlgorithm.valueOf;
import static java.util.Optional.empty;
import static java.util.Optional.of;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.auth0.jwt.interfaces.JWTVerifier;

import dcv.sm.model.JWTAlgorithm;

import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.Optional;
import java.util.function.BiFunction;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * This class provides oauth 2.0 jwt access token validation logic.
 */
@Slf4j
public class JWTValidator {

    /**
     * Shared by the decode, unknown-key and verification failures, so the returned message does
     * not tell these cases apart.
     */
    private static final String INVALID_JWT_MSG = "The provided jwt is not valid";

    /**
     * Accept the provided jwt request only if the token is signed with a known key,
     * hasn't expired, and refers to a known key id.
     *
     * @param jwt The jwt to be validated
     * @param publicKeyGetter The public key getter
     * @return The error details if the validation fails, otherwise an empty optional.
     */
    public Optional<String> validate(
            final String jwt,
            final BiFunction<String, JWTAlgorithm, Optional<PublicKey>> publicKeyGetter) {

        checkArgument(StringUtils.isNotBlank(jwt), "jwt is blank.");
        checkArgument(publicKeyGetter != null, "publicKeyGetter is null.");

        final DecodedJWT decodedJWT;
        try {

            // decode only parses the header and payload, and checks neither signature nor expiry,
            // which is why the later steps exist.
            decodedJWT = decode(jwt);

        } catch (final Exception e) {
            log.info("An error occurred while decoding the jwt.");
            return of(INVALID_JWT_MSG);
        }

        final String kid = decodedJWT.getKeyId();
        if (StringUtils.isBlank(kid)) {
            log.info("kid is blank, request not authorized.");
            return of("No kid in jwt");
        }

        final JWTAlgorithm jwtAlgorithm = getAlgorithm(decodedJWT);
        if (jwtAlgorithm == null) {
            log.info("JWT algorithm {} is unknown.", decodedJWT.getAlgorithm());
            return of("Algorithm not supported");
        }

        // An exp claim is required here because the verifier built in isValid rejects expired
        // tokens but does not demand that exp be present.
        final Date expiresAt = decodedJWT.getExpiresAt();
        if (expiresAt == null) {
            log.info("expire date is not set, request not authorized.");
            return of("No expire date in jwt");
        }

        // The lookup uses both kid and algorithm, so isValid only ever gets a key returned for
        // this algorithm.
        final Optional<PublicKey> publicKey = publicKeyGetter.apply(
                kid,
                jwtAlgorithm);

        if (!publicKey.isPresent()) {
            log.info("kid {}:{} is unknown.", kid, jwtAlgorithm);
            return of(INVALID_JWT_MSG);
        }

        if (!isValid(decodedJWT, jwtAlgorithm, publicKey.get())) {
            log.info("The provided jwt is not valid {}.", decodedJWT);
            return of(INVALID_JWT_MSG);
        }

        // Reached only once every check has passed.
        log.info("Caller clientId is {}.", decodedJWT.getClaim("clientId").asString());
        return empty();
    }
    /**
     * Maps the header alg name to the enum. A missing alg makes valueOf throw NullPointerException
     * and an unknown name throws IllegalArgumentException, and both yield null.
     */
    private JWTAlgorithm getAlgorithm(final DecodedJWT decodedJWT) {
        try {
            return valueOf(decodedJWT.getAlgorithm());
        } catch (Exception e) {
            return null;
        }
    }

    private boolean isValid(
            final DecodedJWT decodedJWT,
            final JWTAlgorithm jwtAlgorithm,
            final PublicKey publicKey) {

        final Algorithm algorithm;
        // The key is cast to RSAPublicKey for the RS algorithms and to ECPublicKey for the ES
        // ones. A null private key gives a verify-only Algorithm. Any other enum constant fails
        // validation.
        if (jwtAlgorithm == RS256)
            algorithm = RSA256((RSAPublicKey) publicKey, null);
        else if (jwtAlgorithm == RS384)
            algorithm = RSA384((RSAPublicKey) publicKey, null);
        else if (jwtAlgorithm == ES256)
            algorithm = ECDSA256((ECPublicKey) publicKey, null);
        else if (jwtAlgorithm == ES384)
            algorithm = ECDSA384((ECPublicKey) publicKey, null);
        else
            return false;

        // verify checks the signature and the standard time claims such as exp, and
        // JWTVerificationException covers both kinds of failure.
        final JWTVerifier verifier = JWT.require(algorithm).build();

        try {
            verifier.verify(decodedJWT);
        } catch (JWTVerificationException e) {
            log.info("An error occurred: {}.", e.getMessage());
            return false;
        }

        return true;
    }

}
