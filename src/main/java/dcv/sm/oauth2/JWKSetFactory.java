/*
 * Fetches and parses a JSON Web Key Set from a URL with the Nimbus library, and turns I/O and
 * parse failures into JwkUrlInvalidException. A malformed URL counts as an IOException here.
 */
package dcv.sm.oauth2;

import static com.google.common.base.Preconditions.checkArgument;

import com.nimbusds.jose.jwk.JWKSet;

import dcv.sm.exceptions.JwkUrlInvalidException;

import java.io.IOException;
import java.net.URL;
import java.text.ParseException;

import org.apache.commons.lang3.StringUtils;

public class JWKSetFactory {

    public JWKSet load(final String authServerUrl) {
        checkArgument(StringUtils.isNotBlank(authServerUrl), "authServerUrl is blank.");

        try {

            return JWKSet.load(new URL(authServerUrl));

        } catch (final IOException | ParseException e) {
            throw new JwkUrlInvalidException(e.getMessage());
        }
    }
}
