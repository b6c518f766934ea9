/*
 * Wires the broker's object graph for Guice. Interface types such as the API services, placement
 * strategy, agent proxy, facade and topic are bound by provider methods that just return an
 * injected implementation. Other providers build objects by hand from BrokerConfiguration, which
 * is a singleton read from the Ignite instance, so every consumer sees the same configuration.
 * Portal and agent OAuth2 objects are kept apart only by their @Named qualifiers. AWS clients take
 * their region from configuration or from EC2 instance metadata, and the three throttling filters
 * each get their own rate from BrokerConfiguration.
 */
package dcv.sm.guiceconfiguration;

import com.google.common.base.Charsets;
import com.google.common.cache.CacheBuilder;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import dcv.sm.BrokerConfiguration;
import dcv.sm.agent.AgentFacade;
import dcv.sm.agent.AgentFacadeWebSocket;
import dcv.sm.agent.AgentManager;
import dcv.sm.agent.AgentMessageBroker;
import dcv.sm.api.CloseServersApiServiceImpl;
import dcv.sm.api.CreateSessionsApiServiceImpl;
import dcv.sm.api.DeleteSessionsApiServiceImpl;
import dcv.sm.api.DescribeServersApiServiceImpl;
import dcv.sm.api.DescribeSessionsApiServiceImpl;
import dcv.sm.api.GetSessionScreenshotsApiServiceImpl;
import dcv.sm.api.OpenServersApiServiceImpl;
import dcv.sm.api.SessionConnectionDataApiServiceImpl;
import dcv.sm.api.SessionPermissionsApiServiceImpl;
import dcv.sm.business.ServerDnsMappingManager;
import dcv.sm.business.SessionScreenshotCacheManager;
import dcv.sm.concurrent.FutureUtils;
import dcv.sm.dao.DcvServerDao;
import dcv.sm.dao.DcvSessionDao;
import dcv.sm.dao.DcvSessionScreenshotDao;
import dcv.sm.dao.OAuth2ClientDao;
import dcv.sm.dao.ServerDnsMappingDao;
import dcv.sm.filters.APINameGetter;
import dcv.sm.filters.AgentThrottlingFilter;
import dcv.sm.filters.ClientThrottlingFilter;
import dcv.sm.filters.GatewayThrottlingFilter;
import dcv.sm.messaging.BrokerAgentProxy;
import dcv.sm.messaging.BrokerAgentProxyTopicImplementation;
import dcv.sm.messaging.IgniteTopic;
import dcv.sm.messaging.Topic;
import dcv.sm.metrics.BrokerApiStats;
import dcv.sm.metrics.CertificateStats;
import dcv.sm.metrics.CloudWatchMetricsLogger;
import dcv.sm.oauth2.OAuth2ClientHttpAuthenticator;
import dcv.sm.oauth2.OAuth2ClientManager;
import dcv.sm.placer.PlacementStrategy;
import dcv.sm.placer.RandomPlacementStrategy;
import dcv.sm.sweeper.SweeperScheduler;
import dcv.sm.utils.CacheBuilderFactory;
import dcv.sm.utils.RateLimiterFactory;
import dcv.sm.utils.TimeProvider;
import dcv.sm.ws.SessionManagerWebSocketCreator;
import dcv.sm.ws.WebSocketObserver;

import io.swagger.api.CloseServersApiService;
import io.swagger.api.CreateSessionsApiService;
import io.swagger.api.DeleteSessionsApiService;
import io.swagger.api.DescribeServersApiService;
import io.swagger.api.DescribeSessionsApiService;
import io.swagger.api.GetDcvSessionManagerApi;
import io.swagger.api.GetSessionScreenshotsApiService;
import io.swagger.api.OpenServersApiService;
import io.swagger.api.SessionConnectionDataApiService;
import io.swagger.api.SessionPermissionsApiService;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Named;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.ignite.Ignite;
import org.eclipse.jetty.websocket.servlet.WebSocketCreator;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.regions.internal.util.EC2MetadataUtils;
import software.amazon.awssdk.services.cloudwatch.CloudWatchClient;
import software.amazon.awssdk.services.s3.S3Client;

