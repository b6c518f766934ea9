package main.commands;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

/**
 * Represents the user configuration in the configuration file (properties file).
 */
@Slf4j
public class ConfigurationProperties {
    /**
     * This file name is resolved under the working path, not next to the main configuration file.
     */
    private static final String DEFAULT_PROPERTIES_FILE_NAME = "default-session-manager-broker.properties";

    /**
     * These ciphers are used only when tls-ciphers is absent. The list is immutable.
     */
    private static final List<String> DEFAULT_TLS_CIPHERS = ImmutableList.of(
        "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
        "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
        "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
        "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384"
    );

    /**
     * This is the byte size used when session-screenshot-cache-max-size-bytes is absent.
     */
    private static final long DEFAULT_SESSION_SCREENSHOT_CACHE_MAX_SIZE_BYTES = 147_947_520L;
    /**
     * This value is not read from the file; getClusterJoinTimeout always returns it.
     */
    private static final Duration DEFAULT_CLUSTER_JOIN_TIMEOUT = Duration.ofMinutes(1);  // 1 minute

    private static final String DEFAULT_METRICS_FLEET_NAME_DIMENSION = "default";
    private static final Path DEFAULT_WORKING_PATH = Paths.get("/tmp");
    private static final int DEFAULT_BROKER_TO_BROKER_PORT = 47100;
    private static final int DEFAULT_CLI_TO_BROKER_PORT = 47200;
    private static final int DEFAULT_BROKER_TO_BROKER_DISCOVERY_PORT = 47500;
    private static final long DEFAULT_BROKER_TO_BROKER_MEMORY_MAX_SIZE_MB = 4096;
    /**
     * This is a fixed ceiling returned by getMaximumNumberOfRetriesOnFailure. It is not compared
     * here with create-sessions-number-of-retries-on-failure.
     */
    private static final int MAXIMUM_NUMBER_OF_RETRIES_ON_FAILURE = 5;
    /**
     * This is a fixed limit. The configured autorun-file-arguments-max-size is not checked against
     * it in this class.
     */
    private static final int AUTORUN_FILE_ARGUMENTS_MAX_SIZE_LIMIT = 100;
    /**
     * This is a fixed limit. The configured autorun-file-arguments-max-argument-length is not
     * checked against it in this class.
     */
    private static final int AUTORUN_FILE_ARGUMENTS_MAX_ARGUMENT_LENGTH_LIMIT = 1024;

    /**
     * This means all IPv4 interfaces. It is the fallback for the client, agent and gateway bind
     * hosts only.
     */
    private static final String DEFAULT_BIND_HOST = "0.0.0.0";

    public static final String CONNECT_SESSION_TOKEN_DURATION_MINUTES = "connect-session-token-duration-minutes";
    public static final String DELETE_SESSION_DURATION_HOURS = "delete-session-duration-hours";
    public static final String DELETE_SESSION_DURATION_SECONDS = "delete-session-duration-seconds";
    public static final String ENABLE_AUTHORIZATION_SERVER = "enable-authorization-server";
    public static final String ENABLE_AUTHORIZATION = "enable-authorization";
    public static final String JETTY_CONFIGURATION = "jetty-configuration";

    public static final String WORKING_PATH = "session-manager-working-path";

    public static final String ENABLE_AGENT_AUTHORIZATION = "enable-agent-authorization";
    public static final String ENABLE_PERSISTENCE = "enable-persistence";
    public static final String PERSISTENCE_DB = "persistence-db";
    public static final String DYNAMODB_REGION = "dynamodb-region";
    public static final String DYNAMODB_TABLE_RCU = "dynamodb-table-rcu";
    public static final String DYNAMODB_TABLE_WCU = "dynamodb-table-wcu";
    public static final String DYNAMODB_TABLE_NAME_PREFIX = "dynamodb-table-name-prefix";
    public static final String JDBC_CONNECTION_URL = "jdbc-connection-url";

    public static final String JDBC_USER = "jdbc-user";
    public static final String JDBC_PASSWORD = "jdbc-password";

    public static final String CLIENT_TO_BROKER_CONNECTOR_HTTPS_PORT = "client-to-broker-connector-https-port";
    public static final String CLIENT_TO_BROKER_CONNECTOR_HTTP_PORT = "client-to-broker-connector-http-port";
    public static final String CLIENT_TO_BROKER_CONNECTOR_BIND_HOST = "client-to-broker-connector-bind-host";
    public static final String CLIENT_TO_BROKER_CONNECTOR_KEY_STORE_FILE = "client-to-broker-connector-key-store-file";
    public static final String CLIENT_TO_BROKER_CONNECTOR_KEY_STORE_PASS = "client-to-broker-connector-key-store-pass";

    public static final String AGENT_TO_BROKER_CONNECTOR_HTTPS_PORT = "agent-to-broker-connector-https-port";
    public static final String AGENT_TO_BROKER_CONNECTOR_HTTP_PORT = "agent-to-broker-connector-http-port";
    public static final String AGENT_TO_BROKER_CONNECTOR_BIND_HOST = "agent-to-broker-connector-bind-host";
    public static final String AGENT_TO_BROKER_CONNECTOR_KEY_STORE_FILE = "agent-to-broker-connector-key-store-file";
    public static final String AGENT_TO_BROKER_CONNECTOR_KEY_STORE_PASS = "agent-to-broker-connector-key-store-pass";

    public static final String ENABLE_GATEWAY = "enable-gateway";
    public static final String GATEWAY_TO_BROKER_CONNECTOR_HTTPS_PORT = "gateway-to-broker-connector-https-port";
    public static final String GATEWAY_TO_BROKER_CONNECTOR_BIND_HOST = "gateway-to-broker-connector-bind-host";
    public static final String GATEWAY_TO_BROKER_CONNECTOR_KEY_STORE_FILE = "gateway-to-broker-connector-key-store-file";
    public static final String GATEWAY_TO_BROKER_CONNECTOR_KEY_STORE_PASS = "gateway-to-broker-connector-key-store-pass";
    public static final String ENABLE_TLS_CLIENT_AUTH_GATEWAY = "enable-tls-client-auth-gateway";
    public static final String GATEWAY_TO_BROKER_CONNECTOR_TRUST_STORE_FILE = "gateway-to-broker-connector-trust-store-file";
    public static final String GATEWAY_TO_BROKER_CONNECTOR_TRUST_STORE_PASS = "gateway-to-broker-connector-trust-store-pass";

