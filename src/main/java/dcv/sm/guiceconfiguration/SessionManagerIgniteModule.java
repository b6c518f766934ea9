/*
 * Builds, configures and starts the single Ignite node that the session manager uses for its
 * distributed caches, and exposes it through Guice. If the config-file system property is set,
 * that Spring XML file is loaded and started as is. Otherwise the bundled resource is loaded and
 * then overridden from ConfigurationProperties in a fixed order: client mode, working directory,
 * data regions, TLS and network. All of this happens before Ignition.start. The helpers cast the
 * SSL context factory, communication SPI and discovery SPI taken from the XML to specific classes,
 * so the XML must declare beans of those types.
 */
package dcv.sm.guiceconfiguration;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import dcv.sm.ignite.DcvSessionManagerTcpDiscoverySpi;

import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;

import javax.inject.Named;

import lombok.extern.slf4j.Slf4j;

import main.commands.ConfigurationProperties;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteException;
import org.apache.ignite.Ignition;
import org.apache.ignite.cluster.ClusterNode;
import org.apache.ignite.configuration.DataPageEvictionMode;
import org.apache.ignite.configuration.DataRegionConfiguration;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.apache.ignite.plugin.security.SecurityCredentials;
import org.apache.ignite.spi.IgniteSpiException;
import org.apache.ignite.spi.communication.tcp.TcpCommunicationSpi;
import org.apache.ignite.spi.discovery.tcp.TcpDiscoverySpi;
import org.apache.ignite.spi.discovery.tcp.ipfinder.elb.AlbIpFinder;
import org.apache.ignite.spi.discovery.tcp.ipfinder.multicast.TcpDiscoveryMulticastIpFinder;
import org.apache.ignite.spi.discovery.tcp.ipfinder.vm.TcpDiscoveryVmIpFinder;
import org.apache.ignite.ssl.SslContextFactory;

@Slf4j
public class SessionManagerIgniteModule extends AbstractModule {

    /**
     * Used by client mode.
     */
    private static final int CLIENT_MODE_PORT_RANGE = 20;
    /**
     * Bytes per megabyte (1,048,576). Declaring it as long makes size products long; for example
     * 4096 MB gives 4,294,967,296 bytes, which would overflow an int.
     */
    private static final long MB = 1024 * 1024;
    /**
     * Decides the communication port, whether a port range and join timeout are applied, and
     * whether join failures are rewrapped with a discovery hint.
     */
    private final boolean mClientMode;
    private final ConfigurationProperties mConfigurationProperties;

    /**
     * @param clientMode if true then the client mode is used, if false the server mode is used.
     */
    SessionManagerIgniteModule(boolean clientMode, ConfigurationProperties configurationProperties) {
        mClientMode = clientMode;
        mConfigurationProperties = configurationProperties;
    }

    /**
     * The leading slash makes getResourceAsStream resolve the path from the classpath root rather
     * than from this class's package.
     */
    @Provides
    @Named("igniteDefaultConfigFile")
    public String getIgniteDefaultConfigFile() {
        return "/ignite-dcvsm.xml";
    }

    /**
     * Name of the JVM system property whose non-blank value switches getIgniteInstance to an
     * external config file and skips every programmatic override.
     */
    @Provides
    @Named("igniteDefaultConfigFileSystemProperty")
    public String getIgniteDefaultConfigFileSystemProperty() {
        return "ignite.config";
    }

