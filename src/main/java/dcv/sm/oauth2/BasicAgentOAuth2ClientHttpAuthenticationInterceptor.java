/*
 * Acts as a JAX-RS request and response filter, bound through the
 * BasicAgentOAuth2ClientHttpAuthentication annotation. It passes incoming requests to an injected
 * OAuth2 client authenticator and adds headers to outgoing responses that forbid caching.
 */
package dcv.sm.oauth2;

import static com.google.common.base.Preconditions.checkArgument;

import javax.inject.Inject;
import javax.inject.Named;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.HttpHeaders;

import lombok.extern.slf4j.Slf4j;

@BasicAgentOAuth2ClientHttpAuthentication
@Slf4j
public class BasicAgentOAuth2ClientHttpAuthenticationInterceptor implements ContainerRequestFilter, ContainerResponseFilter {
    private final OAuth2ClientHttpAuthenticator mOAuth2ClientHttpAuthenticator;

    @Inject
    public BasicAgentOAuth2ClientHttpAuthenticationInterceptor(@Named("AgentOAuth2ClientAuthenticator") final OAuth2ClientHttpAuthenticator oAuth2ClientHttpAuthenticator) {
        // A null authenticator fails fast with IllegalArgumentException at construction, so the
        // request filter never has to check it.
        checkArgument(oAuth2ClientHttpAuthenticator != null, "oAuth2ClientHttpAuthenticator is null.");
        mOAuth2ClientHttpAuthenticator = oAuth2ClientHttpAuthenticator;
    }

    @Override
    public void filter(final ContainerRequestContext requestContext) {
        mOAuth2ClientHttpAuthenticator.filter(requestContext);
    }

    @Override
    public void filter(final ContainerRequestContext requestContext,
                       final ContainerResponseContext responseContext) {
        responseContext.getHeaders()
                       .putSingle(HttpHeaders.CACHE_CONTROL,
                                  "no-store");
        responseContext.getHeaders()
                       .putSingle("Pragma",
                                  "no-cache");
    }
}