/**
 * Guice module for broker.
 */
@Slf4j
public class SessionManagerBrokerModule extends AbstractModule
{

    @Provides
    @Singleton
    public AgentManager getAgentManager( final DcvServerDao dcvServerDao,
                                         final BrokerConfiguration conf,
                                         final DcvSessionDao dcvSessionDao )
    {
        return new AgentManager( dcvServerDao, conf, dcvSessionDao );
    }

    /**
     * Guice builds AgentMessageBroker through its own injectable constructor and hands it back as
     * the WebSocketObserver. No scope is set here, so whether callers share an instance depends
     * only on how AgentMessageBroker itself is scoped.
     */
    @Provides
    public WebSocketObserver getWebSocketObserver( final AgentMessageBroker impl )
    {
        return impl;
    }

    /**
     * Same pattern: SessionManagerWebSocketCreator is exposed under the Jetty WebSocketCreator
     * interface.
     */
    @Provides
    public WebSocketCreator getWebSocketCreator( final SessionManagerWebSocketCreator impl )
    {
        return impl;
    }

    /**
     * This and the following service providers each bind one generated Swagger service interface
     * to its implementation. Changing an implementation means changing only the parameter type.
     */
    @Provides
    public CreateSessionsApiService getCreateSessionsApiService( final CreateSessionsApiServiceImpl impl )
    {
        return impl;
    }

    @Provides
    public DeleteSessionsApiService getDeleteSessionsApiService( final DeleteSessionsApiServiceImpl impl )
    {
        return impl;
    }

    @Provides
    public DescribeSessionsApiService getDescribeSessionsApiService( final DescribeSessionsApiServiceImpl impl )
    {
        return impl;
    }

    @Provides
    public DescribeServersApiService getDescribeServersApiService( final DescribeServersApiServiceImpl impl )
    {
        return impl;
    }

    @Provides
    public SessionConnectionDataApiService getConnectSessionApiService( final SessionConnectionDataApiServiceImpl impl )
    {
        return impl;
    }

    @Provides
    public SessionPermissionsApiService getSessionPermissionsApiService( final SessionPermissionsApiServiceImpl impl )
    {
        return impl;
    }

    @Provides
    public GetSessionScreenshotsApiService getGetSessionScreenshotsApiService( final GetSessionScreenshotsApiServiceImpl impl )
    {
        return impl;
    }

    @Provides
    public OpenServersApiService getOpenServersApiService( final OpenServersApiServiceImpl impl )
    {
        return impl;
    }

    @Provides
    public CloseServersApiService getCloseServersApiService( final CloseServersApiServiceImpl impl )
    {
        return impl;
    }

    /**
     * Every PlacementStrategy injection gets the random strategy; this is the only binding for the
     * interface in this module.
     */
    @Provides
    public PlacementStrategy getPlacementStrategy( final RandomPlacementStrategy impl )
    {
        return impl;
    }

    /**
     * Built once per injector from the Ignite instance and the package of BrokerConfiguration.
     * Many providers below read their settings from it, so those settings are fixed when they are
     * first provided.
     */
    @Provides
    @Singleton
    public BrokerConfiguration getBrokerConfiguration( final Ignite ignite )
    {
        return new BrokerConfiguration( ignite, BrokerConfiguration.class.getPackage() );
    }

    @Provides
    public BrokerAgentProxy getBrokerAgentProxy( final BrokerAgentProxyTopicImplementation impl )
    {
        return impl;
    }

    @Provides
    public AgentFacade getAgentFacade( final AgentFacadeWebSocket impl )
    {
        return impl;
    }

    @Provides
    public Topic getTopic( final IgniteTopic impl )
    {
        return impl;
    }

    /**
     * A singleton, so the scheduler is created only once, however many classes inject it.
     */
    @Provides
    @Singleton
    public SweeperScheduler getSweeperScheduler( final BrokerConfiguration brokerConfiguration )
    {
        return new SweeperScheduler( brokerConfiguration );
    }

