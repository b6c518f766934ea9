/*
 * Holds one process-wide HikariCP pool for the JDBC cache stores. init builds it once from
 * BrokerConfiguration, and getInstance hands it out afterwards. Both methods are synchronized on
 * the class, and calling getInstance before init, or calling init twice, throws
 * IllegalStateException. buildHikariConfig maps the configuration to pool settings and passes
 * MySQL URLs through toMySqlUrl on the way.
 */
package dcv.sm.persistence;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import dcv.sm.BrokerConfiguration;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

/**
 * Holds the shared HikariDataSource used by the JDBC cache stores.
 */
@Slf4j
public final class SingletonJDBCDataSource {
    /**
     * The shared DataSource.
     */
    private static DataSource instance;
    /**
     * Option name appended to jdbc:mysql URLs.
     */
    private static final String PERMIT_MYSQL_SCHEME = "permitMysqlScheme";

    private SingletonJDBCDataSource() {
    }

    /**
     * Returns the shared DataSource; {@link #init} must have been called before.
     */
    public static synchronized DataSource getInstance() {
        // Fails with IllegalStateException instead of returning null when init has not run.
        Preconditions.checkState(instance != null, "instance is null");
        return instance;
    }

    /**
     * This method create a HikariDataSource and is expected to be called only once a time
     *
     * @param brokerConfiguration used to retrieve the database credentials
     */
    public static synchronized void init(final BrokerConfiguration brokerConfiguration) {
        Preconditions.checkArgument(brokerConfiguration != null, "brokerConfiguration is null");

        // A second init is rejected rather than ignored, so init cannot replace the first pool.
        if (instance != null) {
            throw new IllegalStateException("The SingletonJDBCDataSource is already initialized!");
        }

        instance = new HikariDataSource(buildHikariConfig(brokerConfiguration));
    }

    /**
     * Test hooks that reset or replace the shared pool without the checks in init; clearInstance
     * drops the reference without closing the pool.
     */
    @VisibleForTesting
    static void clearInstance() {
        instance = null;
    }

    @VisibleForTesting
    static void setInstance(final DataSource dataSource) {
        instance = dataSource;
    }

    // Appends the permitMysqlScheme option to jdbc:mysql urls that lack it.
    static String toMySqlUrl(final String url) {
        // Non-MySQL URLs pass through unchanged; the prefix check is case-sensitive.
        if (!url.startsWith("jdbc:mysql")) {
            return url;
        }

        // The last "?" is taken as the start of the query string.
        int idx = url.lastIndexOf("?");
        if (idx < 0) {
            return url + "?" + PERMIT_MYSQL_SCHEME;
        }

        if (idx == url.length() - 1) {
            return url + PERMIT_MYSQL_SCHEME;
        }

        // Other parameters present: "...db?ssl=true" becomes "...db?ssl=true&permitMysqlScheme".
        // The check is a substring test, so any parameter text containing the name counts as
        // present and the URL is returned unchanged.
        if (!url.substring(idx + 1).contains(PERMIT_MYSQL_SCHEME)) {
            return url + "&" + PERMIT_MYSQL_SCHEME;
        }

        return url;
    }

    @VisibleForTesting
    static HikariConfig buildHikariConfig(final BrokerConfiguration brokerConfiguration) {
        Preconditions.checkArgument(brokerConfiguration != null, "brokerConfiguration is null");

        final HikariConfig config = new HikariConfig();
        final String jdbcConnectionUrl = toMySqlUrl(brokerConfiguration.getJDBCConnectionUrl());
        log.debug("Using jdbc connection url: {}.", jdbcConnectionUrl);

        config.setJdbcUrl(jdbcConnectionUrl);
        config.setUsername(brokerConfiguration.getJDBCUser());
        config.setPassword(brokerConfiguration.getJDBCPassword());
        // The configured timeout is a Duration, converted to milliseconds for Hikari. It bounds
        // how long each borrow in the stores waits for a connection.
        config.setConnectionTimeout(brokerConfiguration.getJDBCGetConnectionTimeout().toMillis());
        // The driver class is fixed to MariaDB's whatever the URL says; toMySqlUrl prepares
        // jdbc:mysql URLs for it.
        config.setDriverClassName("org.mariadb.jdbc.Driver");
        // Driver properties passed through to the data source unchanged, such as prepared
        // statement caching of up to 250 statements of at most 2048 characters each.
        config.addDataSourceProperty("cachePrepStmts", "true");
        config.addDataSourceProperty("prepStmtCacheSize", "250");
        config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
        config.addDataSourceProperty("useServerPrepStmts", "true");
        config.addDataSourceProperty("useLocalSessionState", "true");
        config.addDataSourceProperty("rewriteBatchedStatements", "true");
        config.addDataSourceProperty("cacheResultSetMetadata", "true");
        config.addDataSourceProperty("elideSetAutoCommits", "true");
        config.addDataSourceProperty("maintainTimeStats", "false");

        return config;
    }
}
