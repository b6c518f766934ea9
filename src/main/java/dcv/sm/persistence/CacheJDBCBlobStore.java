/*
 * Persists cache entries in one JDBC table with two columns: a binary key and a blob value. The
 * constructor checks its arguments and turns each SQL template into a statement for the given
 * table. init creates that table when it is absent, and the other operations rely on it existing.
 * Keys become bytes through IgniteUtils and values become JSON bytes through
 * PersistenceJSONMarshaller, and reads reverse both conversions. Each operation borrows its own
 * connection and closes it when done.
 */
package dcv.sm.persistence;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.cache.Cache;
import javax.cache.integration.CacheLoaderException;
import javax.cache.integration.CacheWriterException;
import javax.sql.DataSource;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.ignite.IgniteException;
import org.apache.ignite.cache.store.CacheStoreAdapter;
import org.apache.ignite.internal.util.IgniteUtils;
import org.apache.ignite.internal.util.tostring.GridToStringExclude;
import org.apache.ignite.internal.util.typedef.internal.S;
import org.apache.ignite.lang.IgniteBiInClosure;

/**
 * Cache store keeping JSON-marshalled values as blobs in a JDBC table.
 */
@Slf4j
public class CacheJDBCBlobStore<V> extends CacheStoreAdapter<String, V> implements InitializableCacheStore<String, V> {
    /**
     * Each template holds one %s for the table name. The key column is varbinary(255), so a key's
     * byte form is limited to 255 bytes by the column type.
     */
    public static final String CREATE_TABLE_QUERY_FORMAT = "create table if not exists %s (akey varbinary(255) primary key, val blob)";
    /**
     * Reads use "select *" and then pick columns by position: 1 for the key and 2 for the value.
     * This matches the column order of the created table.
     */
    public static final String LOAD_QUERY_FORMAT = "select * from %s where akey=?";
    public static final String LOAD_ALL_QUERY_FORMAT = "select * from %s";
    public static final String UPDATE_QUERY_FORMAT = "update %s set val=? where akey=?";
    public static final String INSERT_QUERY_FORMAT = "insert into %s (akey, val) values (?, ?)";
    public static final String DELETE_QUERY_FORMAT = "delete from %s where akey=?";
    /**
     * One marshaller per store, used for every value in both directions.
     */
    @Getter
    private final PersistenceJSONMarshaller marshaller = new PersistenceJSONMarshaller();
    // SQL statement for table creation.
    @Getter
    private String createTableQuery = CREATE_TABLE_QUERY_FORMAT;
    @Getter
    private String loadQuery = LOAD_QUERY_FORMAT;
    @Getter
    private String loadAllQuery = LOAD_ALL_QUERY_FORMAT;
    @Getter
    private String updateQuery = UPDATE_QUERY_FORMAT;
    @Getter
    private String insertQuery = INSERT_QUERY_FORMAT;
    @Getter
    private String deleteQuery = DELETE_QUERY_FORMAT;
    @Getter
    private final String tableName;
    @Getter
    private final String connectionUrl;
    @Getter
    private final String user;
    @Getter
    @GridToStringExclude
    private final String password;
    @Getter
    private DataSource dataSource;

    /**
     * The four strings must be non-blank or an IllegalArgumentException is thrown. pDataSource may
     * be null, in which case the first connection takes the shared singleton.
     */
    public CacheJDBCBlobStore(final String pTableName, final String pConnectionUrl, final String pUser, final String pPassword, final DataSource pDataSource) {
        Preconditions.checkArgument(StringUtils.isNotBlank(pTableName), "tableName is blank");
        Preconditions.checkArgument(StringUtils.isNotBlank(pConnectionUrl), "connectionUrl is blank");
        Preconditions.checkArgument(StringUtils.isNotBlank(pUser), "user is blank");
        Preconditions.checkArgument(StringUtils.isNotBlank(pPassword), "password is blank");

        tableName = pTableName;
        connectionUrl = pConnectionUrl;
        user = pUser;
        password = pPassword;
        dataSource = pDataSource;

        setQueriesBasedOnTableName(tableName);
    }

