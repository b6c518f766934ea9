/*
 * Assembles the JAX-RS application for client-facing APIs. The constructor fetches the session,
 * server, screenshot and root resources plus the request filters from the Guice injector, then
 * adds optional components chosen by BrokerConfiguration. getSingletons returns the collected set
 * to the runtime. Every configuration flag is read once here, so the registered set stays fixed
 * for the life of this instance.
 */
package io.swagger.application;

import com.google.inject.Injector;

import dcv.sm.BrokerConfiguration;
import dcv.sm.filters.AllExceptionMapper;
import dcv.sm.filters.ApiMetricsLoggerFilter;
import dcv.sm.filters.ApiRequestIdFilter;
import dcv.sm.filters.ClientThrottlingFilter;
import dcv.sm.filters.LogRequestFilter;
import dcv.sm.filters.MaxRequestSizeFilter;
import dcv.sm.guiceconfiguration.GuiceInjectorFactory;
import dcv.sm.oauth2.BasicOAuth2ClientHttpAuthenticationInterceptor;
import dcv.sm.oauth2.OAuthTokenApiAuthorizationInterceptor;

import io.swagger.api.CloseServersApi;
import io.swagger.api.CreateSessionsApi;
import io.swagger.api.DeleteSessionsApi;
import io.swagger.api.DescribeServersApi;
import io.swagger.api.DescribeSessionsApi;
import io.swagger.api.GetDcvSessionManagerApi;
import io.swagger.api.GetSessionScreenshotsApi;
import io.swagger.api.HealthApi;
import io.swagger.api.JacksonConfig;
import io.swagger.api.OAuth2TokenApi;
import io.swagger.api.OpenServersApi;
import io.swagger.api.RootResponse;
import io.swagger.api.SessionConnectionDataApi;
import io.swagger.api.SessionPermissionsApi;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ClientToBrokerApplication extends Application {
    private Set<Object> objects = new HashSet<Object>();

    public ClientToBrokerApplication(){

        // Every component, including the configuration consulted below, comes from this one
        // injector, so its bindings decide which concrete instances get registered.
        final Injector injector = GuiceInjectorFactory.getInjector();

        final BrokerConfiguration configuration = injector.getInstance(BrokerConfiguration.class);

        final DescribeSessionsApi describeSessionsApi =
            injector.getInstance(DescribeSessionsApi.class);

        final CreateSessionsApi createSessionsApi =
            injector.getInstance(CreateSessionsApi.class);

        final DeleteSessionsApi deleteSessionsApi =
                injector.getInstance(DeleteSessionsApi.class);

        final SessionConnectionDataApi connectSessionApi
            = injector.getInstance(SessionConnectionDataApi.class);
        final SessionPermissionsApi sessionPermissionsApi =
                injector.getInstance(SessionPermissionsApi.class);

        final DescribeServersApi describeServersApi =
                injector.getInstance(DescribeServersApi.class);

        final GetSessionScreenshotsApi getSessionScreenshotsApi =
                injector.getInstance(GetSessionScreenshotsApi.class);

        final OpenServersApi openServersApi =
                injector.getInstance(OpenServersApi.class);

        final CloseServersApi closeServersApi = 
                injector.getInstance(CloseServersApi.class);

        final RootResponse rootResponse = injector.getInstance(RootResponse.class);

        objects.add(describeSessionsApi);
        objects.add(createSessionsApi);
        objects.add(deleteSessionsApi);
        objects.add(connectSessionApi);
        objects.add(sessionPermissionsApi);
        objects.add(describeServersApi);
        objects.add(getSessionScreenshotsApi);
        objects.add(openServersApi);
        objects.add(closeServersApi);
        objects.add(rootResponse);
        objects.add(injector.getInstance(ApiRequestIdFilter.class));
        objects.add(injector.getInstance(LogRequestFilter.class));
                
        objects.add( injector.getInstance( ApiMetricsLoggerFilter.class ) );
        // When the built-in OAuth2 authorization server is enabled, the token endpoint is
        // registered together with the interceptor that authenticates clients calling it, so the
        // two are always added or left out as a pair.
        if (configuration.isEnableOath2ApiAuthServer()){
            log.info("Starting up authorization server.");
            objects.add(injector.getInstance(OAuth2TokenApi.class));
            objects.add(injector.getInstance(BasicOAuth2ClientHttpAuthenticationInterceptor.class));
        }    
        // Authorization checking on API calls is a separate switch from the token server above, so
        // either one can be enabled without the other.
        if (configuration.isEnableAuthorization()){
            log.info("Adding oauth2 authorization interceptor.");
            objects.add( injector.getInstance( OAuthTokenApiAuthorizationInterceptor.class ) );
        }

        objects.add(injector.getInstance(JacksonConfig.class));
        objects.add(injector.getInstance(AllExceptionMapper.class));
        objects.add(injector.getInstance(MaxRequestSizeFilter.class));
        objects.add(injector.getInstance(HealthApi.class));

        // The OpenAPI YAML resource is served only when this flag is set.
        if(configuration.isEnableApiYaml()){
            log.info("Loading open api yaml.");
            objects.add(injector.getInstance(GetDcvSessionManagerApi.class));
        }

        // A limit of zero or below registers no throttling filter. For example, a configured value
        // of 10 adds ClientThrottlingFilter, while 0 leaves requests unthrottled by it.
        if(configuration.getMaxApiRequestsPerSecond().intValue() > 0){
            log.info("Loading throttling filter.");
            objects.add(injector.getInstance(ClientThrottlingFilter.class));
        }
    }

    @Override
    public Set<Object> getSingletons() {
        // Returns the live set built in the constructor, not a copy, so a caller that modifies it
        // changes what this application reports.
        return objects;
    }
}
