/*
 * Starts the session manager broker as a picocli subcommand, reading one configuration file and
 * turning it into running servers. startBroker validates the settings first, then builds the Guice
 * injector, copies the settings onto the injected BrokerConfiguration and, when persistence is on,
 * fills every persistable Ignite cache from the external database and reloads them whenever a
 * cluster node leaves or fails. It then creates the working directories, builds two or three Jetty
 * HTTPS servers, loads keys, OAuth 2.0 clients and software statements, registers topic consumers
 * and schedules sweepers, all before any server starts. Finally it starts the servers, registers a
 * shutdown hook that tears them down in a fixed order, and blocks on the agent server until it
 * stops.
 */
package main.commands;

import com.amazon.corretto.crypto.provider.AmazonCorrettoCryptoProvider;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.name.Names;

import dcv.sm.BrokerConfiguration;
import dcv.sm.agent.AgentManager;
import dcv.sm.agent.AgentSession;
import dcv.sm.dao.ignite.AgentKeyPairDaoIgnite;
import dcv.sm.dao.ignite.AgentOAuth2ClientDaoIgnite;
import dcv.sm.dao.ignite.AuthServerJwkUrlDaoIgnite;
import dcv.sm.dao.ignite.AuthServerPublicKeyDaoIgnite;
import dcv.sm.dao.ignite.BaseDaoIgnite;
import dcv.sm.dao.ignite.BrokerAuthServerPrivateKeyDaoIgnite;
import dcv.sm.dao.ignite.ConnectSessionKeyPairDaoIgnite;
import dcv.sm.dao.ignite.CreateSessionCustomerRequestDaoIgnite;
import dcv.sm.dao.ignite.DcvServerDaoIgnite;
import dcv.sm.dao.ignite.DeleteSessionCustomerRequestDaoIgnite;
import dcv.sm.dao.ignite.DescribeNextTokenKeyPairDaoIgnite;
import dcv.sm.dao.ignite.HealthCheckDaoIgnite;
import dcv.sm.dao.ignite.PortalOAuth2ClientDaoIgnite;
import dcv.sm.dao.ignite.ServerDnsMappingDaoIgnite;
import dcv.sm.dao.ignite.SoftwareStatementDaoIgnite;
import dcv.sm.dao.ignite.UpdateSessionPermissionsCustomerRequestDaoIgnite;
import dcv.sm.guiceconfiguration.GuiceInjectorFactory;
import dcv.sm.js2p.GetScreenshotRequest;
import dcv.sm.messaging.BrokerAgentProxy;
import dcv.sm.messaging.Topic;
import dcv.sm.messaging.consumers.AgentOAuth2ClientDeleteConsumer;
import dcv.sm.messaging.consumers.AgentOAuth2ClientUpdateConsumer;
import dcv.sm.messaging.consumers.BrokerAgentProxyMessageConsumer;
import dcv.sm.messaging.consumers.ConnectSessionKeysRotationConsumer;
import dcv.sm.messaging.consumers.DeleteJwkUrlConsumer;
import dcv.sm.messaging.consumers.PortalOAuth2ClientUpdateConsumer;
import dcv.sm.messaging.consumers.RegisterJwkUrlConsumer;
import dcv.sm.messaging.consumers.RenewBrokerAuthServerKeysConsumer;
import dcv.sm.messaging.consumers.SoftwareStatementUpdateConsumer;
import dcv.sm.metrics.BrokerAPI;
import dcv.sm.oauth2.KeysManager;
import dcv.sm.oauth2.OAuth2ClientManager;
import dcv.sm.oauth2.SoftwareStatementManager;
import dcv.sm.persistence.PersistenceStore;
import dcv.sm.persistence.SingletonJDBCDataSource;
import dcv.sm.sweeper.AgentOAuth2ClientSweeper;
import dcv.sm.sweeper.AgentSessionSweeper;
import dcv.sm.sweeper.CertificateSweeper;
import dcv.sm.sweeper.CreateSessionCustomerRequestSweeper;
import dcv.sm.sweeper.DcvServerSweeper;
import dcv.sm.sweeper.DeleteSessionCustomerRequestSweeper;
import dcv.sm.sweeper.MetricsSweeper;
import dcv.sm.sweeper.SessionLifecycleSweeper;
import dcv.sm.sweeper.SweeperScheduler;
import dcv.sm.sweeper.UpdateSessionPermissionsRequestSweeper;
import dcv.sm.utils.IOUtils;
import dcv.sm.utils.JettyUtils;
import dcv.sm.utils.PersistenceUtils;
import dcv.sm.ws.SessionManagerSocketServlet;

import io.swagger.application.AgentToBrokerApplication;
import io.swagger.application.ClientToBrokerApplication;
import io.swagger.application.GatewayToBrokerApplication;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.Security;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteEvents;
import org.apache.ignite.events.DiscoveryEvent;
import org.apache.ignite.events.EventType;
import org.apache.ignite.lang.IgnitePredicate;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;

import picocli.CommandLine;

import software.amazon.codeguruprofilerjavaagent.Profiler;

/**
 * Picocli omits a hidden command from its parent's usage help. When run through
 * CommandLine.execute, the Integer returned by call becomes the process exit code: 0 once the
 * agent server's join returns, or -1 when any startup step throws.
 */
@CommandLine.Command(name = "run-broker", description = "Runs the dcv session manager broker.", hidden = true)
@Slf4j
public class RunBrokerCommand implements Callable<Integer> {

    /**
     * Picocli rejects the command line before call runs if this option is missing. startBroker
     * still checks that the file exists, because picocli only converts the text to a Path.
     */
    @CommandLine.Option(names = {"-cf", "--configuration-file"}, description = "Path to configuration file", required = true)
    private Path configurationFilePath;

    /**
     * With usageHelp set, picocli prints usage and does not invoke call when --help is given.
     */
    @CommandLine.Option(names = "--help", usageHelp = true, description = "Show this help message and exit.")
    private boolean help;

    /**
     * DAOs whose Ignite caches are backed by the external database. startBroker calls
     * initAndLoadCache on each at startup, and the node-left listener calls loadCacheFromDB on
     * each, so a DAO added here takes part in both. The list cannot be changed at runtime, and it
     * is walked in the order of the add calls.
     */
    public static final List<Class<? extends BaseDaoIgnite<?>>> PERSISTABLE_CACHES_LIST =
            ImmutableList.<Class<? extends BaseDaoIgnite<?>>>builder()
                    .add(AgentKeyPairDaoIgnite.class)
                    .add(AgentOAuth2ClientDaoIgnite.class)
                    .add(AuthServerJwkUrlDaoIgnite.class)
                    .add(AuthServerPublicKeyDaoIgnite.class)
                    .add(BrokerAuthServerPrivateKeyDaoIgnite.class)
                    .add(ConnectSessionKeyPairDaoIgnite.class)
                    .add(DescribeNextTokenKeyPairDaoIgnite.class)
                    .add(HealthCheckDaoIgnite.class)
                    .add(PortalOAuth2ClientDaoIgnite.class)
                    .add(SoftwareStatementDaoIgnite.class)
                    .add(DcvServerDaoIgnite.class)
                    .add(ServerDnsMappingDaoIgnite.class)
                    .add(CreateSessionCustomerRequestDaoIgnite.class)
                    .add(DeleteSessionCustomerRequestDaoIgnite.class)
                    .add(UpdateSessionPermissionsCustomerRequestDaoIgnite.class)
                    .build();