    /**
     * Replaces each template field by its formatted statement, so table "sessions" turns
     * LOAD_QUERY_FORMAT into "select * from sessions where akey=?". The table name goes into the
     * SQL text as written, not as a bound parameter.
     */
    private void setQueriesBasedOnTableName(final String dbTableName) {
        createTableQuery = String.format(createTableQuery, dbTableName);
        deleteQuery = String.format(deleteQuery, dbTableName);
        insertQuery = String.format(insertQuery, dbTableName);
        loadQuery = String.format(loadQuery, dbTableName);
        loadAllQuery = String.format(loadAllQuery, dbTableName);
        updateQuery = String.format(updateQuery, dbTableName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init() {
        log.info("Attempting to create table {} if not already available.", tableName);

        // Open connection to initialize DB.
        try (final Connection conn = openConnection(false);
             final Statement stmt = conn.createStatement()) {
            // "if not exists" makes this a no-op when the table is already there, so init can run
            // again on every start.
            stmt.execute(createTableQuery);

            // The connection was opened with autocommit off, so this commit makes the table
            // creation final before the connection is closed.
            conn.commit();

            log.info("Success. Table {} is available.", tableName);
        } catch (final SQLException e) {
            // JDBC failures reach the caller as an unchecked IgniteException that carries the
            // table name.
            throw new IgniteException("Failed to create database table " + tableName, e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void loadCache(final IgniteBiInClosure<String, V> closure, final Object... args) {
        // args must be non-null, but its contents are not used; every row of the table is passed
        // to the closure.
        Preconditions.checkArgument(closure != null, "closure is null.");
        Preconditions.checkArgument(args != null, "args is null.");

        log.info("Attempting to load the table {}.", tableName);

        int totalScannedItemCount = 0;
        try (final Connection conn = openConnection(true);
             final PreparedStatement stmt = conn.prepareStatement(loadAllQuery);
             final ResultSet rs = stmt.executeQuery()) {
            // Rows are handed to the closure one at a time as they are read; the count only feeds
            // the debug log.
            while (rs.next()) {
                totalScannedItemCount++;
                // The key bytes are turned back into a String with IgniteUtils.fromBytes, the
                // reverse of the toBytes call used in write.
                final String key = (String) IgniteUtils.fromBytes(rs.getBytes(1));
                // An empty blob, as written for a null value, comes back as null.
                final V value = marshaller.fromBytes(rs.getBytes(2));

                log.debug("Got item key: {}. Value: {}", key, value);

                closure.apply(key, value);
            }

            log.debug("Loaded {} items", totalScannedItemCount);
            log.info("Table {} successfully loaded.", tableName);
        } catch (final IOException | SQLException e) {
            // A marshalling or SQL failure ends the whole load, but rows already handed to the
            // closure stay applied.
            throw new CacheLoaderException("Unable to load the items from table " + tableName, e);
        }
    }


    /**
     * Opens connection to database.
     *
     * @param autocommit {@code true} If connection should use autocommit mode.
     * @return Opened connection.
     * @throws SQLException In case of error.
     */
    private Connection openConnection(final boolean autocommit) throws SQLException {
        // Lazy fallback: a store built without a data source, such as one created by a
        // deserialized factory, takes the singleton here. That call throws IllegalStateException
        // if SingletonJDBCDataSource.init has not run.
        if (dataSource == null) {
            dataSource = SingletonJDBCDataSource.getInstance();
        }
        // Times only the borrow from the data source, in nanoseconds, for the debug log.
        final long openConnectionStartTime = System.nanoTime();
        final Connection conn = dataSource.getConnection();
        log.debug("Time to openConnection from the dataSource: {} nanoseconds", System.nanoTime() - openConnectionStartTime);
        // Set on every borrow so each caller gets the mode it asks for: true for single
        // statements, and false for init, which commits itself.
        conn.setAutoCommit(autocommit);

        return conn;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public V load(final String key) throws CacheLoaderException {
        // Blank keys are rejected with IllegalArgumentException before any database access.
        Preconditions.checkArgument(StringUtils.isNotBlank(key), "key is blank");

        try (final Connection conn = openConnection(true)) {
            try (final PreparedStatement stmt = conn.prepareStatement(loadQuery)) {
                log.debug("Attempting to read the item with key {}", key);
                // The lookup parameter must be the same byte form that write stored, so the key
                // goes through IgniteUtils.toBytes here too.
                stmt.setObject(1, IgniteUtils.toBytes(key));

                try (final ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        log.debug("GetItem succeeded.");

                        return marshaller.fromBytes(rs.getBytes(2));
                    }
                }
            }

            // No row for the key means a cache miss, reported as null.
            return null;
        } catch (final IOException | SQLException e) {
            throw new CacheLoaderException("Failed to load cache from DB", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(final Cache.Entry<? extends String, ? extends V> entry) throws CacheWriterException {
        Preconditions.checkArgument(entry != null, "entry is null.");

        final String key = entry.getKey();
        final V value = entry.getValue();
        // Declared outside the try so the finally block can close whichever statement is current:
        // the update or, after a miss, the insert.
        PreparedStatement stmt = null;
        try (final Connection conn = openConnection(true)) {
            log.debug("Adding a new item with key {}", key);

            stmt = conn.prepareStatement(updateQuery);
            stmt.setObject(1, marshaller.toBytes(value));
            stmt.setObject(2, IgniteUtils.toBytes(key));

            // Upsert in two steps: update first, and insert only when no row matched the key. For
            // example, the first write of "a" updates 0 rows and inserts; a second write of "a"
            // updates 1 row and stops.
            if (stmt.executeUpdate() == 0) {
                // The update statement is closed before stmt is pointed at the insert, because the
                // finally block only sees the last statement.
                stmt.close();

                stmt = conn.prepareStatement(insertQuery);
                stmt.setObject(1, IgniteUtils.toBytes(key));
                stmt.setObject(2, marshaller.toBytes(value));

                stmt.executeUpdate();
            }

            log.debug("Item with key {} successfully added.", key);
        } catch (final SQLException e) {
            // The message includes the value through its toString.
            throw new CacheWriterException("Unable to add item: " + key + " " + value, e);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (final Exception e) {
                    log.debug("Exception while closing the statement.", e);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void delete(final Object key) throws CacheWriterException {
        // Keys are cast to String below, so a key of another type fails with a ClassCastException,
        // which is not wrapped in CacheWriterException.
        Preconditions.checkArgument(key != null, "key is null.");

        try (final Connection conn = openConnection(true)) {
            try (final PreparedStatement stmt = conn.prepareStatement(deleteQuery)) {
                log.debug("Attempting to delete the item with key {}", key);
                stmt.setObject(1, IgniteUtils.toBytes((String) key));

                // Deleting a missing key changes zero rows and is not treated as an error.
                stmt.executeUpdate();
                log.debug("Item with key {} successfully deleted", key);
            }
        } catch (final SQLException e) {
            throw new CacheWriterException("Unable to delete item with key " + key, e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // password is excluded from the default string, so it is added back here as "*" when set
        // and null otherwise, keeping the real value out of logs.
        return S.toString(CacheJDBCBlobStore.class, this, "password", password != null ? "*" : null);
    }
}
