package dcv.sm;

import com.google.common.base.Preconditions;

import dcv.sm.js2p.GetScreenshotRequest;
import dcv.sm.metrics.BrokerAPI;
import dcv.sm.persistence.PersistenceStore;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.ignite.Ignite;

/**
 * A class to handle the configuration information of the broker.
 */
@Slf4j
public class BrokerConfiguration {
    private final String mBrokerBuildNumber;
    private final String mBrokerVersion;

    private static final Duration ONE_HOUR = Duration.ofSeconds(3600);
    private static final Duration REQUEST_CACHE_DURATION = Duration.ofHours(24);
    private static final Duration DELETE_SESSION_DEFAULT_GRACEFUL_DURATION = Duration.ofSeconds(2);
    private static final Duration CREATE_SESSION_DEFAULT_GRACEFUL_DURATION = Duration.ofSeconds(2);
    private static final Duration IN_FLIGHT_REQUEST_DEFAULT_GRACEFUL_DURATION = Duration.ofSeconds(3);
    private static final int API_RETRY_MAXIMUM_ATTEMPTS_DEFAULT = 2;
    private static final Duration TIMEOUT_BEFORE_RETRYING_CREATE_REQUEST = Duration.ofMinutes(1);
    private static final Duration TIMEOUT_BEFORE_RETRYING_DELETE_REQUEST = Duration.ofMinutes(1);
    private static final Duration DURATION_BEFORE_DELETING_UNREACHABLE_DCV_SERVER_DEFAULT = Duration.ofMinutes(30);
    private static final Long MIN_SECONDS_BEFORE_DELETING_UNREACHABLE_DCV_SERVER = 30L;
    private static final Duration TIMEOUT_BEFORE_RETRYING_UPDATE_SESSION_PERMISSIONS_REQUEST = Duration.ofMinutes(1);
    private static final Duration SWEEPER_START_DELAY = Duration.ofSeconds(60);
    private static final Duration AGENT_SESSION_SWEEPER_PERIOD = Duration.ofSeconds(60);
    private static final Duration CREATE_SESSION_SWEEPER_PERIOD = Duration.ofSeconds(75);
    private static final Duration DCV_SERVER_SWEEPER_PERIOD = Duration.ofMinutes(5);
    private static final Duration DELETE_SESSION_SWEEPER_PERIOD = Duration.ofMinutes(5);
    private static final Duration SESSION_LIFECYCLE_SWEEPER_PERIOD = Duration.ofMinutes(5);
    private static final Duration UPDATE_SESSION_PERMISSIONS_SWEEPER_PERIOD = Duration.ofMinutes(5);
    private static final Duration METRICS_SWEEPER_PERIOD = Duration.ofMinutes(1);
    private static final Duration AGENT_OAUTH2_CLIENT_SWEEPER_PERIOD = Duration.ofHours(1);
    private static final Duration CERTIFICATE_SWEEPER_PERIOD = Duration.ofDays(1);
    private static final Duration MAX_CLIENT_CREATION_TIMESTAMP = Duration.ofHours(4);
    private static final Duration MAX_CLIENT_LAST_TOKEN_TIMESTAMP = Duration.ofHours(2);
    private static final Duration BROKER_2_BROKER_COMMUNICATION_TIMEOUT = Duration.ofSeconds(20);
    private static final Duration GET_AGENT_SCREENSHOT_TIMEOUT = Duration.ofSeconds(8);
    private static final Duration CONNECT_SESSION_TOKEN_DURATION_DEFAULT = ONE_HOUR;
    private static final Duration DELETE_SESSION_DURATION_DEFAULT = Duration.ofHours(1);
    private static final Duration UNKNOWN_SESSION_DURATION = Duration.ofMinutes(5);
    private static final Duration MAINTENANCE_DCV_SERVER_DURATION = Duration.ofMinutes(5);
    private static final Duration DAYS_UNTIL_WARN_ABOUT_CERT_EXPIRATION = Duration.ofDays(30);
    private static final int MAX_LENGTH_METRIC_FLEET_NAME_DIMENSION = 25;

    private static final String BROKER_DATA_FOLDER_NAME = "broker-data";
    private static final String TEMP_FOLDER_NAME = "temp";
    private static final String PUB_KEYS_FOLDER_NAME = "pub-keys";
    private static final String SM_KEYS_FOLDER_NAME = "sm-api-keys";
    private static final String OATH2_CLIENTS_FOLDER_NAME = "clients";
    private static final String AGENT_OATH2_CLIENTS_FOLDER_NAME = "agent-clients";
    private static final String SOFTWARE_STATEMENTS_FOLDER_NAME = "software-statements";
    private static final String CONNECT_SESSION_KEYS_FOLDER = "connect-session-keys";
    private static final String DESCRIBE_NEXT_TOKEN_KEYS_FOLDER = "describe-next-token-keys";
    private static final String AGENT_KEYS_FOLDER = "agent-keys";
    private static final String DESCRIBE_NEXT_TOKEN_PUBLIC_KEYS_FOLDER = "public-keys";
    private static final String DESCRIBE_NEXT_TOKEN_PRIVATE_KEYS_FOLDER = "private-keys";
    private static final String CONNECT_SESSION_PUBLIC_KEYS_FOLDER = "public-keys";
    private static final String CONNECT_SESSION_PRIVATE_KEYS_FOLDER = "private-keys";
    private static final String AGENT_PUBLIC_KEYS_FOLDER = "public-keys";
    private static final String AGENT_PRIVATE_KEYS_FOLDER = "private-keys";
    private static final String AUTH_SERVER_JWKS_FOLDER = "oauth2-auth-server-jwks";
    private static final String AUTH_SERVER_JWKS_FILENAME = "jwks.json";

