/*
 * JCache factory that holds JDBC settings, supplied through setters after construction, and builds
 * a new CacheJDBCBlobStore from them on each create call. The table name is fixed at construction
 * and must be non-blank.
 */
package dcv.sm.persistence;

import com.google.common.base.Preconditions;

import javax.cache.configuration.Factory;
import javax.sql.DataSource;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.ignite.internal.util.tostring.GridToStringExclude;
import org.apache.ignite.internal.util.typedef.internal.S;

@Slf4j
public class CacheJDBCBlobStoreFactory<V> implements Factory<InitializableCacheStore<String, V>> {
    private static final long serialVersionUID = 0L;
    @Getter
    @Setter
    private String connectionUrl;
    @Getter
    @Setter
    private String user;
    @Getter
    @Setter
    @GridToStringExclude
    private String password;
    /**
     * Transient: after the factory is serialized and read back this is null, and the created store
     * then falls back to SingletonJDBCDataSource.
     */
    @Getter
    @Setter
    private transient DataSource dataSource;
    @Getter
    private final String tableName;

    public CacheJDBCBlobStoreFactory(final String dbTableName) {
        Preconditions.checkArgument(StringUtils.isNotBlank(dbTableName), "dbTableName is blank.");

        tableName = dbTableName;
    }

    /* (non-Javadoc)
     * @see javax.cache.configuration.Factory#create()
     */
    @Override
    public InitializableCacheStore<String, V> create() {
        // The store constructor rejects a blank connectionUrl, user or password, so all three
        // setters must have been called first.
        return new CacheJDBCBlobStore<>(tableName, connectionUrl, user, password, dataSource);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return S.toString(CacheJDBCBlobStoreFactory.class, this);
    }
}
