/*
 * Packs an optional JWT algorithm and an auth server URL into one string joined by a fixed
 * separator, and splits such a string back into a JWKSAlgUrl.
 */
package dcv.sm.oauth2;

import static com.google.common.base.Preconditions.checkArgument;

import dcv.sm.model.JWTAlgorithm;

import org.apache.commons.lang3.StringUtils;

public final class JWKSUtils {

    private static final String SEPARATOR = "_||_";

    private JWKSUtils() {
        //Not called
    }

    public static String buildAlgUrl(final JWTAlgorithm alg, final String authServerUrl) {
        checkArgument(StringUtils.isNotBlank(authServerUrl), "authServerUrl is blank.");

        // With RS256 and URL u the result is "RS256_||_u", and with no algorithm it is u
        // unchanged.
        if (alg != null)
            return alg.name().toUpperCase() + SEPARATOR + authServerUrl;

        return authServerUrl;
    }

    public static JWKSAlgUrl toAlgUrlObj(final String algUrl){
        checkArgument(StringUtils.isNotBlank(algUrl), "algUrl is blank.");

        final int idx = algUrl.indexOf(SEPARATOR);

        // idx > 0 needs a non-empty prefix, so a string that lacks the separator or starts with it
        // is kept whole as the URL. A prefix that names no JWTAlgorithm makes valueOf throw
        // IllegalArgumentException.
        if (idx > 0){
            final String algName = algUrl.substring(0, idx);

            final JWTAlgorithm alg = JWTAlgorithm.valueOf(algName.toUpperCase());

            final String url = algUrl.substring(idx + SEPARATOR.length());

            return new JWKSAlgUrl(alg, url);
        }

        return new JWKSAlgUrl(null, algUrl);
    }
}