    /**
     * Singleton matters here, because each provider call runs Ignition.start, and without a scope
     * every injection point would start another node in this JVM.
     */
    @Provides
    @Singleton
    public Ignite getIgniteInstance(@Named("igniteDefaultConfigFile") String igniteDefaultConfigFile,
                                    @Named("igniteDefaultConfigFileSystemProperty") String igniteDefaultConfigFileSystemProperty) {
        // configuration file given by system property
        String configFile = System.getProperty(igniteDefaultConfigFileSystemProperty);
        // On this path nothing from ConfigurationProperties is applied, so client mode, TLS, ports
        // and discovery all come only from the external file. That file must define a bean with id
        // "ignite.cfg".
        if (StringUtils.isNotBlank(configFile)) {
            log.info("Loading ignite configuration from {} system property.", igniteDefaultConfigFileSystemProperty);
            IgniteConfiguration cfg = Ignition.loadSpringBean(configFile, "ignite.cfg");
            return Ignition.start(cfg);
        }
        // working path check
        String brokerWorkingPathStr = System.getProperty("WORKING_PATH");
        // WORKING_PATH is required only on the default-config path, and it is checked before any
        // loading so that a missing directory fails fast.
        if (StringUtils.isBlank(brokerWorkingPathStr)) {
            throw new RuntimeException("WORKING_PATH not defined.");
        }
        Path brokerWorkingPath = Paths.get(brokerWorkingPathStr);
        if (!brokerWorkingPath.toFile().exists()) {
            throw new RuntimeException(brokerWorkingPath + " does not exist.");
        }
        // default config
        log.info("Loading ignite configuration from default location {}.", igniteDefaultConfigFile);
        InputStream configFileIs = this.getClass().getResourceAsStream(igniteDefaultConfigFile);
        IgniteConfiguration cfg = Ignition.loadSpringBean(configFileIs, "ignite.cfg");
        // set client server mode
        cfg.setClientMode(mClientMode);
        // The work directory is nested under the broker working path; for example,
        // WORKING_PATH=/var/broker gives /var/broker/igniteWorkingDir.
        cfg.setWorkDirectory(Paths.get(brokerWorkingPath.toString(), "igniteWorkingDir").toString());
        // do not use client connector
        cfg.setClientConnectorConfiguration(null);
        // configure data regions
        configureDataRegions(cfg);
        // configure TLS
        configureTls(cfg);
        // configure network part
        configureNetwork(cfg);
        // Every override must already be on cfg at this point, because Ignition.start joins the
        // cluster with the configuration as it stands.
        try {
            Ignite ignite = Ignition.start(cfg);
            printClusterNodes(ignite);
            return ignite;
        } catch (IgniteException e) {
            // Only client-mode failures caused by an IgniteSpiException are wrapped with a
            // discovery hint. Server-mode failures and other causes propagate unchanged.
            if (mClientMode && e.hasCause(IgniteSpiException.class)) {
                throw new RuntimeException("Could not join cluster. Verify the broker discovery configuration.", e);
            } else {
                throw e;
            }

        }

    }

    /**
     * Logs each known cluster node with its client flag and space-joined addresses, then the node
     * count, as seen right after start.
     */
    private void printClusterNodes(Ignite ignite) {
        for (ClusterNode node: ignite.cluster().nodes()) {
            log.info("Cluster node is client: {}, address: {}.", node.isClient(), Joiner.on(" ").join(node.addresses()));
        }
        log.info("The cluster node number: {}.", ignite.cluster().nodes().size());
    }

    /**
     * The cast requires the XML to declare an Ignite SslContextFactory. The key store path and
     * password are always replaced with the configured values, whatever the XML held.
     */
    private void configureTls(IgniteConfiguration cfg) {
        SslContextFactory sslContextFactory = (SslContextFactory) cfg.getSslContextFactory();
        sslContextFactory.setKeyStoreFilePath(mConfigurationProperties.getBrokerToBrokerKeyStoreFile().toString());
        sslContextFactory.setKeyStorePassword(mConfigurationProperties.getBrokerToBrokerKeyStorePass().toCharArray());
        if (mConfigurationProperties.getBrokerToBrokerTlsStrict()) {
            // the brokers of a cluster share the key store: its certificates are the ones trusted
            sslContextFactory.setTrustStoreFilePath(mConfigurationProperties.getBrokerToBrokerKeyStoreFile().toString());
            sslContextFactory.setTrustStorePassword(mConfigurationProperties.getBrokerToBrokerKeyStorePass().toCharArray());
            log.info("Broker-to-broker strict TLS enabled; peer certificate verification is enforced.");
        } else {
            sslContextFactory.setTrustManagers(SslContextFactory.getDisabledTrustManager());
        }
    }

