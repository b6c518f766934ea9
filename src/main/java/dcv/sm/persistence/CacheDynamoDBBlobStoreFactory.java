/*
 * Builds DynamoDB-backed cache stores from settable configuration: table name, region, and read
 * and write capacity units. Each create call makes a new DynamoDB client for the region and passes
 * it, with the table settings, into a new store.
 */
package dcv.sm.persistence;

import com.google.common.annotations.VisibleForTesting;

import javax.cache.configuration.Factory;

import lombok.Getter;
import lombok.Setter;

import org.apache.ignite.internal.util.typedef.internal.S;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.dynamodb.DynamoDbClient;

@Getter
@Setter
public class CacheDynamoDBBlobStoreFactory<V>
        implements Factory<InitializableCacheStore<String, V>> {
    private static final long serialVersionUID = 0L;

    private String tableName;
    private String region;
    private Long tableRCU;
    private Long tableWCU;

    @VisibleForTesting
    DynamoDbClient getDynamoDBClient() {
        return DynamoDbClient.builder().region(Region.of(region)).build();
    }

    @Override
    public InitializableCacheStore<String, V> create() {
        final DynamoDbClient dynamoDB = getDynamoDBClient();
        return new CacheDynamoDBBlobStore<>(dynamoDB, tableName, tableRCU, tableWCU);
    }

    @Override
    public String toString() {
        return S.toString(CacheDynamoDBBlobStoreFactory.class, this);
    }
}