    private static final int THROTTLING_AT_REQUESTS_PER_SECOND = 10000;
    private static final Duration MIN_HEALTH_CHECK_AFTER_SUCCESS_DURATION = Duration.ofSeconds(10);

    private static final long REQUEST_BODY_MAX_SIZE = 10 * 1024 * 1024; // 10MB

    private static final long SESSION_SCREENSHOT_LOCAL_CACHE_MAX_SIZE_BYTE = 61644800L;

    private static final Duration DEFAULT_SESSION_SCREENSHOT_EXPIRE_DURATION = Duration.ofMinutes(5);
    private static final Duration DEFAULT_SESSION_SCREENSHOT_EXPIRE_DURING_RAMP_UP_DURATION = Duration.ofSeconds(30);
    private static final Duration DEFAULT_SESSION_SCREENSHOT_RAMP_UP_DURATION = Duration.ofMinutes(5);
    private static final long DEFAULT_MAX_SESSION_SCREENSHOT_HEIGHT = 100;
    private static final long DEFAULT_MAX_SESSION_SCREENSHOT_WIDTH = 160;
    private static final GetScreenshotRequest.Format DEFAULT_SESSION_SCREENSHOT_FORMAT =
        GetScreenshotRequest.Format.PNG;

    private static final long DEFAULT_MAX_ENQUEUE_CREATE_SESSION_COUNT = 1000;
    private static final Duration DEFAULT_MAX_ENQUEUE_CREATE_SESSION_DURATION = Duration.ofMinutes(30);
    private static final Integer DEFAULT_MAX_API_REQUESTS_PER_SECOND = 1000;
    private static final boolean DEFAULT_ENABLE_THROTTLING_FORWARDED_FOR_HEADER = false;

    private static final int AUTORUN_FILE_ARGUMENTS_MAX_SIZE_DEFAULT = 50;
    private static final int AUTORUN_FILE_ARGUMENTS_MAX_ARGUMENT_LENGTH_DEFAULT = 150;

    private Duration mSessionScreenshotExpireDuration = DEFAULT_SESSION_SCREENSHOT_EXPIRE_DURATION;
    private static final Duration JDBC_GET_CONNECTION_TIMEOUT = Duration.ofSeconds(5);

    private boolean mEnableOath2ApiAuthServer = true;
    private boolean mEnableAuthorization = true;
    private Path mBrokerHomePath = Paths.get("");
    private boolean mEnableAgentAuthorization = true;
    private boolean mEnablePersistence = false;
    private PersistenceStore mPersistenceDb = null;
    private String mDynamoDBRegion = null;
    private Long mDynamoDBTableRCU = null;
    private Long mDynamoDBTableWCU = null;
    private String mDynamoDBTableNamePrefix = null;
    private String mJDBCConnectionUrl = null;
    private String mJDBCUser = null;
    private String mJDBCPassword = null;
    private Duration mConnectSessionTokenDuration = CONNECT_SESSION_TOKEN_DURATION_DEFAULT;
    private Duration mDeleteSessionDuration = DELETE_SESSION_DURATION_DEFAULT;

    private final Ignite mIgnite;
    private boolean mPostCloudWatchMetrics = false;
    private String mCloudWatchRegion = null;
    private boolean mEnableValidateAuthenticationTokenThrottling = true;
    private int validateAuthenticationTokenRequestsPerSecond = THROTTLING_AT_REQUESTS_PER_SECOND;
    private int gatewayRequestsPerSecond = THROTTLING_AT_REQUESTS_PER_SECOND;
    private Duration minHealthCheckAfterSuccessDuration = MIN_HEALTH_CHECK_AFTER_SUCCESS_DURATION;

    private String mMetricsFleetNameDimension = null;
    private boolean mEnableApiYaml = true;
    private long mSessionScreenshotMaxHeight = DEFAULT_MAX_SESSION_SCREENSHOT_HEIGHT;
    private long mSessionScreenshotMaxWidth = DEFAULT_MAX_SESSION_SCREENSHOT_WIDTH;
    private GetScreenshotRequest.Format mSessionScreenshotFormat = DEFAULT_SESSION_SCREENSHOT_FORMAT;
    private long mMaxEnqueueCreateSessionRequestCount = DEFAULT_MAX_ENQUEUE_CREATE_SESSION_COUNT;
    private Duration mMaxEnqueueCreateSessionRequestDuration = DEFAULT_MAX_ENQUEUE_CREATE_SESSION_DURATION;
    private Integer mMaxApiRequestsPerSecond = DEFAULT_MAX_API_REQUESTS_PER_SECOND;
    private final Map<BrokerAPI, Integer> mApiRetryMaximumAttempts = new ConcurrentHashMap<>();
    private boolean mEnableThrottlingForwardedForHeader = DEFAULT_ENABLE_THROTTLING_FORWARDED_FOR_HEADER;
    private boolean mEnableDcvSessionOwnerValidation = true;
    private int mAutorunFileArgumentMaxSize = AUTORUN_FILE_ARGUMENTS_MAX_SIZE_DEFAULT;
    private int mAutorunFileArgumentsMaxArgumentLength = AUTORUN_FILE_ARGUMENTS_MAX_ARGUMENT_LENGTH_DEFAULT;
    private Duration mDurationBeforeDeletingUnreachableDcvServer =
        DURATION_BEFORE_DELETING_UNREACHABLE_DCV_SERVER_DEFAULT;
    private Duration mDurationBeforeDeletingSessions;
    private boolean mEnableDcvSessionSubstates = true;