    /**
     * Throws IllegalArgumentException with a readable message at the first failed check; call
     * catches it, logs it and returns -1, so nothing has been started when validation fails.
     * Cluster and persistence settings are validated by separate methods.
     */
    private void checkProperties(final ConfigurationProperties conf) {
        // Must come first, because every later check dereferences the working path.
        Preconditions.checkArgument(conf.getWorkingPath() != null,
                "session-manager-working-path is not defined");
        // Runs before the absolute-path check, so a relative path that happens to exist under the
        // JVM's current directory passes here and fails further down.
        Preconditions.checkArgument(conf.getWorkingPath().toFile().exists(),
                "session-manager-working-path=" + conf.getWorkingPath() + " does not exist.");
        // At least one of the two HTTPS ports must be given.
        Preconditions.checkArgument(conf.getClientToBrokerConnectorHttpsPort() != null
                        || conf.getAgentToBrokerConnectorHttpsPort() != null,
                "None of client-to-broker-connector-https-port, agent-to-broker-connector-https-port is defined.");
        // All three client-to-broker settings are required together: buildClientToBrokerServer
        // always runs, it unboxes the port to an int and calls toString on the key store path.
        Preconditions.checkArgument(conf.getClientToBrokerConnectorHttpsPort() != null
                        && conf.getClientToBrokerConnectorKeyStoreFile() != null
                        && conf.getClientToBrokerConnectorKeyStorePass() != null,
                "client-to-broker-connector-https-port and client-to-broker-connector-key-store-file and client-to-broker-connector-key-store-pass must be set.");
        // Same rule for the agent-to-broker server, which startBroker also always builds, starts
        // and joins on.
        Preconditions.checkArgument(conf.getAgentToBrokerConnectorHttpsPort() != null
                        && conf.getAgentToBrokerConnectorKeyStoreFile() != null
                        && conf.getAgentToBrokerConnectorKeyStorePass() != null,
                "agent-to-broker-connector-https-port and agent-to-broker-connector-key-store-file and agent-to-broker-connector-key-store-pass must be set.");
        // Gateway settings are checked only when the gateway is enabled, matching startBroker,
        // which builds the gateway server only in that case.
        if (conf.isEnableGateway()) {
            Preconditions.checkArgument(conf.getGatewayToBrokerConnectorHttpsPort() != null
                            && conf.getGatewayToBrokerConnectorKeyStoreFile() != null
                            && conf.getGatewayToBrokerConnectorKeyStorePass() != null,
                    "gateway-to-broker-connector-https-port and gateway-to-broker-connector-key-store-file and gateway-to-broker-connector-key-store-pass must be set.");
            // Mutual TLS needs a trust store: buildGatewayToBrokerServer calls toString on this
            // file when client auth is enabled.
            if (conf.isEnableTlsClientAuthGateway()) {
                Preconditions.checkArgument(conf.getGatewayToBrokerConnectorTrustStoreFile() != null
                                && conf.getGatewayToBrokerConnectorTrustStorePass() != null,
                        "gateway-to-broker-connector-trust-store-file and gateway-to-broker-connector-trust-store-pass must be set.");
            }
        }
        // Relative working paths are rejected; the path is also exported as the WORKING_PATH
        // system property later.
        Preconditions.checkArgument(conf.getWorkingPath().toFile().isAbsolute(),
                "session-manager-working-path=" + conf.getWorkingPath() + " must be absolute.");
        // Null means unset; otherwise the size must be at least 1, so 0 or -3 fail and 1 passes.
        Preconditions.checkArgument(conf.getCreateSessionsQueueMaxSize() == null || conf.getCreateSessionsQueueMaxSize() > 0,
                "create-sessions-queue-max-size=" + conf.getCreateSessionsQueueMaxSize() + " must be a positive number.");
        // Same rule for the queue time: null or at least one second. A set value is later turned
        // into a Duration in setupBrokerConfiguration.
        Preconditions.checkArgument(conf.getCreateSessionsQueueMaxTimeSeconds() == null || conf.getCreateSessionsQueueMaxTimeSeconds() > 0,
                "create-sessions-queue-max-time-seconds=" + conf.getCreateSessionsQueueMaxTimeSeconds()
                        + " must be a positive number.");
        // Only zero is rejected here; null and every non-zero value pass this check.
        Preconditions.checkArgument(conf.getMaxApiRequestsPerSecond() == null || conf.getMaxApiRequestsPerSecond() != 0,
                "max-api-requests-per-second=" + conf.getMaxApiRequestsPerSecond() + " cannot be equal to zero.");
        // Inclusive range check against a configured maximum. With a maximum of 5, the values 0
        // and 5 pass, while -1 and 6 throw; null skips the check and is passed on as is.
        Preconditions.checkArgument(conf.getCreateSessionsNumberOfRetriesOnFailure() == null || (conf.getCreateSessionsNumberOfRetriesOnFailure() >= 0 && (conf.getCreateSessionsNumberOfRetriesOnFailure() <= conf.getMaximumNumberOfRetriesOnFailure())),
                "create-sessions-number-of-retries-on-failure=" + conf.getCreateSessionsNumberOfRetriesOnFailure()
                        + " must be a value between 0 and " + conf.getMaximumNumberOfRetriesOnFailure());
        // Inclusive range 0 to the limit, so 0 is accepted here, unlike the argument-length check
        // below.
        Preconditions.checkArgument(conf.getAutorunFileArgumentsMaxSize() == null || (conf.getAutorunFileArgumentsMaxSize() >= 0 && (conf.getAutorunFileArgumentsMaxSize() <= conf.getAutorunFileArgumentsMaxSizeLimit())),
                "autorun-file-arguments-max-size=" + conf.getAutorunFileArgumentsMaxSize()
                        + " must be a value between 0 and " + conf.getAutorunFileArgumentsMaxSizeLimit());
        // Range 1 to the limit: with a limit of 256, a length of 0 throws and 256 passes.
        Preconditions.checkArgument(conf.getAutorunFileArgumentsMaxArgumentLength() == null || (conf.getAutorunFileArgumentsMaxArgumentLength() > 0 && (conf.getAutorunFileArgumentsMaxArgumentLength() <= conf.getAutorunFileArgumentsMaxArgumentLengthLimit())),
                "autorun-file-arguments-max-argument-length=" + conf.getAutorunFileArgumentsMaxArgumentLength()
                        + " must be a value between 1 and " + conf.getAutorunFileArgumentsMaxArgumentLengthLimit());
        // Screenshot settings are checked last, so errors in the settings above are reported
        // first.
        checkScreenshotProperties(conf);
    }