    public static final String BROKER_TO_BROKER_PORT = "broker-to-broker-port";
    public static final String CLI_TO_BROKER_PORT = "cli-to-broker-port";
    public static final String BROKER_TO_BROKER_BIND_HOST = "broker-to-broker-bind-host";
    public static final String BROKER_TO_BROKER_DISCOVERY_PORT = "broker-to-broker-discovery-port";
    public static final String BROKER_TO_BROKER_DISCOVERY_ADDRESSES = "broker-to-broker-discovery-addresses";
    public static final String BROKER_TO_BROKER_DISCOVERY_MULTICAST_GROUP = "broker-to-broker-discovery-multicast-group";
    public static final String BROKER_TO_BROKER_DISCOVERY_MULTICAST_PORT = "broker-to-broker-discovery-multicast-port";
    public static final String BROKER_TO_BROKER_DISCOVERY_AWS_REGION = "broker-to-broker-discovery-aws-region";
    public static final String BROKER_TO_BROKER_DISCOVERY_AWS_ALB_TARGET_GROUP_ARN = "broker-to-broker-discovery-aws-alb-target-group-arn";
    public static final String BROKER_TO_BROKER_TLS_STRICT = "broker-to-broker-tls-strict";
    public static final String BROKER_TO_BROKER_DISTRIBUTED_MEMORY_MAX_SIZE_MB = "broker-to-broker-distributed-memory-max-size-mb";

    public static final String BROKER_TO_BROKER_KEY_STORE_FILE = "broker-to-broker-key-store-file";
    public static final String BROKER_TO_BROKER_KEY_STORE_PASS = "broker-to-broker-key-store-pass";
    public static final String BROKER_TO_BROKER_CONNECTION_LOGIN = "broker-to-broker-connection-login";
    public static final String BROKER_TO_BROKER_CONNECTION_PASS = "broker-to-broker-connection-pass";

    public static final String ENABLE_CLOUD_WATCH_METRICS = "enable-cloud-watch-metrics";
    public static final String CLOUD_WATCH_REGION = "cloud-watch-region";
    /**
     * The key read from the file is "enable-validate-authentication-token", without a throttling
     * suffix.
     */
    public static final String ENABLE_VALIDATE_AUTHENTICATION_TOKEN_THROTTLING = "enable-validate-authentication-token";

    public static final String METRICS_FLEET_NAME_DIMENSION = "metrics-fleet-name-dimension";

    private static final String TLS_CIPHERS = "tls-ciphers";
    private static final String ENABLE_API_YAML = "enable-api-yaml";
    private static final String PROFILING_GROUP_NAME = "profiling-group-name";

    private static final String SESSION_SCREENSHOT_CACHE_MAX_SIZE_BYTES = "session-screenshot-cache-max-size-bytes";
    public static final String SESSION_SCREENSHOT_MAX_WIDTH = "session-screenshot-max-width";
    public static final String SESSION_SCREENSHOT_MAX_HEIGHT = "session-screenshot-max-height";
    public static final String SESSION_SCREENSHOT_FORMAT = "session-screenshot-format";

    public static final String CREATE_SESSIONS_QUEUE_MAX_SIZE = "create-sessions-queue-max-size";
    public static final String CREATE_SESSIONS_QUEUE_MAX_TIME_SECONDS = "create-sessions-queue-max-time-seconds";
    public static final String MAX_API_REQUESTS_PER_SECOND = "max-api-requests-per-second";
    public static final String CREATE_SESSIONS_NUMBER_OF_RETRIES_ON_FAILURE = "create-sessions-number-of-retries-on-failure";
    public static final String ENABLE_THROTTLING_FORWARDED_FOR_HEADER = "enable-throttling-forwarded-for-header";
    public static final String ENABLE_DCV_SESSION_OWNER_VALIDATION = "enable-dcv-session-owner-validation";

    public static final String AUTORUN_FILE_ARGUMENTS_MAX_SIZE = "autorun-file-arguments-max-size";
    public static final String AUTORUN_FILE_ARGUMENTS_MAX_ARGUMENT_LENGTH = "autorun-file-arguments-max-argument-length";

    public static final String SECONDS_BEFORE_DELETING_UNREACHABLE_DCV_SERVER = "seconds-before-deleting-unreachable-dcv-server";
    public static final String SECONDS_BEFORE_DELETING_SESSIONS_UNREACHABLE_SERVER = "seconds-before-deleting-sessions-unreachable-server";

    public static final String ENABLE_DCV_SESSION_SUB_STATES = "enable-dcv-session-sub-states";

    /**
     * Values of these keys are logged as "*". Every other key is logged at info level exactly as
     * read, including the JDBC user and the broker-to-broker login, so any new secret key has to
     * be added here.
     */
    private static final Set<String> MASKED_PROPERTIES = ImmutableSet.of(
            CLIENT_TO_BROKER_CONNECTOR_KEY_STORE_PASS,
            AGENT_TO_BROKER_CONNECTOR_KEY_STORE_PASS,
            BROKER_TO_BROKER_KEY_STORE_PASS,
            BROKER_TO_BROKER_CONNECTION_PASS,
            GATEWAY_TO_BROKER_CONNECTOR_KEY_STORE_PASS,
            GATEWAY_TO_BROKER_CONNECTOR_TRUST_STORE_PASS,
            JDBC_PASSWORD
    );

    /**
     * Every field is assigned in loadConfigFile, so the initial values given below are always
     * overwritten.
     */
    private Integer brokerToBrokerPort;
    private String brokerToBrokerBindHost;
    private Integer brokerToBrokerDiscoveryPort;
    private List<String> brokerToBrokerDiscoveryAddresses;
    private String brokerToBrokerDiscoveryMulticastGroup;
    private Integer brokerToBrokerDiscoveryMulticastPort;
    private String brokerToBrokerDiscoveryAwsRegion;
    private String brokerToBrokerDiscoveryAwsAlbTagetGroupArn;
    private Boolean brokerToBrokerTlsStrict = true;
    private Long brokerToBrokerDistributedMemoryMaxSizeMb;
    private Path brokerToBrokerKeyStoreFile = null;
    private String brokerToBrokerKeyStorePass;
    private String brokerToBrokerConnectionLogin = null;
    private String brokerToBrokerConnectionPass;

