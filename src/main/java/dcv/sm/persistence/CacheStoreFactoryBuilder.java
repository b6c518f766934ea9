/*
 * Chooses a cache store factory for one named cache, based on the persistence setting in
 * BrokerConfiguration: a DynamoDB store or a JDBC table store. Each branch copies its own settings
 * from the configuration into a new factory, and any other setting is rejected with
 * IllegalArgumentException.
 */
package dcv.sm.persistence;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import dcv.sm.BrokerConfiguration;

import java.util.Arrays;

import javax.cache.configuration.Factory;
import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;

public class CacheStoreFactoryBuilder<V> {
    public Factory<? extends InitializableCacheStore<String, V>> buildCacheStoreFactory(final BrokerConfiguration brokerConfiguration, final String cacheName) {
        Preconditions.checkArgument(brokerConfiguration != null, "brokerConfiguration is null.");
        Preconditions.checkArgument(StringUtils.isNotBlank(cacheName), "cacheName is blank");

        PersistenceStore persistenceStore = brokerConfiguration.getPersistenceDb();
        // Comparing through the enum constant means a null persistence setting matches neither
        // branch and falls through to the exception.
        if (PersistenceStore.DYNAMODB.equals(persistenceStore)) {
            final CacheDynamoDBBlobStoreFactory<V> dynamoFactory = new CacheDynamoDBBlobStoreFactory<>();
            dynamoFactory.setRegion(brokerConfiguration.getDynamoDBRegion());
            dynamoFactory.setTableRCU(brokerConfiguration.getDynamoDBTableRCU());
            dynamoFactory.setTableWCU(brokerConfiguration.getDynamoDBTableWCU());
            // The DynamoDB table name is the configured prefix followed by the cache name; for
            // example, prefix "sm_" and cache "sessions" give "sm_sessions".
            dynamoFactory.setTableName(brokerConfiguration.getDynamoDBTableNamePrefix() + cacheName);

            return dynamoFactory;
        } else if (PersistenceStore.MYSQL.equals(persistenceStore)) {
            // The JDBC table name is the bare cache name, with no prefix.
            final CacheJDBCBlobStoreFactory<V> jdbcFactory = new CacheJDBCBlobStoreFactory<>(cacheName);
            jdbcFactory.setConnectionUrl(brokerConfiguration.getJDBCConnectionUrl());
            jdbcFactory.setUser(brokerConfiguration.getJDBCUser());
            jdbcFactory.setPassword(brokerConfiguration.getJDBCPassword());
            // Requires SingletonJDBCDataSource.init to have run, otherwise getInstance throws
            // IllegalStateException. getDataSource is package-private so tests can override it.
            jdbcFactory.setDataSource(getDataSource());

            return jdbcFactory;
        }

        throw new IllegalArgumentException("Unknown PersistenceStore with name " + persistenceStore + ". Available ones: " + Arrays.toString(PersistenceStore.values()));
    }

    @VisibleForTesting
    DataSource getDataSource() {
        return SingletonJDBCDataSource.getInstance();
    }
}
