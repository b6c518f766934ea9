/*
 * Guice bindings that map each session-manager DAO interface to its Ignite-backed implementation,
 * so callers depend only on the interfaces. Each provider method takes the concrete class as a
 * parameter and returns it unchanged, so Guice builds the implementation through its own
 * just-in-time binding and then exposes it under the interface key. Interfaces that have more than
 * one implementation, the broker key pair DAO and the OAuth2 client DAO, are told apart by @Named
 * qualifiers. None of these providers declares a scope, so whether instances are shared follows
 * whatever scope the implementation classes themselves declare.
 */
package dcv.sm.guiceconfiguration;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;

import dcv.sm.dao.AuthServerJwkUrlDao;
import dcv.sm.dao.AuthServerPublicKeyDao;
import dcv.sm.dao.BrokerAuthServerPrivateKeyDao;
import dcv.sm.dao.BrokerKeyPairDao;
import dcv.sm.dao.CreateSessionCustomerRequestDao;
import dcv.sm.dao.DcvHostDao;
import dcv.sm.dao.DcvServerDao;
import dcv.sm.dao.DcvSessionDao;
import dcv.sm.dao.DcvSessionScreenshotDao;
import dcv.sm.dao.DeleteSessionCustomerRequestDao;
import dcv.sm.dao.HealthCheckDao;
import dcv.sm.dao.HostnamePortMappingDao;
import dcv.sm.dao.InFlightCreateSessionDao;
import dcv.sm.dao.OAuth2ClientDao;
import dcv.sm.dao.OwnerSessionCounterDao;
import dcv.sm.dao.ServerDnsMappingDao;
import dcv.sm.dao.SoftwareStatementDao;
import dcv.sm.dao.UpdateSessionPermissionsCustomerRequestDao;
import dcv.sm.dao.ignite.AgentKeyPairDaoIgnite;
import dcv.sm.dao.ignite.AgentOAuth2ClientDaoIgnite;
import dcv.sm.dao.ignite.AuthServerJwkUrlDaoIgnite;
import dcv.sm.dao.ignite.AuthServerPublicKeyDaoIgnite;
import dcv.sm.dao.ignite.BrokerAuthServerPrivateKeyDaoIgnite;
import dcv.sm.dao.ignite.ConnectSessionKeyPairDaoIgnite;
import dcv.sm.dao.ignite.CreateSessionCustomerRequestDaoIgnite;
import dcv.sm.dao.ignite.DcvHostDaoIgnite;
import dcv.sm.dao.ignite.DcvServerDaoIgnite;
import dcv.sm.dao.ignite.DcvSessionDaoIgnite;
import dcv.sm.dao.ignite.DcvSessionScreenshotDaoIgnite;
import dcv.sm.dao.ignite.DeleteSessionCustomerRequestDaoIgnite;
import dcv.sm.dao.ignite.DescribeNextTokenKeyPairDaoIgnite;
import dcv.sm.dao.ignite.HealthCheckDaoIgnite;
import dcv.sm.dao.ignite.HostnamePortMappingDaoIgnite;
import dcv.sm.dao.ignite.InFlightCreateSessionDaoIgnite;
import dcv.sm.dao.ignite.OwnerSessionCounterDaoIgnite;
import dcv.sm.dao.ignite.PortalOAuth2ClientDaoIgnite;
import dcv.sm.dao.ignite.ServerDnsMappingDaoIgnite;
import dcv.sm.dao.ignite.SoftwareStatementDaoIgnite;
import dcv.sm.dao.ignite.UpdateSessionPermissionsCustomerRequestDaoIgnite;

import javax.inject.Named;

/**
 * Guice keys each binding on the provider's return type plus any qualifier, never on the method
 * name. Adding a second unqualified provider for an interface already bound here makes injector
 * creation fail with a duplicate-binding error.
 */
public class SessionManagerDaoModule extends AbstractModule {