    // broker tls configuration options
    private Path mClientToBrokerConnectorKeyStoreFile;
    private String mClientToBrokerConnectorKeyStorePass;
    private Path mAgentToBrokerConnectorKeyStoreFile;
    private String mAgentToBrokerConnectorKeyStorePass;
    private Path mGatewayToBrokerConnectorKeyStoreFile;
    private String mGatewayToBrokerConnectorKeyStorePass;
    private Path mBrokerToBrokerKeyStoreFile;
    private String mBrokerToBrokerKeyStorePass;

    /**
     * Constructor.
     *
     * @param ignite An Ignite instance.
     * @param pkg    Package that contains the broker implementation and specification versions.
     */
    public BrokerConfiguration(Ignite ignite, Package pkg) {
        Preconditions.checkArgument(ignite != null, "ignite is null.");
        Preconditions.checkArgument(pkg != null, "pkg is null.");
        Preconditions.checkArgument(StringUtils.isNotBlank(pkg.getSpecificationVersion()), "broker version is blank.");
        Preconditions.checkArgument(StringUtils.isNotBlank(pkg.getImplementationVersion()),
            "broker build number is blank.");

        mIgnite = ignite;
        mBrokerVersion = pkg.getSpecificationVersion();
        mBrokerBuildNumber = pkg.getImplementationVersion();

        for (BrokerAPI api : BrokerAPI.values()) {
            mApiRetryMaximumAttempts.put(api, API_RETRY_MAXIMUM_ATTEMPTS_DEFAULT);
        }
    }

    /**
     * Determine if the Metrics class should post metrics to CloudWatch.
     *
     * @return True if the Metrics class should post metrics to CloudWatch.
     */
    public boolean isEnableCloudWatchMetrics() {
        return mPostCloudWatchMetrics;
    }

    /**
     * Get the AWS region for CloudWatch.
     *
     * @return CloudWatch region. May return blank if CloudWatch is not being used.
     */
    public String getCloudWatchRegion() {
        return mCloudWatchRegion;
    }

    /**
     * Set whether the Metrics class should post metrics to CloudWatch.
     *
     * @param postCloudWatchMetrics True post metrics to AWS CloudWatch.
     */
    public void setEnableCloudWatchMetrics(boolean postCloudWatchMetrics) {
        mPostCloudWatchMetrics = postCloudWatchMetrics;
    }

    /**
     * Set AWS region which the CloudWatch instance exists in.
     *
     * @param cloudWatchRegion Value of cloudWatchRegion to set. May be blank if CloudWatch is not being used.
     */
    public void setCloudWatchRegion(String cloudWatchRegion) {
        mCloudWatchRegion = cloudWatchRegion;
    }

    /**
     * Get the broker version.
     *
     * @return The broker version.
     */
    public String getBrokerVersion() {
        return mBrokerVersion;
    }

    /**
     * Get the broker build number.
     *
     * @return The broker build number.
     */
    public String getBrokerBuildNumber() {
        return mBrokerBuildNumber;
    }

    /**
     * Return the duration of how long client requests should be cached for broker request idempotency support. Set to
     * ONE_DAY.
     *
     * @return The cache duration.
     */
    public Duration getRequestCacheDuration() {
        return REQUEST_CACHE_DURATION;
    }

    /**
     * Get the maximum attempts if a request fails.
     *
     * @param api the api call.
     *
     * @return The maximum attempts.
     */
    public int getApiRetryMaximumAttempts(BrokerAPI api) {
        Preconditions.checkArgument(api != null, "api is null.");

        return mApiRetryMaximumAttempts.get(api);
    }

    public void setApiRetryMaximumAttempts(BrokerAPI api, Integer attempts) {
        Preconditions.checkArgument(api != null, "api is null.");
        if (attempts != null) {
            this.mApiRetryMaximumAttempts.put(api, attempts);
        }
    }

    /**
     * Get the timeout duration after which create requests can be retried.
     *
     * @return The timeout.
     */
    public Duration getTimeoutBeforeRetryingCreateApiRequest() {
        return TIMEOUT_BEFORE_RETRYING_CREATE_REQUEST;
    }

    /**
     * Get the timeout duration after which delete requests can be retried.
     *
     * @return The timeout.
     */
    public Duration getTimeoutBeforeRetryingDeleteApiRequest() {
        return TIMEOUT_BEFORE_RETRYING_DELETE_REQUEST;
    }

    /**
     * Get the timeout duration after which update session permission requests can be retried.
     *
     * @return The timeout.
     */
    public Duration getTimeoutBeforeRetryingUpdateSessionPermissionsApiRequest() {
        return TIMEOUT_BEFORE_RETRYING_UPDATE_SESSION_PERMISSIONS_REQUEST;
    }

    /**
     * The initial delay while starting sweeper threads.
     *
     * @return The duration.
     */
    public Duration getSweeperStartDelay() {
        return SWEEPER_START_DELAY;
    }

    /**
     * How often the agent session sweeper will run.
     *
     * @return The duration.
     */
    public Duration getAgentSessionSweeperPeriod() {
        return AGENT_SESSION_SWEEPER_PERIOD;
    }

    /**
     * How often the create session sweeper will run.
     *
     * @return The duration.
     */
    public Duration getCreateSessionSweeperPeriod() {
        return CREATE_SESSION_SWEEPER_PERIOD;
    }

