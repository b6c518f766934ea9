package dcv.sm.business;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;

import dcv.sm.exceptions.DescribeNextTokenInvalidException;
import dcv.sm.exceptions.NoKeyPairInUseFoundException;
import dcv.sm.model.BrokerKeyPair;
import dcv.sm.model.builders.JWTBuilder;
import dcv.sm.oauth2.JWTValidator;
import dcv.sm.oauth2.KeysManager;
import dcv.sm.utils.ConverterUtils;

import java.time.Duration;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * This describe (next) token manager is able to both encode nextTokenAttributes map to nextToken strings and viceversa.
 * It is also able to perform validation on nextToken.
 * The nextToken is a JWT token carrying the nextTokenAttributes claim, an encoded map representing the next token attributes.
 */
@Slf4j
public class DescribeNextTokenManager {
    private static final Duration TOKEN_DURATION = Duration.ofHours(24);

    private final KeysManager mKeysManager;

    private final JWTValidator mJwtValidator;

    private final JWTBuilder mJwtBuilder;

    @Inject
    public DescribeNextTokenManager(KeysManager keysManager,
                                    JWTValidator jwtValidator,
                                    JWTBuilder jwtBuilder) {
        Preconditions.checkArgument(keysManager != null, "keysManager is null.");
        Preconditions.checkArgument(jwtValidator != null, "jwtValidator is null.");
        Preconditions.checkArgument(jwtBuilder != null, "jwtBuilder is null.");
        mKeysManager = keysManager;
        mJwtValidator = jwtValidator;
        mJwtBuilder = jwtBuilder;
    }

    /**
     * Encode nextTokenAttributes map into a nextToken string format.
     *
     * @param nextTokenAttributes nextTokenAttributes must contain required attributes i.e. lastId.
     * @return encoded nextToken.
     */
    public String encode(Map<String, String> nextTokenAttributes) {
        Preconditions.checkArgument(nextTokenAttributes != null, "nextTokenAttributes is null.");
        Preconditions.checkArgument(isNextTokenAttributesValid(nextTokenAttributes), "nextTokenAttributes is invalid.");

        Optional<BrokerKeyPair> keyPairOpt = mKeysManager.getDescribeNextTokenKeyPairInUse();
        BrokerKeyPair keyPair = keyPairOpt.orElseThrow(NoKeyPairInUseFoundException::new);
        return buildToken(keyPair, nextTokenAttributes);
    }

    /**
     * Decode nextToken string into the nextTokenAttributes to be used to describe the next session page.
     *
     * @param nextToken nextToken to be decoded.
     * @return nextTokenAttributes dedicated map to be used to perform session describe.
     */
    public Map<String, String> decode(String nextToken) {
        Preconditions.checkArgument(StringUtils.isNotBlank(nextToken), "nextToken is blank.");

        Map<String, String> nextTokenAttributes = getNextTokenAttributesIfTokenIsValid(nextToken);
        if (nextTokenAttributes == null) throw new DescribeNextTokenInvalidException();
        return nextTokenAttributes;
    }

    /**
     * Return whether a nextToken string is valid or not.
     * To be considered valid input nextToken must pass JWT validation against the describe next token keys
     * and carry valid next token attributes.
     *
     * @param nextToken nextToken to verify validity.
     * @return true if nextToken is valid, false otherwise.
     */
    public boolean isNextTokenValid(String nextToken) {
        Preconditions.checkArgument(StringUtils.isNotBlank(nextToken), "nextToken is blank.");

        Map<String, String> map = getNextTokenAttributesIfTokenIsValid(nextToken);
        return map != null && isNextTokenAttributesValid(map);
    }

    /**
     * Validates the nextToken attributes map: it must contain a non blank lastId.
     * @param nextTokenAttributes nextTokenAttributes to get validated.
     * @return true if nextTokenAttributes is valid, false otherwise.
     */
    private boolean isNextTokenAttributesValid(Map<String, String> nextTokenAttributes) {
        return StringUtils.isNotBlank(nextTokenAttributes.get("lastId"));
    }

    /**
     * Retrieve the nextTokenAttribute map from an nextToken string if the nextToken string is valid.
     * Valid token is a token that passes JWT validation and embeds a decodable nextTokenAttributes claim.
     *
     * @param token nextToken to decode and validate.
     * @return nextTokenAttributes contained in the token if token is valid, null otherwise.
     */
    private Map<String, String> getNextTokenAttributesIfTokenIsValid(String token) {
        Optional<String> error = mJwtValidator.validate(token, (kid, jwtAlgorithm) -> mKeysManager.getDescribeNextTokenPublicKey(kid, jwtAlgorithm));
        if (error.isPresent()) {
            log.info("The provided describe token is invalid: {}.", error.get());
            return null;
        }
        String nextTokenAttributesClaim = this.getNextTokenAttributesClaim(token);
        if (nextTokenAttributesClaim == null) {
            log.info("Describe token is invalid: no next token attributes claim found.");
            return null;
        }
        try {
            return ConverterUtils.decodeMap(nextTokenAttributesClaim);
        } catch (Exception e) {
            log.info("Describe token is invalid: could not decode next attributes map: {}.", nextTokenAttributesClaim);
            return null;
        }
    }

    /**
     * Retrieve the nextTokenAttribute map claim from an nextToken string.
     *
     * @param token nextToken to decode.
     * @return claim for nextTokenAttribute map, null if missing or blank.
     */
    private String getNextTokenAttributesClaim(String token) {
        DecodedJWT decodedJWT = this.decodeJwt(token);
        Claim nextTokenAttributesClaim = decodedJWT.getClaim("nextTokenAttributes");
        if (nextTokenAttributesClaim.isNull() || StringUtils.isBlank(nextTokenAttributesClaim.asString())) return null;
        return nextTokenAttributesClaim.asString();
    }

    @VisibleForTesting
    DecodedJWT decodeJwt(String jwt) {
        return JWT.decode(jwt);
    }

    /**
     * Build JWT token string carrying the encoded nextTokenAttributes map as a claim.
     *
     * @param keyPair             key pair to use to sign jwt token.
     * @param nextTokenAttributes nextTokenAttributes to be encoded into the jwt token.
     * @return nextToken build with provided nextTokenAttributes signed with the provided key pair.
     */
    private String buildToken(final BrokerKeyPair keyPair,
                              final Map<String, String> nextTokenAttributes) {

        return mJwtBuilder.build(keyPair,
                ImmutableMap.of("nextTokenAttributes", ConverterUtils.encodeMap(nextTokenAttributes)),
                TOKEN_DURATION);
    }
}
