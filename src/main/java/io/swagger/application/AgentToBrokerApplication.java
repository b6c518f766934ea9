/*
 * Builds the JAX-RS application for agent-facing endpoints. The constructor takes each resource,
 * filter, mapper and interceptor from the Guice injector and puts it in one set, and getSingletons
 * hands that set to the JAX-RS runtime. The throttling filter is added only when the broker
 * configuration enables authentication-token validation throttling. Every other component is added
 * unconditionally.
 */
package io.swagger.application;

import com.google.inject.Injector;

import dcv.sm.BrokerConfiguration;
import dcv.sm.filters.AgentThrottlingFilter;
import dcv.sm.filters.AllExceptionMapper;
import dcv.sm.filters.ApiRequestIdFilter;
import dcv.sm.filters.LogRequestFilter;
import dcv.sm.guiceconfiguration.GuiceInjectorFactory;
import dcv.sm.oauth2.BasicAgentOAuth2ClientHttpAuthenticationInterceptor;

import io.swagger.api.AgentOAuth2ClientRegistrationApi;
import io.swagger.api.AgentOAuth2TokenApi;
import io.swagger.api.DcvSessionTokenValidator;
import io.swagger.api.HealthApi;
import io.swagger.api.JacksonConfig;
import io.swagger.api.RootResponse;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class AgentToBrokerApplication extends Application {
    /**
     * Holds the registered instances. A HashSet keeps no insertion order, so the order of the add
     * calls below does not order the filters, and an instance added twice is kept once.
     */
    private Set<Object> objects = new HashSet<Object>();

    public AgentToBrokerApplication(){
       
        final Injector injector = GuiceInjectorFactory.getInjector();
        
        final BrokerConfiguration configuration =
            injector.getInstance(BrokerConfiguration.class);

        final RootResponse rootResponse = injector.getInstance(RootResponse.class);

        // The flag is read once, during construction, so whether throttling is registered is fixed
        // for the life of this application instance.
        if(configuration.isEnableValidateAuthenticationTokenThrottling()) {
            log.info("Adding ValidateAuthenticationTokenThrottling filter");
            objects.add(injector.getInstance(AgentThrottlingFilter.class));
        }
        objects.add(injector.getInstance(DcvSessionTokenValidator.class));
        objects.add(rootResponse);
        objects.add(injector.getInstance(ApiRequestIdFilter.class));
        objects.add(injector.getInstance(LogRequestFilter.class));
        objects.add(injector.getInstance(JacksonConfig.class));
        objects.add(injector.getInstance(AllExceptionMapper.class));
        objects.add(injector.getInstance(AgentOAuth2ClientRegistrationApi.class));
        objects.add(injector.getInstance(AgentOAuth2TokenApi.class));
        objects.add(injector.getInstance(BasicAgentOAuth2ClientHttpAuthenticationInterceptor.class));
        objects.add(injector.getInstance(HealthApi.class));
                
    }

    @Override
    public Set<Object> getSingletons() {
        return objects;
    }
}