    /**
     * How often the dcv server sweeper will run at a polling interval.
     *
     * @return The duration.
     */
    public Duration getDcvServerSweeperPeriod() {
        return DCV_SERVER_SWEEPER_PERIOD;
    }

    /**
     * Get the duration after which a server is deleted if it is unreachable.
     *
     * @return The duration.
     */
    public Duration getDurationBeforeDeletingUnreachableDcvServer() {
        return mDurationBeforeDeletingUnreachableDcvServer;
    }

    public void setDurationBeforeDeletingUnreachableDcvServer(Long secondsBeforeDeletingUnreachableDcvServer) {
        if (secondsBeforeDeletingUnreachableDcvServer == null) {
            mDurationBeforeDeletingUnreachableDcvServer = DURATION_BEFORE_DELETING_UNREACHABLE_DCV_SERVER_DEFAULT;
        } else {
            Preconditions.checkArgument(
                secondsBeforeDeletingUnreachableDcvServer >= MIN_SECONDS_BEFORE_DELETING_UNREACHABLE_DCV_SERVER,
                "Duration before deleting unreachable dcv server is not valid");
            mDurationBeforeDeletingUnreachableDcvServer =
                Duration.ofSeconds(secondsBeforeDeletingUnreachableDcvServer);
        }
    }

    /**
     * Get the duration after which a sessions are deleted if they are not reachable.
     *
     * @return The duration.
     */
    public Duration getDurationBeforeDeletingSessionsUnreachableServer() {
        return mDurationBeforeDeletingSessions;
    }

    public void setDurationBeforeDeletingSessionsUnreachableServer(Long secondsBeforeDeletingSessionsUnreachableServer) {
        if (secondsBeforeDeletingSessionsUnreachableServer == null) {
            mDurationBeforeDeletingSessions = null;
        } else {
            Preconditions.checkArgument(secondsBeforeDeletingSessionsUnreachableServer >= 0,
                "Duration before deleting unknown sessions is not valid");
            mDurationBeforeDeletingSessions = Duration.ofSeconds(secondsBeforeDeletingSessionsUnreachableServer);
        }
    }

    /**
     * How often the delete session sweeper will run.
     *
     * @return The duration.
     */
    public Duration getDeleteSessionSweeperPeriod() {
        return DELETE_SESSION_SWEEPER_PERIOD;
    }

    /**
     * How often the session lifecycle sweeper will run.
     *
     * @return The duration.
     */
    public Duration getSessionLifecycleSweeperPeriod() {
        return SESSION_LIFECYCLE_SWEEPER_PERIOD;
    }

    /**
     * How often the update session permissions sweeper will run.
     *
     * @return The duration.
     */
    public Duration getUpdateSessionPermissionsSweeperPeriod() {
        return UPDATE_SESSION_PERMISSIONS_SWEEPER_PERIOD;
    }

    /**
     * How often the metrics sweeper will run.
     *
     * @return The duration.
     */
    public Duration getMetricsSweeperPeriod() {
        return METRICS_SWEEPER_PERIOD;
    }

    /**
     * How often the Agent OAuth2 client sweeper will run.
     *
     * @return The duration.
     */
    public Duration getAgentOAuth2ClientSweeperPeriod() {
        return AGENT_OAUTH2_CLIENT_SWEEPER_PERIOD;
    }

    /**
     * How often the certificate sweeper will run.
     *
     * @return The duration.
     */
    public Duration getCertificateSweeperPeriod() {
        return CERTIFICATE_SWEEPER_PERIOD;
    }

    /**
     * Maximum timestamp allowed since the creation of the oauth client.
     *
     * @return The duration in milliseconds.
     */
    public long getMaxClientCreationTimestampMillis() {
        return MAX_CLIENT_CREATION_TIMESTAMP.toMillis();
    }

    /**
     * Maximum timestamp allowed since last token issued.
     *
     * @return The duration in milliseconds.
     */
    public long getMaxClientLastTokenTimestampMillis() {
        return MAX_CLIENT_LAST_TOKEN_TIMESTAMP.toMillis();
    }

    /**
     * Get the local broker id, ie the local ignite node id.
     *
     * @return The id.
     */
    public String getBrokerId() {
        return mIgnite.cluster().localNode().id().toString();
    }

    /**
     * Get broker cache backup count.
     *
     * @return count
     */
    public int getBackupCount() {
        return 1;
    }

    /**
     * Get the path to the broker home directory.
     *
     * @return broker home path
     */
    public Path getBrokerHomePath() {
        return mBrokerHomePath;
    }

    /**
     * Set the path to the broker home directory.
     *
     * @param brokerHomePath broker's home path
     */
    public void setBrokerHomePath(Path brokerHomePath) {
        Preconditions.checkArgument(brokerHomePath != null, "brokerHomePath is null.");
        mBrokerHomePath = brokerHomePath;
    }

    private String getBrokerDataPathAsString() {
        return getBrokerDataPath().toString();
    }

    /**
     * Get the path to the broker data directory.
     *
     * @return broker data path
     */
    public Path getBrokerDataPath() {
        return Paths.get(mBrokerHomePath.toString(), BROKER_DATA_FOLDER_NAME);
    }

    /**
     * Get the duration that valid connect session tokens can be used.
     *
     * @return The duration.
     */
    public Duration getConnectSessionTokenDuration() {
        return mConnectSessionTokenDuration;
    }