    /**
     * The portal and agent managers differ only in clients path, DAO qualifier and update topic
     * name. The temp folder and the Topic are the same for both. No scope is set, so each
     * injection builds a new manager.
     */
    @Provides
    @Named("PortalOAuth2ClientManager")
    public OAuth2ClientManager getPortalOAuth2ClientManager( final BrokerConfiguration brokerConfiguration,
                                                             final @Named("PortalOAuth2ClientDao") OAuth2ClientDao oAuth2ClientDao,
                                                             final Topic topic )
    {
        return new OAuth2ClientManager( brokerConfiguration.getPortalOAuth2ClientsPath(),
                                        brokerConfiguration.getTempFolderPath(),
                                        oAuth2ClientDao,
                                        topic,
                                        "PortalOAuth2ClientUpdateTopic" );
    }

    @Provides
    @Named("AgentOAuth2ClientManager")
    public OAuth2ClientManager getAgentOAuth2ClientManager( final BrokerConfiguration brokerConfiguration,
                                                            final @Named("AgentOAuth2ClientDao") OAuth2ClientDao oAuth2ClientDao,
                                                            final Topic topic )
    {
        return new OAuth2ClientManager( brokerConfiguration.getAgentOAuth2ClientsPath(),
                                        brokerConfiguration.getTempFolderPath(),
                                        oAuth2ClientDao,
                                        topic,
                                        "AgentOAuth2ClientUpdateTopic" );
    }

    /**
     * The qualifier on the parameter must match the one on the provider. Otherwise portal requests
     * would be checked against the agent client set, or the reverse.
     */
    @Provides
    @Named("PortalOAuth2ClientAuthenticator")
    public OAuth2ClientHttpAuthenticator getPortalOAuth2ClientHttpAuthenticator( final @Named("PortalOAuth2ClientManager") OAuth2ClientManager oAuth2ClientManager )
    {
        return new OAuth2ClientHttpAuthenticator( oAuth2ClientManager );
    }

    /**
     * Agent counterpart of the portal authenticator above, wired to the manager named
     * AgentOAuth2ClientManager.
     */
    @Provides
    @Named("AgentOAuth2ClientAuthenticator")
    public OAuth2ClientHttpAuthenticator getAgentOAuth2ClientHttpAuthenticator( final @Named("AgentOAuth2ClientManager") OAuth2ClientManager oAuth2ClientManager )
    {
        return new OAuth2ClientHttpAuthenticator( oAuth2ClientManager );
    }

    @Provides
    public CloudWatchMetricsLogger getCloudWatchMetricsLogger( final BrokerConfiguration brokerConfiguration )
    {
        if ( !brokerConfiguration.isEnableCloudWatchMetrics() )
        {
            return null;
        }

        final Region region;
        // A non-blank configured region wins. A blank or empty value falls back to the region of
        // the EC2 instance the broker runs on, read through instance metadata.
        if ( StringUtils.isNotBlank( brokerConfiguration.getCloudWatchRegion() ) )
        {
            region = Region.of( brokerConfiguration.getCloudWatchRegion() );
        }
        else
        {
            region = Region.of( EC2MetadataUtils.getEC2InstanceRegion() );
        }
        log.info( "Building CloudWatch client in {}.", region );
        // Unscoped, so every injection builds a new CloudWatch client and a new logger.
        final CloudWatchClient cloudWatchClient = CloudWatchClient.builder().region( region ).build();
        return new CloudWatchMetricsLogger( cloudWatchClient, brokerConfiguration );
    }

    /**
     * Unlike CloudWatch, S3 always uses the instance metadata region and ignores any configured
     * region. A new client is built on each injection.
     */
    @Provides
    public S3Client getS3Client()
    {
        final Region region = Region.of( EC2MetadataUtils.getEC2InstanceRegion() );
        return S3Client.builder().region( region ).build();
    }

    /**
     * A singleton, so the API statistics gathered by all injectors' consumers build up in one
     * object.
     */
    @Provides
    @Singleton
    public BrokerApiStats getBrokerApiStats()
    {
        return new BrokerApiStats();
    }

