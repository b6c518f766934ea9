/*
 * Builds the small JAX-RS application gateways use to resolve sessions. The constructor registers
 * the root response, exception mapper, request logging, JSON configuration, session-resolve and
 * health resources from the Guice injector. getSingletons exposes that set to the runtime.
 */
package io.swagger.application;

import com.google.inject.Injector;

import dcv.sm.BrokerConfiguration;
import dcv.sm.filters.AllExceptionMapper;
import dcv.sm.filters.GatewayThrottlingFilter;
import dcv.sm.filters.LogRequestFilter;
import dcv.sm.guiceconfiguration.GuiceInjectorFactory;

import io.swagger.api.HealthApi;
import io.swagger.api.JacksonConfig;
import io.swagger.api.ResolveSessionApi;
import io.swagger.api.RootResponse;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class GatewayToBrokerApplication extends Application {
    /**
     * The HashSet imposes no ordering on the components, and a repeated instance is stored only
     * once.
     */
    private Set<Object> objects = new HashSet<Object>();

    public GatewayToBrokerApplication() {
        final Injector injector = GuiceInjectorFactory.getInjector();

        final BrokerConfiguration configuration = injector.getInstance(BrokerConfiguration.class);

        final RootResponse rootResponse = injector.getInstance(RootResponse.class);

        objects.add(rootResponse);
        objects.add(injector.getInstance(AllExceptionMapper.class));
        objects.add(injector.getInstance(LogRequestFilter.class));
        objects.add(injector.getInstance(JacksonConfig.class));
        objects.add(injector.getInstance(ResolveSessionApi.class));
        objects.add(injector.getInstance(HealthApi.class));

        // Throttling is enabled by the rate value alone. A positive requests-per-second value such
        // as 5 adds GatewayThrottlingFilter, while 0 or a negative value leaves it out.
        if (configuration.getGatewayRequestsPerSecond() > 0) {
            log.info("Loading throttling filter.");
            objects.add(injector.getInstance(GatewayThrottlingFilter.class));
        }
    }

    @Override
    public Set<Object> getSingletons() {
        return objects;
    }
}