    private boolean enableAuthorizationServer = true;
    private boolean enableAuthorization = true;
    private boolean enableAgentAuthorization = true;
    private boolean enablePersistence = false;
    private String persistenceDb;

    private String dynamoDBRegion;
    private Long dynamoDBTableRCU;
    private Long dynamoDBTableWCU;
    private String dynamoDBTableNamePrefix;

    private String jdbcConnectionUrl;
    private String jdbcUser;
    private String jdbcPassword;

    private Integer clientToBrokerConnectorHttpsPort;
    private Integer clientToBrokerConnectorHttpPort;
    private String  clientToBrokerConnectorBindHost;
    private Path clientToBrokerConnectorKeyStoreFile;
    private String clientToBrokerConnectorKeyStorePass;

    private Integer agentToBrokerConnectorHttpsPort;
    private Integer agentToBrokerConnectorHttpPort;
    private String  agentToBrokerConnectorBindHost;
    private Path agentToBrokerConnectorKeyStoreFile;
    private String agentToBrokerConnectorKeyStorePass;

    private boolean enableGateway;
    private Integer gatewayToBrokerConnectorHttpsPort;
    private String gatewayToBrokerConnectorBindHost;
    private Path gatewayToBrokerConnectorKeyStoreFile;
    private String gatewayToBrokerConnectorKeyStorePass;
    private boolean enableTlsClientAuthGateway;
    private Path gatewayToBrokerConnectorTrustStoreFile;
    private String gatewayToBrokerConnectorTrustStorePass;

    private Integer connectSessionTokenDurationMinutes;
    private Integer deleteSessionDurationHours;
    private Integer deleteSessionDurationSeconds;
    private Path jettyConfiguration;
    private Path workingPath;
    private boolean enableCloudWatchMetrics;
    private String cloudWatchRegion;
    private boolean enableValidateAuthenticationTokenThrottling;
    private List<String> tlsCiphers;
    private String metricsFleetNameDimension;
    private boolean enableApiYaml;
    private Integer cliToBrokerPort;
    private String profilingGroupName;

    private long sessionScreenshotDistributedCacheMaxSizeBytes;
    private Long sessionScreenshotMaxWidth;
    private Long sessionScreenshotMaxHeight;
    private String sessionScreenshotFormat;
    private Long createSessionsQueueMaxSize;
    private Long createSessionsQueueMaxTimeSeconds;
    private Integer maxApiRequestsPerSecond;
    private Integer createSessionsNumberOfRetriesOnFailure;
    private Boolean enableThrottlingForwardedForHeader;
    private boolean enableDcvSessionOwnerValidation;
    private Integer autorunFileArgumentsMaxSize;
    private Integer autorunFileArgumentsMaxArgumentLength;
    private Long secondsBeforeDeletingUnreachableDcvServer;
    private Long secondsBeforeDeletingSessionsUnreachableServer;
    private boolean enableDcvSessionSubstates;

    /**
     * Construct the user configuration from the properties configuration file.
     * @param configurationFilePath The path to the configuration file.
     * @throws IOException If the file is not found or an error occurs reading it.
     */
    public ConfigurationProperties(final Path configurationFilePath) throws IOException {
        // A null path fails here with IllegalArgumentException before any file access.
        Preconditions.checkArgument(configurationFilePath != null);

        loadConfigFile(configurationFilePath);
    }