    public void setConnectSessionTokenDuration(Integer connectSessionTokenDurationMinutes) {
        if (connectSessionTokenDurationMinutes == null) {
            mConnectSessionTokenDuration = CONNECT_SESSION_TOKEN_DURATION_DEFAULT;
        } else {
            Preconditions.checkArgument(connectSessionTokenDurationMinutes > 0,
                "Connect session token duration is not valid");
            mConnectSessionTokenDuration = Duration.ofMinutes(connectSessionTokenDurationMinutes);
        }
    }

    /**
     * Get the duration for which sessions are deleted.
     *
     * @return The duration.
     */
    public Duration getDeleteSessionDuration() {
        return mDeleteSessionDuration;
    }

    public void setDeleteSessionDuration(Integer deleteSessionDurationSeconds, Integer deleteSessionDurationHours) {
        // The delete-session-duration-seconds config parameter takes precedence
        mDeleteSessionDuration = DELETE_SESSION_DURATION_DEFAULT;
        if (deleteSessionDurationSeconds != null) {
            Preconditions.checkArgument(deleteSessionDurationSeconds >= 0,
                "delete-session-duration-seconds is not valid. Must be a positive number or zero.");
            mDeleteSessionDuration = Duration.ofSeconds(deleteSessionDurationSeconds);
            if (deleteSessionDurationHours != null) {
                log.warn("Please remove the deprecated delete-session-duration-hours config parameter. " +
                    "Ignoring it.");
            }
        } else if (deleteSessionDurationHours != null) {
            // Fall back to delete-session-duration-hours config parameter, but output warning to user
            Preconditions.checkArgument(deleteSessionDurationHours >= 0,
                "delete-session-duration-hours is not valid. Must be a positive number or zero.");
            mDeleteSessionDuration = Duration.ofHours(deleteSessionDurationHours);
            log.warn("Please replace the deprecated delete-session-duration-hours config parameter with " +
                "delete-session-duration-seconds.");
        }
    }

    /**
     * Get the duration for which unknown sessions are retained.
     *
     * @return The duration.
     */
    public Duration getUnknownSessionDuration() {
        return UNKNOWN_SESSION_DURATION;
    }

    /**
     * Get the default period of time that should be allowed for a request issued to a DCV session to complete.
     * This value should be used for in flight requests.
     *
     * @return The duration.
     */
    public Duration getInFlightRequestGracefulDuration() {
        return IN_FLIGHT_REQUEST_DEFAULT_GRACEFUL_DURATION;
    }

    /**
     * Get the default period of time that should be allowed for a request issued to a DCV session to complete.
     * This value should be used for delete session requests.
     *
     * @return The duration.
     */
    public Duration getDeleteSessionGracefulDuration() {
        return DELETE_SESSION_DEFAULT_GRACEFUL_DURATION;
    }

    /**
     * Get the timeout that should be allowed for a request issued to a DCV session to complete.
     * This value should be used for create session requests.
     *
     * @return The duration.
     */
    public Duration getCreateSessionGracefulDuration() {
        return CREATE_SESSION_DEFAULT_GRACEFUL_DURATION;
    }

    /**
     * Get duration allowed for sessions on a DCV server to complete during maintenance.
     *
     * @return The duration.
     */
    public Duration getMaintenanceDcvServerDuration() {
        return MAINTENANCE_DCV_SERVER_DURATION;
    }

    /**
     * Get the number of days until a warning on certificate expiration should be logged.
     * @return The duration.
     */
    public Duration getDaysUntilWarnAboutCertExpiration() {
        return DAYS_UNTIL_WARN_ABOUT_CERT_EXPIRATION;
    }

    /**
     * Get a path to the folder that stores public key files.
     *
     * @return The path.
     */
    public Path getPubKeysPath() {
        return Paths.get(getBrokerDataPathAsString(), PUB_KEYS_FOLDER_NAME);
    }

    private String getSmKeysPath() {
        return Paths.get(getBrokerDataPathAsString(), SM_KEYS_FOLDER_NAME).toString();
    }

    /**
     * Get the temp folder path.
     * @return  temp folder path
     */
    public Path getTempFolderPath() {
        return Paths.get(getBrokerHomePath().toString(), TEMP_FOLDER_NAME);
    }

    /**
     * Get the path to the broker API private key file.
     *
     * @return The path.
     */
    public Path getDcvBrokerApiPrivateKeyFilePath() {
        return Paths.get(getSmKeysPath(), "dcv_sm_api_private_key.der");
    }

    /**
     * Get a path to the authorization server jwks files.
     *
     * @return The path.
     */
    public Path getAuthServersJwksFilePath() {
        return Paths.get(getBrokerDataPathAsString(), AUTH_SERVER_JWKS_FOLDER, AUTH_SERVER_JWKS_FILENAME);
    }

    /**
     * Get the path to the agent OAuth2 clients data.
     *
     * @return {@link Path}
     */
    public Path getAgentOAuth2ClientsPath() {
        return Paths.get(getBrokerDataPathAsString(), AGENT_OATH2_CLIENTS_FOLDER_NAME);
    }

    /**
     * Get the path to the portal OAuth2 clients data.
     *
     * @return {@link Path}
     */
    public Path getPortalOAuth2ClientsPath() {
        return Paths.get(getBrokerDataPathAsString(), OATH2_CLIENTS_FOLDER_NAME);
    }

    /**
     * Get the path to the software statements data.
     *
     * @return {@link Path}
     */
    public Path getSoftwareStatementsPath() {
        return Paths.get(getBrokerDataPathAsString(), SOFTWARE_STATEMENTS_FOLDER_NAME);
    }