    /**
     * Clients use the CLI-to-broker port with a range of CLIENT_MODE_PORT_RANGE, so several client
     * processes on one host can fall back to later ports. Servers keep range 0 and bind only the
     * configured broker-to-broker port. The same range is applied to discovery below.
     */
    private void configureNetwork(IgniteConfiguration cfg) {
        int portRange = 0;
        int communicationPort;
        if (mClientMode) {
            portRange = CLIENT_MODE_PORT_RANGE;
            communicationPort = mConfigurationProperties.getCliToBrokerPort();
        } else {
            communicationPort = mConfigurationProperties.getBrokerToBrokerPort();
        }
        ((TcpCommunicationSpi) cfg.getCommunicationSpi()).setLocalPort(communicationPort).setLocalAddress(mConfigurationProperties.getBrokerToBrokerBindHost())
           .setLocalPortRange(portRange);

        TcpDiscoverySpi tcpDiscoverySpi = (TcpDiscoverySpi) cfg.getDiscoverySpi();
        tcpDiscoverySpi.setLocalPort(mConfigurationProperties.getBrokerToBrokerDiscoveryPort());
        tcpDiscoverySpi.setLocalAddress(mConfigurationProperties.getBrokerToBrokerBindHost());
        tcpDiscoverySpi.setLocalPortRange(portRange);
        // The join timeout is set only for clients, which bounds how long startup waits to find a
        // server. Servers keep whatever the XML sets.
        if (mClientMode) {
            tcpDiscoverySpi.setJoinTimeout(mConfigurationProperties.getClusterJoinTimeout().toMillis());
        }

        // The three discovery sources are applied in sequence, and each later one replaces the
        // finder set before it. Precedence is therefore ALB, then static addresses, then
        // multicast. For example, if both addresses and an ALB target group are configured, the
        // ALB finder is used and the addresses are dropped. If none is configured, the XML's
        // finder stays.
        if (StringUtils.isNotBlank(mConfigurationProperties.getBrokerToBrokerDiscoveryMulticastGroup())) {
            TcpDiscoveryMulticastIpFinder ipFinder = getOrCreateMulticastIpFinder(tcpDiscoverySpi);
            ipFinder.setMulticastGroup(mConfigurationProperties.getBrokerToBrokerDiscoveryMulticastGroup());
            ipFinder.setMulticastPort(mConfigurationProperties.getBrokerToBrokerDiscoveryMulticastPort());
        }

        if (CollectionUtils.isNotEmpty(mConfigurationProperties.getBrokerToBrokerDiscoveryAddresses())) {
            TcpDiscoveryVmIpFinder ipFinder = new TcpDiscoveryVmIpFinder();
            ipFinder.setAddresses(mConfigurationProperties.getBrokerToBrokerDiscoveryAddresses());
            tcpDiscoverySpi.setIpFinder(ipFinder);
        }

        if (StringUtils.isNotBlank(mConfigurationProperties.getBrokerToBrokerDiscoveryAwsAlbTagetGroupArn())
            && StringUtils.isNotBlank(mConfigurationProperties.getBrokerToBrokerDiscoveryAwsRegion())) {
            createAlbIpFinderIfDoesNotExist(tcpDiscoverySpi,
                                            mConfigurationProperties.getBrokerToBrokerDiscoveryAwsRegion(),
                                            mConfigurationProperties.getBrokerToBrokerDiscoveryAwsAlbTagetGroupArn());
        }

        // The XML's discovery SPI must be DcvSessionManagerTcpDiscoverySpi for this cast, which is
        // what lets the broker login and password be attached to discovery.
        DcvSessionManagerTcpDiscoverySpi dcvDiscovery = (DcvSessionManagerTcpDiscoverySpi) tcpDiscoverySpi;
        dcvDiscovery.setSecurityCredentials(new SecurityCredentials(mConfigurationProperties.getBrokerToBrokerConnectionLogin(),
                                                                    mConfigurationProperties.getBrokerToBrokerConnectionPass()));
    }