    private void loadConfigFile(final Path configurationFilePath) throws IOException {
        try (InputStream input = new FileInputStream(configurationFilePath.toFile())) {
            final Properties properties = new Properties();

            // load a properties file
            properties.load(input);

            // The working path is read first because loadDefaultKeyStorePathAndPasswords builds
            // the defaults file location from it; moving this line below the key store fallback
            // would make that lookup use a null path.
            workingPath = loadPath(properties, WORKING_PATH).orElse(DEFAULT_WORKING_PATH);

            enableAuthorizationServer = loadBoolean(properties, ENABLE_AUTHORIZATION_SERVER).orElse(true);
            // Because of loadBoolean, any value other than "true" turns authorization off, not
            // only "false".
            enableAuthorization = loadBoolean(properties, ENABLE_AUTHORIZATION).orElse(true);
            enableAgentAuthorization = loadBoolean(properties, ENABLE_AGENT_AUTHORIZATION).orElse(true);
            enablePersistence = loadBoolean(properties, ENABLE_PERSISTENCE).orElse(false);
            persistenceDb = loadString(properties, PERSISTENCE_DB).orElse(null);

            dynamoDBRegion = loadString(properties, DYNAMODB_REGION).orElse(null);
            dynamoDBTableRCU = loadLong(properties, DYNAMODB_TABLE_RCU).orElse(null);
            dynamoDBTableWCU = loadLong(properties, DYNAMODB_TABLE_WCU).orElse(null);
            dynamoDBTableNamePrefix = loadString(properties, DYNAMODB_TABLE_NAME_PREFIX).orElse(null);

            jdbcConnectionUrl = loadString(properties, JDBC_CONNECTION_URL).orElse(null);
            jdbcUser = loadString(properties, JDBC_USER).orElse(null);
            jdbcPassword = loadString(properties, JDBC_PASSWORD).orElse(null);

            jettyConfiguration = loadPath(properties, JETTY_CONFIGURATION).orElse(null);

            connectSessionTokenDurationMinutes = loadInteger(properties, CONNECT_SESSION_TOKEN_DURATION_MINUTES).orElse(null);
            deleteSessionDurationHours = loadInteger(properties, DELETE_SESSION_DURATION_HOURS).orElse(null);
            deleteSessionDurationSeconds = loadInteger(properties, DELETE_SESSION_DURATION_SECONDS).orElse(null);

            clientToBrokerConnectorHttpsPort = loadInteger(properties, CLIENT_TO_BROKER_CONNECTOR_HTTPS_PORT).orElse(null);
            clientToBrokerConnectorHttpPort = null;
            clientToBrokerConnectorBindHost = loadString(properties, CLIENT_TO_BROKER_CONNECTOR_BIND_HOST).orElse(DEFAULT_BIND_HOST);
            clientToBrokerConnectorKeyStoreFile = loadPath(properties, CLIENT_TO_BROKER_CONNECTOR_KEY_STORE_FILE).orElse(null);
            clientToBrokerConnectorKeyStorePass = loadString(properties, CLIENT_TO_BROKER_CONNECTOR_KEY_STORE_PASS).orElse(null);

            agentToBrokerConnectorHttpsPort = loadInteger(properties, AGENT_TO_BROKER_CONNECTOR_HTTPS_PORT).orElse(null);
            agentToBrokerConnectorHttpPort = null;
            agentToBrokerConnectorBindHost = loadString(properties, AGENT_TO_BROKER_CONNECTOR_BIND_HOST).orElse(DEFAULT_BIND_HOST);
            agentToBrokerConnectorKeyStoreFile = loadPath(properties, AGENT_TO_BROKER_CONNECTOR_KEY_STORE_FILE).orElse(null);
            agentToBrokerConnectorKeyStorePass = loadString(properties, AGENT_TO_BROKER_CONNECTOR_KEY_STORE_PASS).orElse(null);

            enableGateway = loadBoolean(properties, ENABLE_GATEWAY).orElse(false);  // disabled by default
            gatewayToBrokerConnectorHttpsPort = loadInteger(properties, GATEWAY_TO_BROKER_CONNECTOR_HTTPS_PORT).orElse(null);
            gatewayToBrokerConnectorBindHost = loadString(properties, GATEWAY_TO_BROKER_CONNECTOR_BIND_HOST).orElse(DEFAULT_BIND_HOST);
            gatewayToBrokerConnectorKeyStoreFile = loadPath(properties, GATEWAY_TO_BROKER_CONNECTOR_KEY_STORE_FILE).orElse(null);
            gatewayToBrokerConnectorKeyStorePass = loadString(properties, GATEWAY_TO_BROKER_CONNECTOR_KEY_STORE_PASS).orElse(null);
            gatewayToBrokerConnectorTrustStoreFile = loadPath(properties, GATEWAY_TO_BROKER_CONNECTOR_TRUST_STORE_FILE).orElse(null);
            enableTlsClientAuthGateway = loadBoolean(properties, ENABLE_TLS_CLIENT_AUTH_GATEWAY).orElse(false);  // disabled by default
            gatewayToBrokerConnectorTrustStorePass = loadString(properties, GATEWAY_TO_BROKER_CONNECTOR_TRUST_STORE_PASS).orElse(null);

            cliToBrokerPort = loadInteger(properties, CLI_TO_BROKER_PORT).orElse(DEFAULT_CLI_TO_BROKER_PORT);

            brokerToBrokerPort = loadInteger(properties, BROKER_TO_BROKER_PORT).orElse(DEFAULT_BROKER_TO_BROKER_PORT);
            brokerToBrokerBindHost = loadString(properties, BROKER_TO_BROKER_BIND_HOST).orElse(null);
            brokerToBrokerDiscoveryPort = loadInteger(properties, BROKER_TO_BROKER_DISCOVERY_PORT).orElse(DEFAULT_BROKER_TO_BROKER_DISCOVERY_PORT);
            // The empty list is immutable, so callers cannot add addresses to it.
            brokerToBrokerDiscoveryAddresses = loadStringList(properties, BROKER_TO_BROKER_DISCOVERY_ADDRESSES).orElse(Collections.emptyList());
            brokerToBrokerDiscoveryMulticastGroup = loadString(properties, BROKER_TO_BROKER_DISCOVERY_MULTICAST_GROUP).orElse(null);
            brokerToBrokerDiscoveryMulticastPort = loadInteger(properties, BROKER_TO_BROKER_DISCOVERY_MULTICAST_PORT).orElse(null);
            brokerToBrokerDiscoveryAwsRegion = loadString(properties, BROKER_TO_BROKER_DISCOVERY_AWS_REGION).orElse(null);
            brokerToBrokerDiscoveryAwsAlbTagetGroupArn = loadString(properties, BROKER_TO_BROKER_DISCOVERY_AWS_ALB_TARGET_GROUP_ARN).orElse(null);
            brokerToBrokerDistributedMemoryMaxSizeMb = loadLong(properties, BROKER_TO_BROKER_DISTRIBUTED_MEMORY_MAX_SIZE_MB).orElse(DEFAULT_BROKER_TO_BROKER_MEMORY_MAX_SIZE_MB);
            brokerToBrokerTlsStrict = loadBoolean(properties, BROKER_TO_BROKER_TLS_STRICT).orElse(true);  // enabled by default

            brokerToBrokerKeyStoreFile = loadPath(properties, BROKER_TO_BROKER_KEY_STORE_FILE).orElse(null);
            brokerToBrokerKeyStorePass = loadString(properties, BROKER_TO_BROKER_KEY_STORE_PASS).orElse(null);
            brokerToBrokerConnectionLogin = loadString(properties, BROKER_TO_BROKER_CONNECTION_LOGIN).orElse(null);
            brokerToBrokerConnectionPass = loadString(properties, BROKER_TO_BROKER_CONNECTION_PASS).orElse(null);

            metricsFleetNameDimension = loadString(properties, METRICS_FLEET_NAME_DIMENSION).orElse(DEFAULT_METRICS_FLEET_NAME_DIMENSION);
            enableCloudWatchMetrics = loadBoolean(properties, ENABLE_CLOUD_WATCH_METRICS).orElse(false); // disabled by default
            cloudWatchRegion = loadString(properties, CLOUD_WATCH_REGION).orElse(null);
            enableValidateAuthenticationTokenThrottling = loadBoolean(properties, ENABLE_VALIDATE_AUTHENTICATION_TOKEN_THROTTLING).orElse(true); // enabled by default
            tlsCiphers = loadStringList(properties, TLS_CIPHERS).orElse(DEFAULT_TLS_CIPHERS);
            enableApiYaml = loadBoolean(properties, ENABLE_API_YAML).orElse(true); // enabled by default
            profilingGroupName = loadString(properties, PROFILING_GROUP_NAME).orElse(null);

            // This is a primitive long and always holds a value, either the configured size or the
            // default.
            sessionScreenshotDistributedCacheMaxSizeBytes = loadLong(properties, SESSION_SCREENSHOT_CACHE_MAX_SIZE_BYTES).orElse(DEFAULT_SESSION_SCREENSHOT_CACHE_MAX_SIZE_BYTES);
            sessionScreenshotMaxWidth = loadLong(properties, SESSION_SCREENSHOT_MAX_WIDTH).orElse(null);
            sessionScreenshotMaxHeight = loadLong(properties, SESSION_SCREENSHOT_MAX_HEIGHT).orElse(null);
            sessionScreenshotFormat = loadString(properties, SESSION_SCREENSHOT_FORMAT).orElse(null);
            createSessionsQueueMaxSize = loadLong(properties, CREATE_SESSIONS_QUEUE_MAX_SIZE).orElse(null);
            createSessionsQueueMaxTimeSeconds = loadLong(properties, CREATE_SESSIONS_QUEUE_MAX_TIME_SECONDS).orElse(null);

            createSessionsNumberOfRetriesOnFailure = loadInteger(properties, CREATE_SESSIONS_NUMBER_OF_RETRIES_ON_FAILURE).orElse(null);

            // This must run after every key store and trust store field above, the gateway ones
            // included, because the defaults loader checks the gateway pairs for null before
            // replacing them.
            if (allKeyStoresAndPasswordsAreNull()) {
                loadDefaultKeyStorePathAndPasswords();
            }

            enableDcvSessionOwnerValidation = loadBoolean(properties, ENABLE_DCV_SESSION_OWNER_VALIDATION).orElse(true); // enabled by default

            maxApiRequestsPerSecond = loadInteger(properties, MAX_API_REQUESTS_PER_SECOND).orElse(null);
            // No default is applied, so this Boolean is null when the key is absent.
            enableThrottlingForwardedForHeader = loadBoolean(properties, ENABLE_THROTTLING_FORWARDED_FOR_HEADER).orElse(null);

            autorunFileArgumentsMaxSize = loadInteger(properties, AUTORUN_FILE_ARGUMENTS_MAX_SIZE).orElse(null);
            autorunFileArgumentsMaxArgumentLength = loadInteger(properties, AUTORUN_FILE_ARGUMENTS_MAX_ARGUMENT_LENGTH).orElse(null);

            secondsBeforeDeletingUnreachableDcvServer = loadLong(properties, SECONDS_BEFORE_DELETING_UNREACHABLE_DCV_SERVER).orElse(null);
            secondsBeforeDeletingSessionsUnreachableServer = loadLong(properties, SECONDS_BEFORE_DELETING_SESSIONS_UNREACHABLE_SERVER).orElse(null);

            enableDcvSessionSubstates = loadBoolean(properties, ENABLE_DCV_SESSION_SUB_STATES).orElse(true); // enabled by default
        }
    }