    /**
     * Get a path to the folder that stores connect session token public key files.
     *
     * @return The path.
     */
    public Path getConnectSessionPublicKeysPath() {
        return Paths.get(getBrokerDataPathAsString(), CONNECT_SESSION_KEYS_FOLDER, CONNECT_SESSION_PUBLIC_KEYS_FOLDER);
    }

    /**
     * Get the path to the agent private keys folder
     *
     * @return the agent's private keys path
     */
    public Path getAgentPrivateKeysPath() {
        return Paths.get(getBrokerDataPathAsString(), AGENT_KEYS_FOLDER, AGENT_PRIVATE_KEYS_FOLDER);
    }

    /**
     * Get the path to the agent public keys folder
     *
     * @return the agent's public keys path.
     */
    public Path getAgentPublicKeysPath() {
        return Paths.get(getBrokerDataPathAsString(), AGENT_KEYS_FOLDER, AGENT_PUBLIC_KEYS_FOLDER);
    }

    /**
     * Get a path to the folder that stores connect session token private key files.
     *
     * @return The path.
     */
    public Path getConnectSessionPrivateKeysPath() {
        return Paths.get(getBrokerDataPathAsString(), CONNECT_SESSION_KEYS_FOLDER,
            CONNECT_SESSION_PRIVATE_KEYS_FOLDER);
    }

    /**
     * Get a path to the folder that stores the describe token public key files.
     *
     * @return The path.
     */
    public Path getDescribeTokenPublicKeysPath() {
        return Paths.get(getBrokerDataPathAsString(), DESCRIBE_NEXT_TOKEN_KEYS_FOLDER,
            DESCRIBE_NEXT_TOKEN_PUBLIC_KEYS_FOLDER);
    }

    /**
     * Get a path to the folder that stores the describe token private key files.
     *
     * @return The path.
     */
    public Path getDescribeTokenPrivateKeysPath() {
        return Paths.get(getBrokerDataPathAsString(), DESCRIBE_NEXT_TOKEN_KEYS_FOLDER,
            DESCRIBE_NEXT_TOKEN_PRIVATE_KEYS_FOLDER);
    }

    /**
     * Get the duration that OAuth2 API tokens are valid for.
     *
     * @return The duration.
     */
    public Duration getOAuth2ApiTokenValidity() {
        return ONE_HOUR;
    }

    /**
     * Is the OAuth2 integration enabled.
     *
     * @return True if enabled.
     */
    public boolean isEnableOath2ApiAuthServer() {
        return mEnableOath2ApiAuthServer;
    }

    /**
     * Flag that enables/disables the broker OAuth2 API authentication server.
     *
     * @param enableOath2AuthServer The flag value.
     */
    public void setEnableOath2ApiAuthServer(boolean enableOath2AuthServer) {
        mEnableOath2ApiAuthServer = enableOath2AuthServer;
    }

    /**
     * @return true if authorization is enabled, false otherwise
     */
    public boolean isEnableAuthorization() {
        return mEnableAuthorization;
    }

    /**
     * @param enableAuthorization when true, authorization is enabled, false otherwise
     */
    public void setEnableAuthorization(boolean enableAuthorization) {
        mEnableAuthorization = enableAuthorization;
    }

    /**
     * @return true if agent authorization is enabled, false otherwise
     */
    public boolean isAgentAuthorizationEnabled() {
        return mEnableAgentAuthorization;
    }

    /**
     * @param enableAgentAuthorization when true agent authorization is enabled, otherwise agent authorization is
     *                                 disabled
     */
    public void setEnableAgentAuthorization(boolean enableAgentAuthorization) {
        mEnableAgentAuthorization = enableAgentAuthorization;
    }

    /**
     * @return true if persistence is enabled, false otherwise
     */
    public boolean isPersistenceEnabled() {
        return mEnablePersistence;
    }

    /**
     * @param enablePersistence when true, persistence is enabled, otherwise it is disabled
     */
    public void setEnablePersistence(boolean enablePersistence) {
        mEnablePersistence = enablePersistence;
    }

    /**
     * @return the persistence database used to store authorization data, can be null
     */
    public PersistenceStore getPersistenceDb() {
        return mPersistenceDb;
    }

    /**
     * @param persistenceDb one of PersistenceStore
     */
    public void setPersistenceDb(String persistenceDb) {
        if (StringUtils.isNotBlank(persistenceDb)) {
            mPersistenceDb = PersistenceStore.fromString(persistenceDb);
        }
    }

    /**
     * @return the region of the dynamodb tables, can be null
     */
    public String getDynamoDBRegion() {
        return mDynamoDBRegion;
    }

    /**
     * @param dynamoDBRegion the AWS region of the dynamodb table
     */
    public void setDynamoDBRegion(String dynamoDBRegion) {
        mDynamoDBRegion = dynamoDBRegion;
    }

    /**
     * @return the dynamo db RCU, can be null
     */
    public Long getDynamoDBTableRCU() {
        return mDynamoDBTableRCU;
    }

    /**
     * @param dynamoDBTableRCU value for table RCU
     */
    public void setDynamoDBTableRCU(Long dynamoDBTableRCU) {
        mDynamoDBTableRCU = dynamoDBTableRCU;
    }

    /**
     * @return the dynamo db table WCU, can be null
     */
    public Long getDynamoDBTableWCU() {
        return mDynamoDBTableWCU;
    }

    /**
     * @param dynamoDBTableWCU value for table WCU
     */
    public void setDynamoDBTableWCU(Long dynamoDBTableWCU) {
        mDynamoDBTableWCU = dynamoDBTableWCU;
    }

