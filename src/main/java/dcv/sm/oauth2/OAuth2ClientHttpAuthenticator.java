/*
 * Authenticates an OAuth2 client from an HTTP Basic Authorization header and aborts the request
 * with a 400 "unauthorized_client" body whenever the header is missing, malformed, undecodable or
 * rejected. filter takes the first header value, strips the "Basic " prefix, Base64-decodes it as
 * UTF-8, splits it on ':' into client id and secret, and passes both to
 * OAuth2ClientManager.validate. On success it stores the client id as the "clientId" request
 * property for later processing.
 */
package dcv.sm.oauth2;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.StringTokenizer;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public class OAuth2ClientHttpAuthenticator {

    static private final String AUTHORIZATION_PROPERTY = "Authorization";
    static private final String AUTHENTICATION_SCHEME = "Basic ";

    /**
     * One prebuilt Response is shared by every abort, so each failure, whatever its cause, returns
     * the same status and body.
     */
    private final static Response BAD_REQUEST = Response.status(Response.Status.BAD_REQUEST).entity(ImmutableMap.of("error", "unauthorized_client")).build();

    private final OAuth2ClientManager mOAuth2ClientManager;

    public OAuth2ClientHttpAuthenticator(OAuth2ClientManager oAuth2ClientManager) {
        // The manager is required up front, so filter can call it without a null check.
        Preconditions.checkArgument(oAuth2ClientManager != null, "oAuth2ClientManager is null.");
        mOAuth2ClientManager = oAuth2ClientManager;
    }

    public void filter(ContainerRequestContext requestContext) {
        List<String> authorizationList = requestContext.getHeaders().get(AUTHORIZATION_PROPERTY);

        if (CollectionUtils.isEmpty(authorizationList)) {
            requestContext.abortWith(BAD_REQUEST);
            return;
        }

        // Only the first Authorization value is examined, and any further values are ignored.
        String authorizationHeader = authorizationList.get(0);

        // The prefix check is case-sensitive and needs the trailing space, so "basic xyz" or
        // "Basicxyz" is rejected.
        if (StringUtils.isBlank(authorizationHeader) || !authorizationHeader.startsWith(AUTHENTICATION_SCHEME)) {
            requestContext.abortWith(BAD_REQUEST);
            return;
        }

        authorizationHeader = authorizationHeader.replaceFirst(AUTHENTICATION_SCHEME, "").trim();
        String authorizationHeaderDecoded;
        try {
            // Malformed Base64 throws, and the catch turns that into the same 400 instead of an
            // error escaping the filter.
            authorizationHeaderDecoded = new String(org.jboss.resteasy.util.Base64.decode(authorizationHeader), Charsets.UTF_8);
        } catch (Exception e) {
            requestContext.abortWith(BAD_REQUEST);
            return;
        }

        // For example, decoding "Y2omKI43ZpFnQ3UtnX==" gives "client:secret", so username becomes
        // "client" and password becomes "secret".
        StringTokenizer tokenizer = new StringTokenizer(authorizationHeaderDecoded, ":");

        String username = tokenizer.hasMoreElements() ? tokenizer.nextToken() : null;
        String password = tokenizer.hasMoreElements() ? tokenizer.nextToken() : null;

        // A value with no ':' yields only a username with a null password, and both cases are
        // rejected here.
        if (StringUtils.isBlank(username) || StringUtils.isBlank(password)) {
            requestContext.abortWith(BAD_REQUEST);
            return;
        }

        if (!mOAuth2ClientManager.validate(username, password)) {
            // Only the client id is logged, never the password.
            log.info("ClientId {} is not authorized.", username);
            requestContext.abortWith(BAD_REQUEST);
            return;
        }

        // expose the authenticated client id to later request processing.
        requestContext.setProperty("clientId", username);
        log.debug("Request authorized.");
    }
}