    private void loadDefaultKeyStorePathAndPasswords() throws IOException {
        // With the default working path this resolves to
        // /tmp/default-session-manager-broker.properties.
        final Path defaultsPath = Paths.get(getWorkingPath().toString(), DEFAULT_PROPERTIES_FILE_NAME);
        log.info("Reading default from {}.", defaultsPath);

        // If the defaults file is missing, the FileNotFoundException escapes the constructor. This
        // only happens when none of the six key store settings were given.
        try (InputStream input = new FileInputStream(defaultsPath.toFile())) {
            final Properties properties = new Properties();
            properties.load(input);

            // To get here all six of these fields were null, so nothing set in the main file is
            // overwritten. A key missing from the defaults file leaves its field null.
            clientToBrokerConnectorKeyStoreFile = loadPath(properties, CLIENT_TO_BROKER_CONNECTOR_KEY_STORE_FILE).orElse(null);
            clientToBrokerConnectorKeyStorePass = loadString(properties, CLIENT_TO_BROKER_CONNECTOR_KEY_STORE_PASS).orElse(null);
            agentToBrokerConnectorKeyStoreFile = loadPath(properties, AGENT_TO_BROKER_CONNECTOR_KEY_STORE_FILE).orElse(null);
            agentToBrokerConnectorKeyStorePass = loadString(properties, AGENT_TO_BROKER_CONNECTOR_KEY_STORE_PASS).orElse(null);
            // the gateway's key store and trust store, where the configuration gives them, stay
            if (gatewayToBrokerConnectorKeyStoreFile == null && gatewayToBrokerConnectorKeyStorePass == null) {
                // The pair is replaced only when both halves are unset, so a file given without a
                // password, or the reverse, is kept as is and never mixed with a default half.
                gatewayToBrokerConnectorKeyStoreFile = loadPath(properties, GATEWAY_TO_BROKER_CONNECTOR_KEY_STORE_FILE).orElse(null);
                gatewayToBrokerConnectorKeyStorePass = loadString(properties, GATEWAY_TO_BROKER_CONNECTOR_KEY_STORE_PASS).orElse(null);
            }
            if (gatewayToBrokerConnectorTrustStoreFile == null && gatewayToBrokerConnectorTrustStorePass == null) {
                gatewayToBrokerConnectorTrustStoreFile = loadPath(properties, GATEWAY_TO_BROKER_CONNECTOR_TRUST_STORE_FILE).orElse(null);
                gatewayToBrokerConnectorTrustStorePass = loadString(properties, GATEWAY_TO_BROKER_CONNECTOR_TRUST_STORE_PASS).orElse(null);
            }
            brokerToBrokerKeyStoreFile = loadPath(properties, BROKER_TO_BROKER_KEY_STORE_FILE).orElse(null);
            brokerToBrokerKeyStorePass = loadString(properties, BROKER_TO_BROKER_KEY_STORE_PASS).orElse(null);
        }
    }

    /**
     * Only the client, agent and broker-to-broker stores count here; gateway stores and the
     * broker-to-broker login and password are ignored. Setting any one of the six skips the
     * defaults file entirely, so the other five stay null.
     */
    private boolean allKeyStoresAndPasswordsAreNull() {
        return clientToBrokerConnectorKeyStoreFile == null &&
                clientToBrokerConnectorKeyStorePass == null &&
                agentToBrokerConnectorKeyStoreFile == null &&
                agentToBrokerConnectorKeyStorePass == null &&
                brokerToBrokerKeyStoreFile == null &&
                brokerToBrokerKeyStorePass == null;
    }