    /**
     * @param dynamoDBTableNamePrefix value for table name
     */
    public void setDynamoDBTableNamePrefix(String dynamoDBTableNamePrefix) {
        mDynamoDBTableNamePrefix = dynamoDBTableNamePrefix;
    }

    /**
     * @return the dynamo db prefix for table names, can be null
     */
    public String getDynamoDBTableNamePrefix() {
        return mDynamoDBTableNamePrefix;
    }

    /**
     * @return the JDBC connection string, can be null
     */
    public String getJDBCConnectionUrl() {
        return mJDBCConnectionUrl;
    }

    /**
     * @param jdbcConnectionUrl the JDBC connection url for rds
     */
    public void setJDBCConnectionUrl(String jdbcConnectionUrl) {
        mJDBCConnectionUrl = jdbcConnectionUrl;
    }

    /**
     * @return the database user, can be null
     */
    public String getJDBCUser() {
        return mJDBCUser;
    }

    /**
     * @param jdbcUser the database user for rds
     */
    public void setJDBCUser(String jdbcUser) {
        mJDBCUser = jdbcUser;
    }

    /**
     * @return the database password, can be null
     */
    public String getJDBCPassword() {
        return mJDBCPassword;
    }

    /**
     * @param jdbcPassword the database password for rds
     */
    public void setJDBCPassword(String jdbcPassword) {
        mJDBCPassword = jdbcPassword;
    }

    /**
     * @return jdbc get connection timeout
     */
    public Duration getJDBCGetConnectionTimeout() {
        return JDBC_GET_CONNECTION_TIMEOUT;
    }

    public boolean isEnableValidateAuthenticationTokenThrottling() {
        return mEnableValidateAuthenticationTokenThrottling;
    }

    public void setEnableValidateAuthenticationTokenThrottling(boolean enableValidateAuthenticationTokenThrottling) {
        mEnableValidateAuthenticationTokenThrottling = enableValidateAuthenticationTokenThrottling;
    }

    public int getValidateAuthenticationTokenRequestsPerSecond() {
        return validateAuthenticationTokenRequestsPerSecond;
    }

    public int getGatewayRequestsPerSecond() {
        return gatewayRequestsPerSecond;
    }

    public Duration getMinHealthCheckAfterSuccessDuration() {
        return minHealthCheckAfterSuccessDuration;
    }

    public long getRequestBodyMaxSizeBytes() {
        return REQUEST_BODY_MAX_SIZE;
    }

    public String getMetricsFleetNameDimension() {
        return mMetricsFleetNameDimension;
    }

    public void setMetricsFleetNameDimension(String metricsFleetNameDimension) {
        Preconditions.checkArgument(metricsFleetNameDimension == null ||
            metricsFleetNameDimension.length() <= MAX_LENGTH_METRIC_FLEET_NAME_DIMENSION,
            "metricsFleetNameDimension: '" + metricsFleetNameDimension + "' must be less than " +
                MAX_LENGTH_METRIC_FLEET_NAME_DIMENSION + " chars long.");
        mMetricsFleetNameDimension = metricsFleetNameDimension;
    }

    public boolean isEnableApiYaml() {
        return mEnableApiYaml;
    }

    public void setEnableApiYaml(boolean enableApiYaml) {
        mEnableApiYaml = enableApiYaml;
    }

    public Duration getBroker2BrokerCommunicationTimeout() {
        return BROKER_2_BROKER_COMMUNICATION_TIMEOUT;
    }

    public Duration getScreenshotFromAgentTimeout() {
        return GET_AGENT_SCREENSHOT_TIMEOUT;
    }

    public Duration getSessionScreenshotExpireDuration() {
        return mSessionScreenshotExpireDuration;
    }

    public void setSessionScreenshotExpireDuration(Duration sessionScreenshotExpireDuration) {
        this.mSessionScreenshotExpireDuration = sessionScreenshotExpireDuration;
    }

    public Duration getSessionScreenshotExpireDuringRamUpDuration() {
        return DEFAULT_SESSION_SCREENSHOT_EXPIRE_DURING_RAMP_UP_DURATION;
    }

    public Duration getSessionScreenshotRamUpDuration() {
        return DEFAULT_SESSION_SCREENSHOT_RAMP_UP_DURATION;
    }

    public long getSessionScreenshotLocalCacheMaxSizeBytes() {
        return SESSION_SCREENSHOT_LOCAL_CACHE_MAX_SIZE_BYTE;
    }

    public long getSessionScreenshotMaxHeight() {
        return mSessionScreenshotMaxHeight;
    }

    public void setSessionScreenshotMaxHeight(Long maxSessionScreenshotHeight) {
        if (maxSessionScreenshotHeight != null) {
            this.mSessionScreenshotMaxHeight = maxSessionScreenshotHeight;
        }
    }

    public long getSessionScreenshotMaxWidth() {
        return mSessionScreenshotMaxWidth;
    }

    public void setSessionScreenshotMaxWidth(Long maxSessionScreenshotWidth) {
        if (maxSessionScreenshotWidth != null) {
            this.mSessionScreenshotMaxWidth = maxSessionScreenshotWidth;
        }
    }

    public GetScreenshotRequest.Format getSessionScreenshotFormat() {
        return mSessionScreenshotFormat;
    }

    public void setSessionScreenshotFormat(GetScreenshotRequest.Format format) {
        if (format != null) {
            this.mSessionScreenshotFormat = format;
        }
    }

    public long getMaxEnqueueCreateSessionCount() {
        return mMaxEnqueueCreateSessionRequestCount;
    }