    /**
     * Validates the optional screenshot format and size limits before setupBrokerConfiguration
     * parses and applies them.
     */
    private void checkScreenshotProperties(final ConfigurationProperties conf) {
        // Blank or missing format is skipped, matching setupBrokerConfiguration, which leaves the
        // format unset in that case.
        if (StringUtils.isNotBlank(conf.getSessionScreenshotFormat())) {
            try {
                // Parsing is the validation: fromValue throws IllegalArgumentException for a value
                // it does not know, and the result is discarded.
                GetScreenshotRequest.Format.fromValue(conf.getSessionScreenshotFormat());
            } catch (IllegalArgumentException e) {
                // Replaces the parser's message with one listing every accepted value, joined by
                // ", " using each enum value's toString; the original exception is not attached as
                // the cause.
                throw new IllegalArgumentException(conf.getSessionScreenshotFormat() + " is not valid. " +
                        "Must be one of " + Joiner.on(", ").join(GetScreenshotRequest.Format.values()) + ".");
            }
        }
        // Null leaves the height unset; a set value must be at least 1.
        Preconditions.checkArgument(conf.getSessionScreenshotMaxHeight() == null
                || conf.getSessionScreenshotMaxHeight() > 0,
                "session-screenshot-max-height must be a positive number.");
        // Same rule for width: null or at least 1.
        Preconditions.checkArgument(conf.getSessionScreenshotMaxWidth() == null
                || conf.getSessionScreenshotMaxWidth() > 0,
                "session-screenshot-max-width must be a positive number.");
    }

    /**
     * Checks the broker-to-broker cluster settings; startBroker calls this only when no
     * ignite.config JVM property is given.
     */
    private void checkClusterProperties(final ConfigurationProperties conf) {
        Preconditions.checkArgument(conf.getBrokerToBrokerPort() != null,
                "broker-to-broker-port must be set.");
        Preconditions.checkArgument(conf.getBrokerToBrokerDiscoveryPort() != null,
                "broker-to-broker-discovery-port must be set.");
        Preconditions.checkArgument(conf.getBrokerToBrokerKeyStoreFile() != null,
                "broker-to-broker-key-store-file must be set.");
        // Blank strings count as unset here, so a pass made only of spaces is rejected.
        Preconditions.checkArgument(StringUtils.isNotBlank(conf.getBrokerToBrokerKeyStorePass()),
                "broker-to-broker-key-store-pass must be set.");
        // Memory size must be present and at least 1 MB.
        Preconditions.checkArgument(conf.getBrokerToBrokerDistributedMemoryMaxSizeMb() != null
                        && conf.getBrokerToBrokerDistributedMemoryMaxSizeMb() > 0,
                "broker-to-broker-distributed-memory-max-size-mb must be set and a positive number.");
        Preconditions.checkArgument(StringUtils.isNotBlank(conf.getBrokerToBrokerConnectionLogin()),
                "broker-to-broker-connection-login must be set.");
        Preconditions.checkArgument(StringUtils.isNotBlank(conf.getBrokerToBrokerConnectionPass()),
                "broker-to-broker-connection-pass must be set.");
        // At least one discovery mechanism must be configured: a non-empty address list, a
        // multicast group or a target group ARN.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(conf.getBrokerToBrokerDiscoveryAddresses())
                        || StringUtils.isNotBlank(conf.getBrokerToBrokerDiscoveryMulticastGroup())
                        || StringUtils.isNotBlank(conf.getBrokerToBrokerDiscoveryAwsAlbTagetGroupArn()),
                "One of broker-to-broker-discovery-addresses, broker-to-broker-discovery-multicast-group, broker-to-broker-discovery-aws-alb-target-group-arn must be set.");
        // Multicast group and port must come as a pair. A blank group with a port set fails, and
        // so does a group with no port; both unset passes.
        Preconditions.checkArgument(
                (StringUtils.isBlank(conf.getBrokerToBrokerDiscoveryMulticastGroup())
                        && conf.getBrokerToBrokerDiscoveryMulticastPort() == null)
                        || (StringUtils.isNotBlank(conf.getBrokerToBrokerDiscoveryMulticastGroup())
                        && conf.getBrokerToBrokerDiscoveryMulticastPort() != null),
                "broker-to-broker-discovery-multicast-group and broker-to-broker-discovery-multicast-port must be set.");

        // Region and target group ARN must also come as a pair, both blank or both set.
        Preconditions.checkArgument(
                (StringUtils.isBlank(conf.getBrokerToBrokerDiscoveryAwsRegion())
                        && StringUtils.isBlank(conf.getBrokerToBrokerDiscoveryAwsAlbTagetGroupArn()))
                        || (StringUtils.isNotBlank(conf.getBrokerToBrokerDiscoveryAwsRegion())
                        && StringUtils.isNotBlank(conf.getBrokerToBrokerDiscoveryAwsAlbTagetGroupArn())),
                "broker-to-broker-discovery-aws-region and broker-to-broker-discovery-aws-alb-target-group-arn must be set.");