    private Optional<List<String>> loadStringList(final Properties props, final String name) {
        final String s = loadString(props, name).orElse(null);
        logProperty(name, s);
        if (s == null) {
            return Optional.empty();
        }

        // Each item is trimmed, but empty items are kept. For example "a, b ,c" gives [a, b, c],
        // "a,,b" gives [a, "", b], and a blank value gives [""], not an empty list.
        // Splitter.splitToList returns an unmodifiable list.
        return Optional.of(Splitter.on(",").trimResults().splitToList(s));
    }

    private Optional<Boolean> loadBoolean(final Properties props, final String name) {
        final String s = props.getProperty(name);
        logProperty(name, s);
        if (s == null) {
            return Optional.empty();
        }

        // Boolean.valueOf yields true only for "true" in any letter case. Any other present value,
        // such as "yes", "1" or an empty value, yields false. The value is not trimmed, and
        // Properties.load keeps trailing spaces, so "true " also yields false.
        return Optional.of(Boolean.valueOf(s));
    }

    private Optional<Integer> loadInteger(final Properties props, final String name) {
        final String s = props.getProperty(name);
        logProperty(name, s);
        if (s == null) {
            return Optional.empty();
        }

        // The value is passed untrimmed, unlike in loadString and loadPath. An empty value,
        // trailing spaces, or a number outside the int range throws NumberFormatException, which
        // escapes the constructor unchecked.
        return Optional.of(Integer.valueOf(s));
    }

    private Optional<Long> loadLong(final Properties props, final String name) {
        final String s = props.getProperty(name);
        logProperty(name, s);
        if (s == null) {
            return Optional.empty();
        }

        // Same rules as loadInteger, with the long range as the limit.
        return Optional.of(Long.valueOf(s));
    }

    private Optional<Path> loadPath(final Properties props, final String name) {
        final String s = props.getProperty(name);
        logProperty(name, s);
        if (s == null) {
            return Optional.empty();
        }

        // The value is trimmed before conversion. Characters the file system rejects make
        // Paths.get throw InvalidPathException.
        return Optional.of(Paths.get(s.trim()));
    }

    private Optional<String> loadString(final Properties props, final String name) {
        final String s = props.getProperty(name);
        logProperty(name, s);
        if (s == null) {
            return Optional.empty();
        }

        // Only absence gives an empty Optional. A present but blank key becomes "", so the
        // caller's orElse default does not apply; for example
        // "client-to-broker-connector-bind-host=" yields "" rather than 0.0.0.0.
        return Optional.of(s.trim());
    }

    /**
     * Masking depends only on the key name, so an absent masked key is also printed as "*" rather
     * than null.
     */
    private String toPrintableValue(final String propertyName, final String propertyValue) {
        if (MASKED_PROPERTIES.contains(propertyName)) {
            return "*";
        }

        return propertyValue;
    }

    /**
     * Every lookup logs, including keys that are absent, which appear with the value null.
     */
    private void logProperty(final String propertyName, final String propertyValue) {
        log.info("{}={}.", propertyName, toPrintableValue(propertyName, propertyValue));
    }

    /**
     * @return {@code true} if dcv-session-manager-broker has to serve as authorization server, {@code false} otherwise.
     */
    public boolean isEnableAuthorizationServer() {
        return enableAuthorizationServer;
    }

    /**
     * @return {@code true} if dcv-session-manager-broker has to enforce user's authentication on session management web service, {@code false} otherwise.
     */
    public boolean isEnableAuthorization() {
        return enableAuthorization;
    }

    /**
     * @return {@code true} if dcv-session-manager-broker has to enforce agent's authentication on session management web service, {@code false} otherwise.
     */
    public boolean isEnableAgentAuthorization() {
        return enableAgentAuthorization;
    }

    /**
     * @return {@code true} if dcv-session-manager-broker has to enable datastore, {@code false} otherwise.
     */
    public boolean isEnablePersistence() {
        return enablePersistence;
    }

    /**
     * @return database type i.e. dynamodb or jdbc.
     */
    public String getPersistenceDb() {
        return persistenceDb;
    }

    /**
     * @return dynamoDB region
     */
    public String getDynamoDBRegion() {
        return dynamoDBRegion;
    }

    /**
     * @return dynamoDB table RCU
     */
    public Long getDynamoDBTableRCU() {
        return dynamoDBTableRCU;
    }

    /**
     * @return dynamoDB table WCU
     */
    public Long getDynamoDBTableWCU() {
        return dynamoDBTableWCU;
    }

    /**
     * @return dynamoDB table name prefix
     */
    public String getDynamoDBTableNamePrefix() {
        return dynamoDBTableNamePrefix;
    }

    /**
     * @return JDBC connection URL
     */
    public String getJDBCConnectionUrl() {
        return jdbcConnectionUrl;
    }

    /**
     * @return JDBC user
     */
    public String getJDBCUser() {
        return jdbcUser;
    }

    /**
     * @return JDBC password
     */
    public String getJDBCPassword() {
        return jdbcPassword;
    }

    /**
     * @return the duration in minutes of the connect session token obtained via an authorized get connect session request.
     */
    public Integer getConnectSessionTokenDurationMinutes() {
        return connectSessionTokenDurationMinutes;
    }

    /**
     * @return the duration in hours to keep the record of deleted sessions in the broker memory.
     */
    public Integer getDeleteSessionDurationHours() {
        // The hours and seconds settings are read independently; this class applies no precedence
        // between them.
        return deleteSessionDurationHours;
    }

    /**
     * @return the duration in seconds to keep the record of deleted sessions in the broker memory.
     */
    public Integer getDeleteSessionDurationSeconds() {
        return deleteSessionDurationSeconds;
    }

    /**
     * @return the path of the jetty.xml configuration file or {@code null} if not configured.
     */
    public Path getJettyConfiguration() {
        return jettyConfiguration;
    }

    /**
     * @return the tcp port where the HTTPS connector is bound or {@code null} if not configured. By default no port is configured.
     */
    public Integer getClientToBrokerConnectorHttpsPort() {
        return clientToBrokerConnectorHttpsPort;
    }

    /**
     * @return The key store file in case of https connection or {@code null} if not configured. By default no key store is configured.
     */
    public Path getClientToBrokerConnectorKeyStoreFile() {
        return clientToBrokerConnectorKeyStoreFile;
    }

    /**
     * @return The key store password in case of https connection or {@code null}. By default no key store password is configured.
     */
    public String getClientToBrokerConnectorKeyStorePass() {
        return clientToBrokerConnectorKeyStorePass;
    }