    @Provides
    public DcvSessionDao getSessionDao(DcvSessionDaoIgnite impl) {
        return impl;
    }

    @Provides
    public CreateSessionCustomerRequestDao getCreateSessionCustomerRequestDao(CreateSessionCustomerRequestDaoIgnite impl) {
        return impl;
    }

    @Provides
    public DeleteSessionCustomerRequestDao getDeleteSessionCustomerRequestDao(DeleteSessionCustomerRequestDaoIgnite impl) {
        return impl;
    }

    @Provides
    public HostnamePortMappingDao getHostnamePortMappingDao(HostnamePortMappingDaoIgnite impl) {
        return impl;
    }

    @Provides
    public DcvServerDao getDcvServerDao(DcvServerDaoIgnite impl) {
        return impl;
    }

    @Provides
    public AuthServerPublicKeyDao getAuthServerPublicKeyDao(AuthServerPublicKeyDaoIgnite impl) {
        return impl;
    }

    @Provides
    @Named("ConnectSessionKeyPairDao")
    public BrokerKeyPairDao getConnectSessionKeyPairDao(ConnectSessionKeyPairDaoIgnite impl) {
        return impl;
    }

    @Provides
    @Named("AgentKeyPairDao")
    public BrokerKeyPairDao getAgentKeyPairDao(AgentKeyPairDaoIgnite impl) {
        return impl;
    }

    /**
     * The qualifier string is "DescribeTokenKeyPairDao", not the method or class name, and
     * consumers must request it under that spelling.
     */
    @Provides
    @Named("DescribeTokenKeyPairDao")
    public BrokerKeyPairDao getDescribeNextTokenKeyPairDao(DescribeNextTokenKeyPairDaoIgnite impl) {
        return impl;
    }

    @Provides
    public AuthServerJwkUrlDao getAuthServerJwkUrlDao(AuthServerJwkUrlDaoIgnite impl) {
        return impl;
    }

    @Provides
    public SoftwareStatementDao getSoftwareStatementDao(SoftwareStatementDaoIgnite impl) {
        return impl;
    }

    @Provides
    public BrokerAuthServerPrivateKeyDao getBrokerAuthServerPrivateKeyDao(BrokerAuthServerPrivateKeyDaoIgnite impl) {
        return impl;
    }

    @Provides
    @Named("PortalOAuth2ClientDao")
    public OAuth2ClientDao getPortalOAuth2ClientDao(PortalOAuth2ClientDaoIgnite impl) {
        return impl;
    }

    @Provides
    @Named("AgentOAuth2ClientDao")
    public OAuth2ClientDao getAgentOAuth2ClientDao(AgentOAuth2ClientDaoIgnite impl) {
        return impl;
    }

    @Provides
    public UpdateSessionPermissionsCustomerRequestDao getUpdateSessionPermissionsCustomerRequestDao(UpdateSessionPermissionsCustomerRequestDaoIgnite impl) {
        return impl;
    }

    /**
     * The method name differs from the interface name, which is harmless because only the
     * HealthCheckDao return type forms the binding key.
     */
    @Provides
    public HealthCheckDao getHealthTestDao(HealthCheckDaoIgnite impl) {
        return impl;
    }

    @Provides
    public InFlightCreateSessionDao getInFlightCreateSessionDao(InFlightCreateSessionDaoIgnite impl) {
        return impl;
    }

    @Provides
    public DcvSessionScreenshotDao getDcvSessionScreenshotDao(DcvSessionScreenshotDaoIgnite impl) {
        return impl;
    }

    @Provides
    public ServerDnsMappingDao getServerDnsMappingDao(ServerDnsMappingDaoIgnite impl) {
        return impl;
    }

    @Provides
    public DcvHostDao getDcvHostDao(DcvHostDaoIgnite impl) {
        return impl;
    }

    @Provides
    public OwnerSessionCounterDao getOwnerSessionCounterDao(OwnerSessionCounterDaoIgnite impl) {
        return impl;
    }
}