        // An ARN is accepted only when neither discovery addresses nor a multicast group is set.
        // Example: addresses [a] plus an ARN fails, because onlyAlbConfigured is false and the ARN
        // is not blank; with no ARN the check always passes.
        Preconditions.checkArgument(onlyAlbConfigured(conf)
                        || StringUtils.isBlank(conf.getBrokerToBrokerDiscoveryAwsAlbTagetGroupArn()),
                "broker-to-broker-discovery-addresses, broker-to-broker-discovery-multicast-group are not compatible with broker-to-broker-discovery-aws-alb-target-group-arn");
    }

    /**
     * True only for the ALB-only setup: ARN set, address list null or empty, multicast group
     * blank.
     */
    private boolean onlyAlbConfigured(final ConfigurationProperties conf) {
        return StringUtils.isNotBlank(conf.getBrokerToBrokerDiscoveryAwsAlbTagetGroupArn())
                && CollectionUtils.isEmpty(conf.getBrokerToBrokerDiscoveryAddresses())
                && StringUtils.isBlank(conf.getBrokerToBrokerDiscoveryMulticastGroup());
    }

    /**
     * Keeps the persistence settings consistent: the chosen store's settings must be present and
     * the other store's settings absent, and with persistence disabled none may be set. Throws
     * IllegalArgumentException on the first violation.
     */
    private void checkPersistenceProperties(final ConfigurationProperties conf) {
        if (conf.isEnablePersistence()) {
            // The message lists the accepted store names from the PersistenceStore enum.
            Preconditions.checkArgument(StringUtils.isNotBlank(conf.getPersistenceDb()),
                    "persistence-db must be set. Available values: " + Arrays.toString(PersistenceStore.values()));
            // The configured string is converted with fromString and compared to the DYNAMODB
            // constant; the MySQL branch below repeats the conversion.
            if (PersistenceStore.DYNAMODB.equals(PersistenceStore.fromString(conf.getPersistenceDb()))) {
                Preconditions.checkArgument(StringUtils.isNotBlank(conf.getDynamoDBRegion()),
                        "dynamodb-region must be set.");
                // Read and write capacity units must both be present and at least 1.
                Preconditions.checkArgument(conf.getDynamoDBTableRCU() != null && conf.getDynamoDBTableRCU() > 0,
                        "dynamodb-table-rcu must be set and a positive number.");
                Preconditions.checkArgument(conf.getDynamoDBTableWCU() != null && conf.getDynamoDBTableWCU() > 0,
                        "dynamodb-table-wcu must be set and a positive number.");
                Preconditions.checkArgument(StringUtils.isNotBlank(conf.getDynamoDBTableNamePrefix()),
                        "dynamodb-table-name-prefix must be set.");
                // The prefix must also pass PersistenceUtils.isValidDynamoDBTableName; the message
                // describes the characters allowed.
                Preconditions.checkArgument(PersistenceUtils.isValidDynamoDBTableName(conf.getDynamoDBTableNamePrefix()),
                        "dynamodb-table-name-prefix is invalid. Only letters, numbers, dashes, dots and underscores are allowed.");

                // JDBC settings must be blank when DynamoDB is chosen, so a configuration never
                // carries settings for two stores.
                Preconditions.checkArgument(StringUtils.isBlank(conf.getJDBCConnectionUrl()),
                        "Misconfiguration: jdbc-connection-url must not be set when the persistence store is DynamoDB.");
                Preconditions.checkArgument(StringUtils.isBlank(conf.getJDBCUser()),
                        "Misconfiguration: jdbc-user must not be set when the persistence store is DynamoDB.");
                Preconditions.checkArgument(StringUtils.isBlank(conf.getJDBCPassword()),
                        "Misconfiguration: jdbc-password must not be set when the persistence store is DynamoDB.");
            } else if (PersistenceStore.MYSQL.equals(PersistenceStore.fromString(conf.getPersistenceDb()))) {
                // MySQL needs URL, user and password, all non-blank.
                Preconditions.checkArgument(StringUtils.isNotBlank(conf.getJDBCConnectionUrl()),
                        "jdbc-connection-url must be set.");
                Preconditions.checkArgument(StringUtils.isNotBlank(conf.getJDBCUser()),
                        "jdbc-user must be set.");
                Preconditions.checkArgument(StringUtils.isNotBlank(conf.getJDBCPassword()),
                        "jdbc-password must be set.");

                // DynamoDB settings must then be absent; the capacity units are checked for null,
                // the strings for blank.
                Preconditions.checkArgument(StringUtils.isBlank(conf.getDynamoDBRegion()),
                        "Misconfiguration: dynamodb-region must not be set when the persistence store is MySQL.");
                Preconditions.checkArgument(conf.getDynamoDBTableRCU() == null,
                        "Misconfiguration: dynamodb-table-rcu must not be set when the persistence store is MySQL.");
                Preconditions.checkArgument(conf.getDynamoDBTableWCU() == null,
                        "Misconfiguration: dynamodb-table-wcu must not be set when the persistence store is MySQL.");
                Preconditions.checkArgument(StringUtils.isBlank(conf.getDynamoDBTableNamePrefix()),
                        "Misconfiguration: dynamodb-table-name-prefix must not be set when the persistence store is MySQL.");
            }
        } else {
            // With persistence off, every store setting must be absent, so a value that would
            // otherwise be silently ignored is reported instead.
            Preconditions.checkArgument(StringUtils.isBlank(conf.getPersistenceDb()),
                    "Misconfiguration: persistence-db is set, but enable-persistence is set to false.");

            // DynamoDB
            Preconditions.checkArgument(StringUtils.isBlank(conf.getDynamoDBRegion()),
                    "Misconfiguration: dynamodb-region is set, but enable-persistence is set to false.");
            Preconditions.checkArgument(conf.getDynamoDBTableRCU() == null,
                    "Misconfiguration: dynamodb-table-rcu is set, but enable-persistence is set to false.");
            Preconditions.checkArgument(conf.getDynamoDBTableWCU() == null,
                    "Misconfiguration: dynamodb-table-wcu is set, but enable-persistence is set to false.");
            Preconditions.checkArgument(conf.getDynamoDBTableNamePrefix() == null,
                    "Misconfiguration: dynamodb-table-name-prefix is set, but enable-persistence is set to false.");

            // JDBCConnection
            Preconditions.checkArgument(StringUtils.isBlank(conf.getJDBCConnectionUrl()),
                    "Misconfiguration: jdbc-connection-url is set, but enable-persistence is set to false.");
            Preconditions.checkArgument(StringUtils.isBlank(conf.getJDBCUser()),
                    "Misconfiguration: jdbc-user is set, but enable-persistence is set to false.");
            Preconditions.checkArgument(StringUtils.isBlank(conf.getJDBCPassword()),
                    "Misconfiguration: jdbc-password is set, but enable-persistence is set to false.");
        }
    }

    /**
     * Entry point picocli invokes after parsing. Any exception from startup, including validation
     * failures, is logged and turned into -1 instead of propagating.
     */
    @Override
    public Integer call() {
        log.info("Starting broker");
        try {
            // Installed before startBroker, so this provider is registered before BouncyCastle,
            // which Security.addProvider appends after all existing providers.
            AmazonCorrettoCryptoProvider.install();
            // Blocks for the life of the broker, returning only after the agent server's join
            // returns.
            return startBroker();
        } catch (Exception e) {
            log.error("An error occurred while stating the broker.", e);
            return -1;
        }
    }

    /**
     * Copies parsed settings onto the BrokerConfiguration from the injector. Other components see
     * these values only if their injector lookup returns this same instance; scheduleSweepers
     * reads its periods through such a lookup.
     */
    private void setupBrokerConfiguration(final BrokerConfiguration brokerConfiguration,
                                          final ConfigurationProperties conf) {
        brokerConfiguration.setBrokerHomePath(conf.getWorkingPath());
        brokerConfiguration.setConnectSessionTokenDuration(conf.getConnectSessionTokenDurationMinutes());
        // Seconds and hours are both passed through; BrokerConfiguration decides how they combine.
        brokerConfiguration.setDeleteSessionDuration(conf.getDeleteSessionDurationSeconds(), conf.getDeleteSessionDurationHours());
        brokerConfiguration.setEnableOath2ApiAuthServer(conf.isEnableAuthorizationServer());
        brokerConfiguration.setEnableAuthorization(conf.isEnableAuthorization());
        brokerConfiguration.setEnableAgentAuthorization(conf.isEnableAgentAuthorization());
        brokerConfiguration.setEnablePersistence(conf.isEnablePersistence());
        brokerConfiguration.setPersistenceDb(conf.getPersistenceDb());
        brokerConfiguration.setDynamoDBRegion(conf.getDynamoDBRegion());
        brokerConfiguration.setDynamoDBTableRCU(conf.getDynamoDBTableRCU());
        brokerConfiguration.setDynamoDBTableWCU(conf.getDynamoDBTableWCU());
        brokerConfiguration.setDynamoDBTableNamePrefix(conf.getDynamoDBTableNamePrefix());
        brokerConfiguration.setJDBCConnectionUrl(conf.getJDBCConnectionUrl());
        brokerConfiguration.setJDBCUser(conf.getJDBCUser());
        brokerConfiguration.setJDBCPassword(conf.getJDBCPassword());
        brokerConfiguration.setEnableCloudWatchMetrics(conf.isEnableCloudWatchMetrics());
        brokerConfiguration.setCloudWatchRegion(conf.getCloudWatchRegion());
        brokerConfiguration.setEnableValidateAuthenticationTokenThrottling(conf.isEnableValidateAuthenticationTokenThrottling());
        brokerConfiguration.setMetricsFleetNameDimension(conf.getMetricsFleetNameDimension());
        brokerConfiguration.setEnableApiYaml(conf.isEnableApiYaml());
        brokerConfiguration.setSessionScreenshotMaxHeight(conf.getSessionScreenshotMaxHeight());
        brokerConfiguration.setSessionScreenshotMaxWidth(conf.getSessionScreenshotMaxWidth());
        // Blank leaves BrokerConfiguration's own format untouched. A non-blank value was already
        // checked by checkScreenshotProperties, so fromValue does not throw here.
        if (StringUtils.isNotBlank(conf.getSessionScreenshotFormat())) {
            brokerConfiguration.setSessionScreenshotFormat(GetScreenshotRequest.Format.fromValue(conf.getSessionScreenshotFormat()));
        }
        brokerConfiguration.setMaxEnqueueCreateSessionCount(conf.getCreateSessionsQueueMaxSize());
        // Converted only when set, for example 300 becomes a five-minute Duration; null leaves
        // BrokerConfiguration's own duration in place.
        if (conf.getCreateSessionsQueueMaxTimeSeconds() != null) {
            brokerConfiguration.setMaxEnqueueCreateSessionDuration(Duration.ofSeconds(conf.getCreateSessionsQueueMaxTimeSeconds()));
        }
        brokerConfiguration.setMaxApiRequestsPerSecond(conf.getMaxApiRequestsPerSecond());
        // The retry count is set for the CREATE_SESSIONS API only, and null is passed through when
        // unset.
        brokerConfiguration.setApiRetryMaximumAttempts(BrokerAPI.CREATE_SESSIONS, conf.getCreateSessionsNumberOfRetriesOnFailure());
        brokerConfiguration.setEnableThrottlingForwardedHeader(conf.getEnableThrottlingForwardedForHeader());
        brokerConfiguration.setDcvSessionOwnerValidationEnabled(conf.getEnableDcvSessionOwnerValidation());
        brokerConfiguration.setAutorunFileArgumentsMaxSize(conf.getAutorunFileArgumentsMaxSize());
        brokerConfiguration.setAutorunFileArgumentsMaxArgumentLength(conf.getAutorunFileArgumentsMaxArgumentLength());
        brokerConfiguration.setDurationBeforeDeletingUnreachableDcvServer(conf.getSecondsBeforeDeletingUnreachableDcvServer());
        brokerConfiguration.setDurationBeforeDeletingSessionsUnreachableServer(conf.getSecondsBeforeDeletingSessionsUnreachableServer());
        brokerConfiguration.setDcvSessionSubstatesEnabled(conf.getEnableDcvSessionSubstates());
        // Key store paths and passwords for every connector are copied as well, including the
        // gateway ones, which may be null when the gateway is disabled.
        brokerConfiguration.setClientToBrokerConnectorKeyStoreFile(conf.getClientToBrokerConnectorKeyStoreFile());
        brokerConfiguration.setClientToBrokerConnectorKeyStorePass(conf.getClientToBrokerConnectorKeyStorePass());
        brokerConfiguration.setAgentToBrokerConnectorKeyStoreFile(conf.getAgentToBrokerConnectorKeyStoreFile());
        brokerConfiguration.setAgentToBrokerConnectorKeyStorePass(conf.getAgentToBrokerConnectorKeyStorePass());
        brokerConfiguration.setGatewayToBrokerConnectorKeyStoreFile(conf.getGatewayToBrokerConnectorKeyStoreFile());
        brokerConfiguration.setGatewayToBrokerConnectorKeyStorePass(conf.getGatewayToBrokerConnectorKeyStorePass());
        brokerConfiguration.setBrokerToBrokerKeyStoreFile(conf.getBrokerToBrokerKeyStoreFile());
        brokerConfiguration.setBrokerToBrokerKeyStorePass(conf.getBrokerToBrokerKeyStorePass());
    }

    /**
     * Runs the whole startup sequence in a fixed order: validate, build injector, configure, load
     * caches, create directories, build servers, load keys and clients, register consumers and
     * sweepers, start servers, add the shutdown hook, then block. Any exception before the hook is
     * added leaves no hook registered.
     */
    private Integer startBroker() throws Exception {
        // Added at the lowest priority, after the providers already installed.
        Security.addProvider(new BouncyCastleProvider());

        // A missing file fails before the permission check and parsing; the IOException reaches
        // call, which returns -1.
        if (!configurationFilePath.toFile().exists()) {
            throw new IOException(configurationFilePath + " does not exist");
        }
        // Permissions are checked before the file is parsed, so a file that fails this check is
        // never read.
        IOUtils.checkConfigFilePermissions(configurationFilePath);

        // Parsing happens only after both file checks have passed.
        final ConfigurationProperties conf = new ConfigurationProperties(configurationFilePath);
        checkProperties(conf);
        // When the JVM property ignite.config is non-blank, the broker-to-broker settings are not
        // validated at all.
        if (StringUtils.isBlank(System.getProperty("ignite.config"))) {
            checkClusterProperties(conf);
        }
        checkPersistenceProperties(conf);
        // Set before the injector is built, so anything created during buildInjector that reads
        // WORKING_PATH sees the configured value.
        System.setProperty("WORKING_PATH", conf.getWorkingPath().toString());
        // Ignite is closed by the broker's own shutdown hook instead
        System.setProperty("IGNITE_NO_SHUTDOWN_HOOK", "true");

        // Builds the injector from the validated settings and keeps it in the factory; the next
        // line fetches that same injector.
        GuiceInjectorFactory.buildInjector(conf);
        final Injector injector = GuiceInjectorFactory.getInjector();

        final BrokerConfiguration brokerConfiguration = injector.getInstance(BrokerConfiguration.class);
        setupBrokerConfiguration(brokerConfiguration, conf);

        // Logs the authorization-server flag as read back from BrokerConfiguration after it was
        // set.
        log.info("Configuration completed. " + brokerConfiguration.isEnableOath2ApiAuthServer());

        // Stays null when persistence is off; the shutdown hook checks for null before shutting it
        // down.
        ExecutorService eventExecutor = null;
        if (brokerConfiguration.isPersistenceEnabled()) {
            // The JDBC data source is initialized only for MySQL, and before any DAO's
            // initAndLoadCache runs.
            if (PersistenceStore.MYSQL.equals(brokerConfiguration.getPersistenceDb())) {
                SingletonJDBCDataSource.init(brokerConfiguration);
            }
            // Every persistable cache is filled from the database before keys, clients and
            // software statements are loaded further down.
            for (Class<? extends BaseDaoIgnite<?>> persistableClass : PERSISTABLE_CACHES_LIST) {
                injector.getInstance(persistableClass).initAndLoadCache();
            }
            // A single worker thread runs reloads one after another, so two node-left events in
            // quick succession never reload concurrently.
            eventExecutor = Executors.newSingleThreadExecutor();
            // The listener is registered only after the initial load, so startup and event-driven
            // reloads do not overlap at this point.
            reloadCacheOnClusterNodeFailEvent(injector, eventExecutor);
        } else {
            log.info("Persistence to external database is disabled. This could lead to potential data loss in case of node failure.");
        }

        // create directories if needed
        createDirectories(brokerConfiguration);

        // Servers are only built here; none is started until consumers and sweepers are in place.
        final Server clientToBrokerServer = buildClientToBrokerServer(injector, conf);
        final Server agentToBrokerServer = buildAgentToBrokerServer(injector, conf);
        Server gatewayToBrokerServer = null;
        if (conf.isEnableGateway()) {
            gatewayToBrokerServer = buildGatewayToBrokerServer(injector, conf);
        }

        KeysManager keysManager = injector.getInstance(KeysManager.class);

        // The broker's own authorization-server private key is loaded only when that server is
        // enabled; the remaining key types are always loaded.
        if (conf.isEnableAuthorizationServer()) {
            keysManager.loadBrokerAuthServerPrivateKey();
        }

        keysManager.loadAuthServersPublicKeys();
        keysManager.loadConnectSessionKeyPairs();
        keysManager.loadAgentKeyPairs();
        keysManager.loadDescribeNextTokenKeyPairs();
        // Syncs keys from cache to disk only after all loads above have run, and only with the
        // authorization server enabled.
        if (conf.isEnableAuthorizationServer()) {
            keysManager.syncBrokerAuthServerKeysFromCacheToDisk();
        }

        // load portal OAuth 2.0 clients
        OAuth2ClientManager portalOauth2ClientManager = injector.getInstance(Key.get(OAuth2ClientManager.class, Names.named("PortalOAuth2ClientManager")));
        // The named binding picks the portal manager; the agent manager below shares the same type
        // and differs only by name.
        portalOauth2ClientManager.loadClients();
        // load agent OAuth 2.0 clients
        OAuth2ClientManager agentOauth2ClientManager = injector.getInstance(Key.get(OAuth2ClientManager.class, Names.named("AgentOAuth2ClientManager")));
        agentOauth2ClientManager.loadClients();
        // load agent software statements
        SoftwareStatementManager softwareStatementManager = injector.getInstance(SoftwareStatementManager.class);
        softwareStatementManager.loadSoftwareStatements();

        // Consumers are registered and sweepers scheduled before any server starts, so both are
        // active before the first request arrives.
        setUpBrokerMessageConsumers(injector);
        SweeperScheduler sweeperScheduler = scheduleSweepers(injector);

        // The agent server starts first; a failure here, for example a port already in use, throws
        // before the hook is added and call returns -1.
        agentToBrokerServer.start();
        clientToBrokerServer.start();
        if (gatewayToBrokerServer != null) {
            gatewayToBrokerServer.start();
        }
        // The hook receives every component it tears down; gatewayToBrokerServer and eventExecutor
        // may be null and the hook checks both.
        addShutdownHook(injector.getInstance(Ignite.class),
                clientToBrokerServer,
                agentToBrokerServer,
                gatewayToBrokerServer,
                sweeperScheduler,
                injector.getInstance(AgentManager.class),
                portalOauth2ClientManager,
                agentOauth2ClientManager,
                softwareStatementManager,
                eventExecutor);

        // Started after all servers, and only when a profiling group name is configured.
        startProfiler(conf.getProfilingGroupName());

        // Blocks the calling thread until the agent server stops, for instance when the shutdown
        // hook stops it; only the agent server is joined.
        agentToBrokerServer.join();

        return 0;
    }

    /**
     * Registers a local Ignite listener that reloads every persistable cache from the external
     * database each time a node leaves or fails.
     */
    private void reloadCacheOnClusterNodeFailEvent(Injector injector, ExecutorService eventExecutor) {
        IgniteEvents events = injector.getInstance(Ignite.class).events();

        // The intersection cast makes the lambda implement Serializable as well as
        // IgnitePredicate. The event itself is not inspected, so every left or failed node
        // triggers a full reload of all caches.
        IgnitePredicate<DiscoveryEvent> localListener = (IgnitePredicate & Serializable) evt -> {
            log.info("A node left the cluster, reloading cache entries from the external database.");
            // The database work is handed to the single-thread executor so the listener returns at
            // once instead of blocking Ignite's event delivery.
            eventExecutor.execute(() -> {
                for (Class<? extends BaseDaoIgnite<?>> persistableClass : PERSISTABLE_CACHES_LIST) {
                    injector.getInstance(persistableClass).loadCacheFromDB();
                }
            });
            // Returning true keeps the listener subscribed; Ignite removes a local listener whose
            // predicate returns false.
            return true;
        };

        // Both a graceful leave and a detected failure trigger the same reload.
        events.localListen(localListener, EventType.EVT_NODE_LEFT, EventType.EVT_NODE_FAILED);
    }

    /**
     * Starts a profiler with heap summaries under the given group name; a blank or null name skips
     * it and logs at debug level.
     */
    private void startProfiler(final String profilingGroupName) {
        if (StringUtils.isBlank(profilingGroupName)) {
            log.debug("Profiler not started.");
            return;
        }
        log.info("Starting the profiler");
        Profiler.builder()
                .profilingGroupName(profilingGroupName)
                .withHeapSummary(true)
                .build()
                .start();
    }

    /**
     * Builds the gateway HTTPS server; it is only called when the gateway is enabled, which is
     * when checkProperties has verified its port and key store.
     */
    private Server buildGatewayToBrokerServer(final Injector injector, final ConfigurationProperties conf) {
        Server server = new Server();
        SslContextFactory.Server sslContextFactory =
                configureSslContextFactory(conf.getGatewayToBrokerConnectorKeyStoreFile(),
                        conf.getGatewayToBrokerConnectorKeyStorePass(), conf.getTlsCiphers());

        // Mutual TLS: with client auth on, the connector rejects handshakes from clients without a
        // certificate trusted by this store.
        if (conf.isEnableTlsClientAuthGateway()) {
            sslContextFactory.setTrustStorePath(conf.getGatewayToBrokerConnectorTrustStoreFile().toString());
            sslContextFactory.setTrustStorePassword(conf.getGatewayToBrokerConnectorTrustStorePass());
            sslContextFactory.setNeedClientAuth(true);
        }

        configureHttpsConnector(server, conf.getGatewayToBrokerConnectorBindHost(),
                conf.getGatewayToBrokerConnectorHttpsPort(), sslContextFactory);

        // Serves the gateway REST application through a RESTEasy handler.
        ServletContextHandler handler = JettyUtils
                .getRESTEasyHandler(GatewayToBrokerApplication.class.getCanonicalName());
        server.setHandler(handler);
        return server;
    }

    /**
     * Builds the agent HTTPS server: the agent REST application plus a WebSocket servlet for agent
     * messages on the same handler and port.
     */
    private Server buildAgentToBrokerServer(final Injector injector, final ConfigurationProperties conf) {
        Server server = new Server();
        SslContextFactory.Server sslContextFactory =
                configureSslContextFactory(conf.getAgentToBrokerConnectorKeyStoreFile(),
                        conf.getAgentToBrokerConnectorKeyStorePass(), conf.getTlsCiphers());
        configureHttpsConnector(server, conf.getAgentToBrokerConnectorBindHost(),
                conf.getAgentToBrokerConnectorHttpsPort(), sslContextFactory);

        // Taken from the injector so the servlet gets its dependencies injected.
        SessionManagerSocketServlet socketServlet = injector.getInstance(SessionManagerSocketServlet.class);

        ServletContextHandler handler = JettyUtils.getRESTEasyHandler(AgentToBrokerApplication.class.getCanonicalName());
        server.setHandler(handler);

        // The servlet is registered after the handler is set on the server, under the holder name
        // ws-events at the path /agent/messages.
        ServletHolder holderEvents = new ServletHolder("ws-events", socketServlet);
        handler.addServlet(holderEvents, "/agent/messages");
        return server;
    }

    /**
     * Builds the client HTTPS server carrying only the client REST application.
     */
    private Server buildClientToBrokerServer(final Injector injector, final ConfigurationProperties conf) {
        Server server = new Server();
        SslContextFactory.Server sslContextFactory =
                configureSslContextFactory(conf.getClientToBrokerConnectorKeyStoreFile(),
                        conf.getClientToBrokerConnectorKeyStorePass(), conf.getTlsCiphers());

        configureHttpsConnector(server, conf.getClientToBrokerConnectorBindHost(),
                conf.getClientToBrokerConnectorHttpsPort(), sslContextFactory);

        ServletContextHandler handler = JettyUtils.getRESTEasyHandler(ClientToBrokerApplication.class.getCanonicalName());
        server.setHandler(handler);
        return server;
    }

    /**
     * Creates the TLS settings shared by every connector: one key store and password, TLS
     * restricted to version 1.2, and only the configured cipher suites.
     */
    private SslContextFactory.Server configureSslContextFactory(Path keyStore, String keyStorePass,
                                                                final List<String> tlsCiphers) {
        SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
        sslContextFactory.setKeyStorePath(keyStore.toString());
        sslContextFactory.setKeyStorePassword(keyStorePass);
        // TLSv1.0 and TLSv1.1 are excluded and only TLSv1.2 is in the include list, so TLSv1.3 is
        // not offered either.
        sslContextFactory.setExcludeProtocols("TLSv1", "TLSv1.1");
        sslContextFactory.setIncludeProtocols("TLSv1.2");
        // Only suites in this list are enabled; the String[0] argument lets toArray size the array
        // itself.
        sslContextFactory.setIncludeCipherSuites(tlsCiphers.toArray(new String[0]));
        return sslContextFactory;
    }

    /**
     * Adds one TLS connector at the given host and port, speaking HTTP/1.1 over TLS.
     */
    private void configureHttpsConnector(final Server server, String bindHost, int port,
                                         final SslContextFactory.Server sslContextFactory) {
        // Base HTTP settings: https scheme, secure port equal to the listening port, and no server
        // version header in responses.
        final HttpConfiguration httpConfig = new HttpConfiguration();
        httpConfig.setSecureScheme("https");
        httpConfig.setSecurePort(port);
        httpConfig.setSendServerVersion(false);

        // Copies the base settings and adds SecureRequestCustomizer, so requests are marked secure
        // and carry TLS session attributes.
        final HttpConfiguration httpsConfig = new HttpConfiguration(httpConfig);
        httpsConfig.addCustomizer(new SecureRequestCustomizer());
        // Connection factories chain in order: the TLS layer first, handing decrypted traffic to
        // the HTTP/1.1 factory.
        final ServerConnector sslConnector = new ServerConnector(server, new SslConnectionFactory(sslContextFactory,
                HttpVersion.HTTP_1_1.asString()), new HttpConnectionFactory(httpsConfig));
        sslConnector.setPort(port);
        // A null host makes Jetty listen on all interfaces.
        sslConnector.setHost(bindHost);
        server.addConnector(sslConnector);
    }

    /**
     * Creates every directory the broker writes keys, clients and statements to, then restricts
     * the broker data directory to its owner.
     */
    private void createDirectories(final BrokerConfiguration brokerConfiguration) throws IOException {
        // getParent returns null for a path with no parent component, so those cases are skipped
        // rather than failing.
        Path path = brokerConfiguration.getAuthServersJwksFilePath().getParent();
        if (path != null) {
            mkDirs(path);
        }
        mkDirs(brokerConfiguration.getConnectSessionPrivateKeysPath());
        mkDirs(brokerConfiguration.getConnectSessionPublicKeysPath());
        mkDirs(brokerConfiguration.getAgentPublicKeysPath());
        mkDirs(brokerConfiguration.getAgentPrivateKeysPath());
        mkDirs(brokerConfiguration.getSoftwareStatementsPath());

        path = brokerConfiguration.getDcvBrokerApiPrivateKeyFilePath().getParent();
        if (path != null) {
            mkDirs(path);
        }
        mkDirs(brokerConfiguration.getPortalOAuth2ClientsPath());
        mkDirs(brokerConfiguration.getAgentOAuth2ClientsPath());
        mkDirs(brokerConfiguration.getPubKeysPath());
        mkDirs(brokerConfiguration.getTempFolderPath());
        // Done last, after the subdirectories exist. Only this one directory's permissions change,
        // not its contents; on a file system without POSIX attributes
        // Files.setPosixFilePermissions throws UnsupportedOperationException.
        setDirAccessibleOnlyToOwner(brokerConfiguration.getBrokerDataPath());
    }

    /**
     * Any existing entry at the path, file or directory, counts as present and is left alone.
     * Otherwise mkdirs creates missing parents too, and a false result becomes a RuntimeException
     * that stops startup.
     */
    private void mkDirs(Path path) {
        if (path.toFile().exists()) {
            log.debug("{} already exists, skipping creating.", path);
            return;
        }
        final boolean success = path.toFile().mkdirs();
        if (!success) {
            throw new RuntimeException("Could not create " + path);
        }
        log.info("Created directory {}.", path);
    }

    private void setDirAccessibleOnlyToOwner(Path path) throws IOException {
        // Owner may read, write and enter; group and others get no access.
        String perm = "rwx------";
        Set<PosixFilePermission> permissions = PosixFilePermissions.fromString(perm);
        Files.setPosixFilePermissions(path, permissions);
    }

    /**
     * Schedules nine sweepers, each with its own period read from BrokerConfiguration, and returns
     * the scheduler so the shutdown hook can stop it.
     */
    private SweeperScheduler scheduleSweepers(Injector injector) {
        BrokerConfiguration brokerConfiguration = injector.getInstance(BrokerConfiguration.class);
        SweeperScheduler sweeperScheduler = injector.getInstance(SweeperScheduler.class);
        sweeperScheduler.schedule(injector.getInstance(AgentSessionSweeper.class),
                brokerConfiguration.getAgentSessionSweeperPeriod());
        sweeperScheduler.schedule(injector.getInstance(CreateSessionCustomerRequestSweeper.class),
                brokerConfiguration.getCreateSessionSweeperPeriod());
        sweeperScheduler.schedule(injector.getInstance(DeleteSessionCustomerRequestSweeper.class),
                brokerConfiguration.getDeleteSessionSweeperPeriod());
        sweeperScheduler.schedule(injector.getInstance(SessionLifecycleSweeper.class),
                brokerConfiguration.getSessionLifecycleSweeperPeriod());
        sweeperScheduler.schedule(injector.getInstance(UpdateSessionPermissionsRequestSweeper.class),
                brokerConfiguration.getUpdateSessionPermissionsSweeperPeriod());
        sweeperScheduler.schedule(injector.getInstance(DcvServerSweeper.class),
                brokerConfiguration.getDcvServerSweeperPeriod());
        sweeperScheduler.schedule(injector.getInstance(MetricsSweeper.class),
                brokerConfiguration.getMetricsSweeperPeriod());
        sweeperScheduler.schedule(injector.getInstance(AgentOAuth2ClientSweeper.class),
                brokerConfiguration.getAgentOAuth2ClientSweeperPeriod());
        sweeperScheduler.schedule(injector.getInstance(CertificateSweeper.class),
                brokerConfiguration.getCertificateSweeperPeriod());
        log.info("All sweepers scheduled.");
        return sweeperScheduler;
    }

    /**
     * Wires message consumers: one on BrokerAgentProxy for proxy messages and the rest on Topic,
     * each under a fixed topic name. Publishers must use exactly the same strings for their
     * messages to reach these consumers.
     */
    private void setUpBrokerMessageConsumers(Injector injector) {
        BrokerAgentProxy brokerAgentProxy = injector.getInstance(BrokerAgentProxy.class);

        BrokerAgentProxyMessageConsumer brokerAgentProxyMessageConsumer =
                injector.getInstance(BrokerAgentProxyMessageConsumer.class);
        // Proxy messages use their own channel rather than a named topic.
        brokerAgentProxy.listenForProxyMessage(brokerAgentProxyMessageConsumer);
        Topic topic = injector.getInstance(Topic.class);

        ConnectSessionKeysRotationConsumer connectSessionKeysRotationConsumer =
                injector.getInstance(ConnectSessionKeysRotationConsumer.class);
        topic.listen("ConnectSessionKeysRotationTopic", connectSessionKeysRotationConsumer);

        log.info("Listening for BrokerAgentProxyMessage messages.");

        RegisterJwkUrlConsumer registerJwkUrlConsumer = injector.getInstance(RegisterJwkUrlConsumer.class);
        // Topic names are matched as given, so this string has to match the publishing side
        // character for character.
        topic.listen("RegisterJwlUrlTopic", registerJwkUrlConsumer);
        log.info("Listening for RegisterJwkUrl messages.");

        DeleteJwkUrlConsumer deleteJwkUrlConsumer = injector.getInstance(DeleteJwkUrlConsumer.class);
        topic.listen("DeleteJwlUrlTopic", deleteJwkUrlConsumer);
        log.info("Listening for DeleteJwkUrl messages.");

        AgentOAuth2ClientDeleteConsumer agentOAuth2ClientDeleteConsumer =
                injector.getInstance(AgentOAuth2ClientDeleteConsumer.class);
        topic.listen("AgentOAuth2ClientDeleteTopic", agentOAuth2ClientDeleteConsumer);
        log.info("Listening for DeleteClient messages.");

        RenewBrokerAuthServerKeysConsumer renewBrokerAuthServerKeysConsumer = injector.getInstance(RenewBrokerAuthServerKeysConsumer.class);
        topic.listen("BrokerAuthServerKeysRenewed", renewBrokerAuthServerKeysConsumer);
        log.info("Listening for RenewBrokerAuthServerKeys messages.");

        AgentOAuth2ClientUpdateConsumer agentOAuth2ClientUpdateConsumer = injector.getInstance(AgentOAuth2ClientUpdateConsumer.class);
        topic.listen("AgentOAuth2ClientUpdateTopic", agentOAuth2ClientUpdateConsumer);
        log.info("Listening for AgentOAuth2ClientUpdate messages.");

        PortalOAuth2ClientUpdateConsumer portalOAuth2ClientUpdateConsumer = injector.getInstance(PortalOAuth2ClientUpdateConsumer.class);
        topic.listen("PortalOAuth2ClientUpdateTopic", portalOAuth2ClientUpdateConsumer);
        log.info("Listening for PortalOAuth2ClientUpdate messages.");

        SoftwareStatementUpdateConsumer softwareStatementUpdateConsumer = injector.getInstance(SoftwareStatementUpdateConsumer.class);
        topic.listen("SoftwareStatementUpdateTopic", softwareStatementUpdateConsumer);
        log.info("Listening for SoftwareStatementUpdate messages.");
    }

    /**
     * De-registers every agent session the manager reports. A failure on one agent is logged and
     * the loop moves on to the next.
     */
    private static void deregisterAgents(final AgentManager agentManager) {
        for (AgentSession agentSession : agentManager.getAllAgentSessions()) {
            log.info("Shutting down, de-registering agent {}.", agentSession.getAgentId());
            try {
                agentManager.deregisterAgent(agentSession.getAgentId());
            } catch (Exception e) {
                log.error("An error occurred while de-registering agent.", e);
            }
        }
    }

    /**
     * Registers one JVM shutdown hook that stops the broker in order: gateway server, agent
     * server, agent de-registration, client server, three cache-to-disk flushes, sweepers, event
     * executor, Ignite. Each step up to the flushes has its own try, so one failure is logged
     * without skipping the rest.
     */
    private static void addShutdownHook(final Ignite ignite, final Server clientToBrokerServer,
                                        final Server agentToBrokerServer,
                                        final Server gatewayToBrokerServer,
                                        final SweeperScheduler sweeperScheduler,
                                        final AgentManager agentManager,
                                        final OAuth2ClientManager portalOauth2ClientManager,
                                        final OAuth2ClientManager agentOauth2ClientManager,
                                        final SoftwareStatementManager softwareStatementManager,
                                        final ExecutorService eventExecutor) {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {

            // The gateway server exists only when the gateway was enabled, so null is skipped.
            if (gatewayToBrokerServer != null) {
                try {
                    log.info("Shutting down gatewayToBrokerServer.");
                    gatewayToBrokerServer.stop();
                } catch (Exception e) {
                    log.error("An error occurred while shutting down jetty.", e);
                }
            }

            try {
                log.info("Shutting down agentToBrokerServer.");
                // The agent server stops before agents are de-registered, so no agent traffic
                // arrives through it during de-registration; stopping it also lets startBroker's
                // join return.
                agentToBrokerServer.stop();
            } catch (Exception e) {
                log.error("An error occurred while shutting down jetty.", e);
            }

            try {
                log.info("De-registering agents.");
                deregisterAgents(agentManager);
            } catch (Exception e) {
                log.error("An error occurred while de-registering agents.", e);
            }

            // The client server stops after agent de-registration, so client requests are served
            // until then.
            try {
                log.info("Shutting down clientToBrokerServer.");
                clientToBrokerServer.stop();
            } catch (Exception e) {
                log.error("An error occurred while shutting down jetty.", e);
            }

            // The three flushes run after all servers stop, so no request changes the caches while
            // they are written to disk.
            try {
                log.info("Flushing portal oauth2 clients from cache to disk.");
                portalOauth2ClientManager.syncFromCacheToDisk();
            } catch (Exception e) {
                log.error("An error occurred while flushing portal oauth2 clients from cache to disk.", e);
            }

            try {
                log.info("Flushing agent oauth2 clients from cache to disk.");
                agentOauth2ClientManager.syncFromCacheToDisk();
            } catch (Exception e) {
                log.error("An error occurred while flushing agent oauth2 clients from cache to disk.", e);
            }

            try {
                log.info("Flushing agent software statements from cache to disk.");
                softwareStatementManager.syncFromCacheToDisk();
            } catch (Exception e) {
                log.error("An error occurred while flushing software statements from cache to disk.", e);
            }
            // Sweepers stop after the flushes; the log line follows the call.
            sweeperScheduler.shutdown();
            log.info("Shutting down sweepers.");

            if (eventExecutor != null) {
                // shutdown refuses new reload tasks but does not wait for a reload already
                // running.
                eventExecutor.shutdown();
                log.info("Shutting down eventExecutor.");
            }

            // Ignite is closed last, after every syncFromCacheToDisk call and after the sweepers
            // and executor have been told to stop.
            ignite.close();
            log.info("Shutting down ignite instance.");
        }));
    }
}