    /**
     * An existing multicast finder from the XML is reused, so its other settings survive. Any
     * other finder is replaced by a fresh multicast one.
     */
    private TcpDiscoveryMulticastIpFinder getOrCreateMulticastIpFinder(TcpDiscoverySpi tcpDiscoverySpi) {
        TcpDiscoveryMulticastIpFinder ipFinder = null;
        if (tcpDiscoverySpi.getIpFinder() != null && tcpDiscoverySpi.getIpFinder() instanceof TcpDiscoveryMulticastIpFinder) {
            log.debug("Found multicast ip finder.");
            ipFinder = (TcpDiscoveryMulticastIpFinder) tcpDiscoverySpi.getIpFinder();
        }
        if (ipFinder == null) {
            log.debug("Creating multicast ip finder.");
            ipFinder = new TcpDiscoveryMulticastIpFinder();
            tcpDiscoverySpi.setIpFinder(ipFinder);
        }
        return ipFinder;
    }

    /**
     * If the finder is already an AlbIpFinder it is kept as is, and the given region and target
     * group ARN are not applied to it.
     */
    private void createAlbIpFinderIfDoesNotExist(TcpDiscoverySpi tcpDiscoverySpi, String region, String targetGrpARN) {
        if (tcpDiscoverySpi.getIpFinder() != null && tcpDiscoverySpi.getIpFinder() instanceof AlbIpFinder) {
            log.debug("Found alb ip finder.");
        } else {
            log.debug("Creating alb ip finder.");
            AlbIpFinder ipFinder = new AlbIpFinder(region, targetGrpARN);
            tcpDiscoverySpi.setIpFinder(ipFinder);
        }
    }

    private void configureDataRegions(IgniteConfiguration cfg) {
        // Default Data Region
        long cacheSizeBytes = mConfigurationProperties.getBrokerToBrokerDistributedMemoryMaxSizeMb() * MB;
        // This replaces the default region's maximum size from the XML with the configured
        // megabyte value converted to bytes.
        cfg.getDataStorageConfiguration().getDefaultDataRegionConfiguration().setMaxSize(cacheSizeBytes);
        log.info("Set max cache size to {} bytes.", cacheSizeBytes);

        // The set lists regions that must exist in the XML. Any name still present after the loop
        // makes checkState throw IllegalStateException naming it, so a config file lacking the
        // SessionScreenshot region fails startup.
        Set<String> dataRegionsToConfigure = Sets.newHashSet("SessionScreenshot");
        for (DataRegionConfiguration dataRegionConfiguration : cfg.getDataStorageConfiguration().getDataRegionConfigurations()) {
            if ("SessionScreenshot".equals(dataRegionConfiguration.getName())) {
                configureSessionScreenshotDataRegion(dataRegionConfiguration);
                dataRegionsToConfigure.remove("SessionScreenshot");
            }

        }
        Preconditions.checkState(dataRegionsToConfigure.isEmpty(), "data regions not configured " + dataRegionsToConfigure);
    }

    private void configureSessionScreenshotDataRegion(DataRegionConfiguration dataRegionConfiguration) {
        // This size is taken directly in bytes, unlike the default region's megabyte setting.
        // RANDOM_2_LRU page eviction frees pages when the region fills instead of running out of
        // memory.
        dataRegionConfiguration.setMaxSize(mConfigurationProperties.getSessionScreenshotDistributedCacheMaxSizeBytes());
        dataRegionConfiguration.setPageEvictionMode(DataPageEvictionMode.RANDOM_2_LRU);
    }

}