    /**
     * Rate comes from the validate-authentication-token setting. Unlike the client filter, no
     * forwarded-header flag is passed here.
     */
    @Provides
    public AgentThrottlingFilter getAgentThrottlingFilter( final RateLimiterFactory rateLimiterFactory,
                                                           final BrokerConfiguration brokerConfiguration,
                                                           final CacheBuilderFactory cacheBuilderFactory,
                                                           final APINameGetter apiNameGetter )
    {
        return new AgentThrottlingFilter( rateLimiterFactory,
                                          brokerConfiguration.getValidateAuthenticationTokenRequestsPerSecond(),
                                          cacheBuilderFactory,
                                          apiNameGetter );
    }

    /**
     * Client API requests use the max API requests per second setting. Only this filter receives
     * the EnableThrottlingForwardedHeader setting, so only client addresses can be taken from
     * X-Forwarded-For.
     */
    @Provides
    public ClientThrottlingFilter getClientThrottlingFilter( final RateLimiterFactory rateLimiterFactory,
                                                             final BrokerConfiguration brokerConfiguration,
                                                             final CacheBuilderFactory cacheBuilderFactory,
                                                             final APINameGetter apiNameGetter )
    {
        return new ClientThrottlingFilter( rateLimiterFactory,
                                           brokerConfiguration.getMaxApiRequestsPerSecond(),
                                           cacheBuilderFactory,
                                           apiNameGetter,
                                           brokerConfiguration.isEnableThrottlingForwardedHeader() );
    }

    /**
     * Gateway traffic is limited by its own rate setting, separate from the client and agent
     * rates.
     */
    @Provides
    public GatewayThrottlingFilter getGatewayThrottlingFilter( final RateLimiterFactory rateLimiterFactory,
                                                               final BrokerConfiguration brokerConfiguration,
                                                               final CacheBuilderFactory cacheBuilderFactory,
                                                               final APINameGetter apiNameGetter )
    {
        return new GatewayThrottlingFilter( rateLimiterFactory,
                                            brokerConfiguration.getGatewayRequestsPerSecond(),
                                            cacheBuilderFactory,
                                            apiNameGetter );
    }

    /**
     * Reads the API description from the classpath on each provision and decodes it as UTF-8.
     * Try-with-resources closes the stream once it has been read. An IOException makes
     * provisioning fail.
     */
    @Provides
    public GetDcvSessionManagerApi getGetDcvSessionManagerApi() throws IOException
    {
        try ( final InputStream configFileIs = this.getClass().getResourceAsStream( "/dcv-session-manager-api.yaml" ) )
        {
            final String yaml = IOUtils.toString( configFileIs, Charsets.UTF_8 );
            return new GetDcvSessionManagerApi( yaml );
        }
    }

    /**
     * A singleton, so one screenshot cache is shared by everyone. It is handed a plain
     * CacheBuilder.newBuilder() rather than the CacheBuilderFactory that the throttling filters
     * use.
     */
    @Provides
    @Singleton
    public SessionScreenshotCacheManager getSessionScreenshotCacheManager( final TimeProvider timeProvider,
                                                                           final BrokerConfiguration brokerConfiguration,
                                                                           final DcvSessionScreenshotDao dcvSessionScreenshotDao,
                                                                           final FutureUtils futureUtils )
    {
        return new SessionScreenshotCacheManager( timeProvider,
                                                  brokerConfiguration,
                                                  CacheBuilder.newBuilder(),
                                                  dcvSessionScreenshotDao,
                                                  futureUtils );
    }

    /**
     * Unscoped, so each injection wraps the DAO in a new manager.
     */
    @Provides
    public ServerDnsMappingManager getServerDnsMappingManager( final ServerDnsMappingDao serverDnsMappingDao )
    {
        return new ServerDnsMappingManager( serverDnsMappingDao );
    }

    /**
     * The lambda reads the clock on every call, not once at provision, and returns milliseconds
     * since the epoch.
     */
    @Provides
    public TimeProvider getTimeProvider()
    {
        return () -> System.currentTimeMillis();
    }

    /**
     * A singleton, so certificate statistics are kept in one shared object.
     */
    @Provides
    @Singleton
    public CertificateStats getCertificateStats()
    {
        return new CertificateStats();
    }
}