    public void setMaxEnqueueCreateSessionCount(Long maxEnqueueCreateSessionRequestCount) {
        if (maxEnqueueCreateSessionRequestCount != null) {
            this.mMaxEnqueueCreateSessionRequestCount = maxEnqueueCreateSessionRequestCount;
        }
    }

    public Duration getMaxEnqueueCreateSessionDuration() {
        return mMaxEnqueueCreateSessionRequestDuration;
    }

    public void setMaxEnqueueCreateSessionDuration(Duration maxEnqueueCreateSessionRequestDuration) {
        if (maxEnqueueCreateSessionRequestDuration != null) {
            this.mMaxEnqueueCreateSessionRequestDuration = maxEnqueueCreateSessionRequestDuration;
        }
    }

    public Integer getMaxApiRequestsPerSecond() {
        return mMaxApiRequestsPerSecond;
    }

    public void setMaxApiRequestsPerSecond(Integer maxApiRequestsPerSecond) {
        if (maxApiRequestsPerSecond != null) {
            this.mMaxApiRequestsPerSecond = maxApiRequestsPerSecond;
        }
    }

    public boolean isEnableThrottlingForwardedHeader() {
        return mEnableThrottlingForwardedForHeader;
    }

    public void setEnableThrottlingForwardedHeader(Boolean enableThrottlingForwardedForHeader) {
        if (enableThrottlingForwardedForHeader != null) {
            this.mEnableThrottlingForwardedForHeader = enableThrottlingForwardedForHeader;
        }
    }

    public int getAutorunFileArgumentsMaxSize() {
        return mAutorunFileArgumentMaxSize;
    }

    public void setAutorunFileArgumentsMaxSize(Integer size) {
        if (size != null) {
            this.mAutorunFileArgumentMaxSize = size;
        }
    }

    public int getAutorunFileArgumentsMaxArgumentLength() {
        return mAutorunFileArgumentsMaxArgumentLength;
    }

    public void setAutorunFileArgumentsMaxArgumentLength(Integer length) {
        if (length != null) {
            this.mAutorunFileArgumentsMaxArgumentLength = length;
        }
    }

    public boolean isDcvSessionOwnerValidationEnabled() {
        return mEnableDcvSessionOwnerValidation;
    }

    public void setDcvSessionOwnerValidationEnabled(boolean enableDcvSessionOwnerValidation) {
        this.mEnableDcvSessionOwnerValidation = enableDcvSessionOwnerValidation;
    }

    public boolean isDcvSessionSubstatesEnabled() {
        return mEnableDcvSessionSubstates;
    }

    public void setDcvSessionSubstatesEnabled(boolean enableDcvSessionSubstates) {
        this.mEnableDcvSessionSubstates = enableDcvSessionSubstates;
    }

    public Path getClientToBrokerConnectorKeyStoreFile() {
        return mClientToBrokerConnectorKeyStoreFile;
    }

    public void setClientToBrokerConnectorKeyStoreFile(Path clientToBrokerConnectorKeyStoreFile) {
        mClientToBrokerConnectorKeyStoreFile = clientToBrokerConnectorKeyStoreFile;
    }

    public String getClientToBrokerConnectorKeyStorePass() {
        return mClientToBrokerConnectorKeyStorePass;
    }

    public void setClientToBrokerConnectorKeyStorePass(String clientToBrokerConnectorKeyStorePass) {
        mClientToBrokerConnectorKeyStorePass = clientToBrokerConnectorKeyStorePass;
    }

    public Path getAgentToBrokerConnectorKeyStoreFile() {
        return mAgentToBrokerConnectorKeyStoreFile;
    }

    public void setAgentToBrokerConnectorKeyStoreFile(Path agentToBrokerConnectorKeyStoreFile) {
        mAgentToBrokerConnectorKeyStoreFile = agentToBrokerConnectorKeyStoreFile;
    }

    public String getAgentToBrokerConnectorKeyStorePass() {
        return mAgentToBrokerConnectorKeyStorePass;
    }

    public void setAgentToBrokerConnectorKeyStorePass(String agentToBrokerConnectorKeyStorePass) {
        mAgentToBrokerConnectorKeyStorePass = agentToBrokerConnectorKeyStorePass;
    }

    public Path getGatewayToBrokerConnectorKeyStoreFile() {
        return mGatewayToBrokerConnectorKeyStoreFile;
    }

    public void setGatewayToBrokerConnectorKeyStoreFile(Path gatewayToBrokerConnectorKeyStoreFile) {
        mGatewayToBrokerConnectorKeyStoreFile = gatewayToBrokerConnectorKeyStoreFile;
    }

    public String getGatewayToBrokerConnectorKeyStorePass() {
        return mGatewayToBrokerConnectorKeyStorePass;
    }

    public void setGatewayToBrokerConnectorKeyStorePass(String gatewayToBrokerConnectorKeyStorePass) {
        mGatewayToBrokerConnectorKeyStorePass = gatewayToBrokerConnectorKeyStorePass;
    }

    public Path getBrokerToBrokerKeyStoreFile() {
        return mBrokerToBrokerKeyStoreFile;
    }

    public void setBrokerToBrokerKeyStoreFile(Path brokerToBrokerKeyStoreFile) {
        mBrokerToBrokerKeyStoreFile = brokerToBrokerKeyStoreFile;
    }

    public String getBrokerToBrokerKeyStorePass() {
        return mBrokerToBrokerKeyStorePass;
    }

    public void setBrokerToBrokerKeyStorePass(String brokerToBrokerKeyStorePass) {
        mBrokerToBrokerKeyStorePass = brokerToBrokerKeyStorePass;
    }
}