    /**
     * @return the tcp port where the HTTPS connector is bound or {@code null} if not configured. By default no port is configured.
     */
    public Integer getAgentToBrokerConnectorHttpsPort() {
        return agentToBrokerConnectorHttpsPort;
    }

    /**
     * @return The key store file in case of https connection or {@code null} if not configured. By default no key store is configured.
     */
    public Path getAgentToBrokerConnectorKeyStoreFile() {
        return agentToBrokerConnectorKeyStoreFile;
    }

    /**
     * @return The key store password in case of https connection or {@code null}. By default no key store password is configured.
     */
    public String getAgentToBrokerConnectorKeyStorePass() {
        return agentToBrokerConnectorKeyStorePass;
    }

    /**
     * @return {@code true} if https is enabled for the gateway user endpoint.
     */
    public boolean isEnableGateway() {
        return enableGateway;
    }

    /**
     * @return the tcp port where the HTTPS gateway connector is bound or {@code null}.
     */
    public Integer getGatewayToBrokerConnectorHttpsPort() {
        return gatewayToBrokerConnectorHttpsPort;
    }

    /**
     * @return The key store file in case of https connection or {@code null}.
     */
    public Path getGatewayToBrokerConnectorKeyStoreFile() {
        return gatewayToBrokerConnectorKeyStoreFile;
    }

    /**
     * @return The key store password in case of https connection or {@code null}.
     */
    public String getGatewayToBrokerConnectorKeyStorePass() {
        return gatewayToBrokerConnectorKeyStorePass;
    }

    /**
     * @return {@code true} if https client cert auth is enabled for the gateway user endpoint.
     */
    public boolean isEnableTlsClientAuthGateway() {
        return enableTlsClientAuthGateway;
    }

    /**
     * @return the trust store file in case of https client authentication or {@code null}.
     */
    public Path getGatewayToBrokerConnectorTrustStoreFile() {
        return gatewayToBrokerConnectorTrustStoreFile;
    }

    /**
     * @return the trust key store password in case of https client authentication or {@code null}.
     */
    public String getGatewayToBrokerConnectorTrustStorePass() {
        return gatewayToBrokerConnectorTrustStorePass;
    }

    /**
     * @return the path used to store runtime data and configuration data. If not configured it defaults to "/tmp".
     */
    public Path getWorkingPath() {
        return workingPath;
    }

    /**
     * @return the tcp port of dcv-session-manager-broker for the CLI communication. If not specified the port defaults to 47200.
     */
    public Integer getCliToBrokerPort() {
        return cliToBrokerPort;
    }

    /**
     * @return the tcp port of dcv-session-manager-broker for the broker-to-broker communication. If not specified the port defaults to 47100.
     */
    public Integer getBrokerToBrokerPort() {
        return brokerToBrokerPort;
    }

    /**
     * @return the port used by the brokers to discover each other. If not specified the port defaults to 47500.
     */
    public Integer getBrokerToBrokerDiscoveryPort() {
        return brokerToBrokerDiscoveryPort;
    }

    /**
     * @return the list of addresses used by the brokers to discover each other or an empty list if not configured.
     */
    public List<String> getBrokerToBrokerDiscoveryAddresses() {
        // The returned list is unmodifiable, whether it is the empty default or a list split from
        // the file.
        return brokerToBrokerDiscoveryAddresses;
    }

    /**
     * @return the multicast group used by the brokers to discover each other or {@code null} if not configured.
     */
    public String getBrokerToBrokerDiscoveryMulticastGroup() {
        return brokerToBrokerDiscoveryMulticastGroup;
    }

    /**
     * @return the multicast port used by the brokers to discover each other or {@code null} if not configured.
     */
    public Integer getBrokerToBrokerDiscoveryMulticastPort() {
        return brokerToBrokerDiscoveryMulticastPort;
    }

    /**
     * @return the AWS region used by the brokers to discover each other in AWS e.g. us-east-1.
     */
    public String getBrokerToBrokerDiscoveryAwsRegion() {
        return brokerToBrokerDiscoveryAwsRegion;
    }

    /**
     * @return the AWS Application Load Balancer (ALB) target group arn used by the brokers to
     * discover each other in AWS.
     */
    public String getBrokerToBrokerDiscoveryAwsAlbTagetGroupArn() {
        return brokerToBrokerDiscoveryAwsAlbTagetGroupArn;
    }

    /**
     * @return the configured value for the strict TLS mode in the broker-to-broker communication.
     */
    public boolean getBrokerToBrokerTlsStrict() {
        // This unboxes a Boolean; loadConfigFile always assigns it through orElse(true), so it is
        // never null.
        return brokerToBrokerTlsStrict;
    }

    /**
     * @return the max size of distributed memory (in mb) used by the broker-to-broker communication.
     */
    public Long getBrokerToBrokerDistributedMemoryMaxSizeMb() {
        return brokerToBrokerDistributedMemoryMaxSizeMb;
    }

    /**
     * @return The key store file in case of broker to broker communication over TLS or {@code null}.
     */
    public Path getBrokerToBrokerKeyStoreFile() {
        return brokerToBrokerKeyStoreFile;
    }

    /**
     * @return The key store password in case of TLS broker to broker connection or {@code null}.
     */
    public String getBrokerToBrokerKeyStorePass() {
        return brokerToBrokerKeyStorePass;
    }

    /**
     * @return The broker-to-broker login.
     */
    public String getBrokerToBrokerConnectionLogin() {
        return brokerToBrokerConnectionLogin;
    }

    /**
     * @return The broker-to-broker password.
     */
    public String getBrokerToBrokerConnectionPass() {
        return brokerToBrokerConnectionPass;
    }

    /**
     * @return the bind host for the connector towards clients.
     */
    public String getClientToBrokerConnectorBindHost() {
        return clientToBrokerConnectorBindHost;
    }

    /**
     * @return the bind host for the connector towards agents.
     */
    public String getAgentToBrokerConnectorBindHost() {
        return agentToBrokerConnectorBindHost;
    }

    /**
     * @return the bind host for the connector towards gateway.
     */
    public String getGatewayToBrokerConnectorBindHost() {
        return gatewayToBrokerConnectorBindHost;
    }

    /**
     * @return The tcp port where the HTTP connector is bound; it is never read from the configuration, so always {@code null}.
     */
    public Integer getClientToBrokerConnectorHttpPort() {
        return clientToBrokerConnectorHttpPort;
    }

    /**
     * @return The tcp port where the HTTP connector is bound; it is never read from the configuration, so always {@code null}.
     */
    public Integer getAgentToBrokerConnectorHttpPort() {
        return agentToBrokerConnectorHttpPort;
    }

    /**
     * @return the bind host for the connector towards other brokers.
     */
    public String getBrokerToBrokerBindHost() {
        return brokerToBrokerBindHost;
    }

    /**
     * @return {@code true} if cloud watch metrics is enabled, {@code false} otherwise.
     */
    public boolean isEnableCloudWatchMetrics() {
            return enableCloudWatchMetrics;
        }

    /**
     * @return The AWS CloudWatch region used to post the metrics if enabled.
     */
    public String getCloudWatchRegion() {
        return cloudWatchRegion;
    }

    /**
     * Indicates whether the validate authentication token calls are throttled.
     * @return {@code true} if throttling is enabled.
     */
    public boolean isEnableValidateAuthenticationTokenThrottling() {
        return enableValidateAuthenticationTokenThrottling;
    }

    /**
     * Enable or disable the validate authentication token calls throttling.
     * @param enableValidateAuthenticationTokenThrottlingFlag Flag to enable or disable the throttling.
     */
    public void setEnableValidateAuthenticationTokenThrottling(
            final boolean enableValidateAuthenticationTokenThrottlingFlag) {
        // This overrides the value read from the file for this instance only.
        this.enableValidateAuthenticationTokenThrottling = enableValidateAuthenticationTokenThrottlingFlag;
    }

    /**
     * @return The list of supported tls ciphers by the communication endpoints.
     */
    public List<String> getTlsCiphers() {
        // The returned list is unmodifiable, whether it is the default or a list split from the
        // file.
        return tlsCiphers;
    }

    /**
     * @return The name of the fleet for the CloudWatch dimension or {@code "default"}.
     */
    public String getMetricsFleetNameDimension() {
        return metricsFleetNameDimension;
    }

    /**
     * @return whether to enable the api yaml REST API or not.
     */
    public boolean isEnableApiYaml() {
        return enableApiYaml;
    }

    /**
     * Enable or disable the yaml rest api.
     * @param enableApiYamlFlag <code>true</code> to enable rest api yaml, <code>false</code> to disable it.
     */
    public void setEnableApiYaml(final boolean enableApiYamlFlag) {
        // This overrides the value read from the file for this instance only.
        this.enableApiYaml = enableApiYamlFlag;
    }

    /**
     * This always returns one minute; no property changes it.
     */
    public Duration getClusterJoinTimeout() {
        return DEFAULT_CLUSTER_JOIN_TIMEOUT;
    }

    /**
     * @return the profiling group name or {@code null} if not configured.
     */
    public String getProfilingGroupName() {
        return this.profilingGroupName;
    }

    /**
     * Obtains the maximum size of the distributed cluster cache.
     *
     * @return the maximum size of the distributed cluster cache.
     */
    public long getSessionScreenshotDistributedCacheMaxSizeBytes() {
        return sessionScreenshotDistributedCacheMaxSizeBytes;
    }

    /**
     * @return the maximum width of the session screenshots or {@code null} if not configured.
     */
    public Long getSessionScreenshotMaxWidth() {
        return sessionScreenshotMaxWidth;
    }

    public Long getSessionScreenshotMaxHeight() {
        return sessionScreenshotMaxHeight;
    }

    public String getSessionScreenshotFormat() {
        return sessionScreenshotFormat;
    }

    public Long getCreateSessionsQueueMaxSize() {
        return createSessionsQueueMaxSize;
    }

    public Long getCreateSessionsQueueMaxTimeSeconds() {
        return createSessionsQueueMaxTimeSeconds;
    }

    /**
     * This is null when max-api-requests-per-second is absent.
     */
    public Integer getMaxApiRequestsPerSecond() { return maxApiRequestsPerSecond;};

    /**
     * This is null when the key is absent, and it is not capped by
     * getMaximumNumberOfRetriesOnFailure.
     */
    public Integer getCreateSessionsNumberOfRetriesOnFailure() {
        return createSessionsNumberOfRetriesOnFailure;
    }

    public int getMaximumNumberOfRetriesOnFailure() {
        return MAXIMUM_NUMBER_OF_RETRIES_ON_FAILURE;
    }

    /**
     * This returns null when the key is absent, so unboxing it into a boolean throws
     * NullPointerException.
     */
    public Boolean getEnableThrottlingForwardedForHeader() {
        return enableThrottlingForwardedForHeader;
    }

    public boolean getEnableDcvSessionOwnerValidation() {
        return enableDcvSessionOwnerValidation;
    }

    /**
     * This is null when absent, and it is not checked against getAutorunFileArgumentsMaxSizeLimit
     * here.
     */
    public Integer getAutorunFileArgumentsMaxSize() {
        return autorunFileArgumentsMaxSize;
    }

    public Integer getAutorunFileArgumentsMaxSizeLimit() {
        return AUTORUN_FILE_ARGUMENTS_MAX_SIZE_LIMIT;
    }

    /**
     * This is null when absent, and it is not checked against
     * getAutorunFileArgumentsMaxArgumentLengthLimit here.
     */
    public Integer getAutorunFileArgumentsMaxArgumentLength() {
        return autorunFileArgumentsMaxArgumentLength;
    }

    public Integer getAutorunFileArgumentsMaxArgumentLengthLimit() {
        return AUTORUN_FILE_ARGUMENTS_MAX_ARGUMENT_LENGTH_LIMIT;
    }

    /**
     * This is null when absent; no default is applied.
     */
    public Long getSecondsBeforeDeletingUnreachableDcvServer() {
        return secondsBeforeDeletingUnreachableDcvServer;
    }

    /**
     * This is null when absent; no default is applied.
     */
    public Long getSecondsBeforeDeletingSessionsUnreachableServer() {
        return secondsBeforeDeletingSessionsUnreachableServer;
    }

    public boolean getEnableDcvSessionSubstates() {
        return enableDcvSessionSubstates;
    }
}
