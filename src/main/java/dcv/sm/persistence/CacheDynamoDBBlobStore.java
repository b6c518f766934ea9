/*
 * Backs an Ignite cache with a DynamoDB table, storing each entry as one item whose string hash
 * key akey is the cache key and whose binary attribute val holds the value serialized by
 * PersistenceJSONMarshaller. init has to run before the other methods, because they assume the
 * table exists. init creates the table with the configured read and write capacity, or, if it
 * already exists, just waits for it. loadCache scans the whole table and feeds each item to
 * Ignite's closure, while load, write and delete each handle one key with GetItem, PutItem and
 * DeleteItem. SDK failures are wrapped in the JCache CacheLoaderException or CacheWriterException.
 */
package dcv.sm.persistence;

import static com.google.common.base.Preconditions.checkArgument;

import java.util.HashMap;
import java.util.Map;

import javax.cache.Cache;
import javax.cache.integration.CacheLoaderException;
import javax.cache.integration.CacheWriterException;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.ignite.cache.store.CacheStoreAdapter;
import org.apache.ignite.lang.IgniteBiInClosure;

import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import software.amazon.awssdk.services.dynamodb.model.AttributeDefinition;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import software.amazon.awssdk.services.dynamodb.model.CreateTableRequest;
import software.amazon.awssdk.services.dynamodb.model.DeleteItemRequest;
import software.amazon.awssdk.services.dynamodb.model.DescribeTableRequest;
import software.amazon.awssdk.services.dynamodb.model.GetItemRequest;
import software.amazon.awssdk.services.dynamodb.model.KeySchemaElement;
import software.amazon.awssdk.services.dynamodb.model.KeyType;
import software.amazon.awssdk.services.dynamodb.model.ProvisionedThroughput;
import software.amazon.awssdk.services.dynamodb.model.PutItemRequest;
import software.amazon.awssdk.services.dynamodb.model.ResourceInUseException;
import software.amazon.awssdk.services.dynamodb.model.ScalarAttributeType;
import software.amazon.awssdk.services.dynamodb.model.ScanRequest;
import software.amazon.awssdk.services.dynamodb.paginators.ScanIterable;
import software.amazon.awssdk.services.dynamodb.waiters.DynamoDbWaiter;

@Slf4j
public class CacheDynamoDBBlobStore<V> extends CacheStoreAdapter<String, V>
        implements InitializableCacheStore<String, V> {

    /**
     * One marshaller per store is used in both directions, so the bytes that write produces are
     * the bytes that load and loadCache decode.
     */
    private final PersistenceJSONMarshaller marshaller =
            new PersistenceJSONMarshaller();

    private final String mTableName;
    private final DynamoDbClient mDynamoDB;
    /**
     * The read and write capacity units only take effect when init actually creates the table; an
     * existing table keeps its own settings.
     */
    private final Long mTableRCU;
    private final Long mTableWCU;

    /**
     * Constructs a CacheDynamoDBBlobStore.
     *
     * @param dynamoDB a DynamoDB client
     * @param tableName the table name
     * @param tableRCU the default RCU value for the table
     * @param tableWCU the default WCU value for the table
     */
    public CacheDynamoDBBlobStore(
            final DynamoDbClient dynamoDB,
            final String tableName,
            final Long tableRCU,
            final Long tableWCU) {
        checkArgument(dynamoDB != null, "dynamoDB is null");
        checkArgument(StringUtils.isNotBlank(tableName), "tableName is blank");
        // Both capacities must be positive, since they go straight into ProvisionedThroughput.
        checkArgument(tableRCU != null && tableRCU > 0, "tableRCU is not a positive number");
        checkArgument(tableWCU != null && tableWCU > 0, "tableWCU is not a positive number");

        mDynamoDB = dynamoDB;
        mTableName = tableName;
        mTableRCU = tableRCU;
        mTableWCU = tableWCU;
    }

    @Override
    public void init() {
        // The waiter polls DescribeTable until the table exists, which covers the time DynamoDB
        // needs after CreateTable returns.
        final DynamoDbWaiter dbWaiter = mDynamoDB.waiter();

        log.info("Attempting to create table {}.", mTableName);
        // "akey" is the hash key field, of string type
        CreateTableRequest createTableRequest = CreateTableRequest.builder()
                .attributeDefinitions(
                        AttributeDefinition.builder()
                                .attributeName("akey")
                                .attributeType(ScalarAttributeType.S)
                                .build())
                .keySchema(
                        KeySchemaElement.builder()
                                .attributeName("akey")
                                .keyType(KeyType.HASH)
                                .build())
                .provisionedThroughput(ProvisionedThroughput.builder()
                        .readCapacityUnits(mTableRCU)
                        .writeCapacityUnits(mTableWCU)
                        .build())
                .tableName(mTableName)
                .build();

        // Reused by both wait calls below.
        DescribeTableRequest describeTableRequest = DescribeTableRequest.builder()
                .tableName(mTableName)
                .build();

        // let's wait for the table to be created
        // if table was already created, ResourceInUseException will be thrown
        try {
            // CreateTable returns while the table is still being created, so the wait is needed
            // before any read or write.
            mDynamoDB.createTable(createTableRequest);
            dbWaiter.waitUntilTableExists(describeTableRequest);
            log.info("Successful creation of table {}.", mTableName);
        } catch (ResourceInUseException e) {
            // The table may still be in creation when this exception arrives, so waiting is still
            // required.
            log.warn("Table {} already exists, skip creation.", mTableName);
            // An exception from this wait is not wrapped by the catch below, because it is thrown
            // from inside a catch block.
            dbWaiter.waitUntilTableExists(describeTableRequest);
        } catch (Exception e) {
            // Any other failure, including a wait failing after a successful create, ends
            // initialization with a RuntimeException.
            throw new RuntimeException("Unable to create table " + mTableName, e);
        }
    }

    @Override
    public void loadCache(IgniteBiInClosure<String, V> closure, Object... args)
            throws CacheLoaderException {
        checkArgument(closure != null, "closure is null.");
        // args must be non-null but is otherwise ignored; the scan always covers the whole table.
        checkArgument(args != null, "args is null.");
        try {
            log.info("Attempting to load the table {}.", mTableName);
            final ScanRequest request = ScanRequest.builder().tableName(mTableName).build();
            // every page of the table, a scan answering at most 1 MB at a time
            final ScanIterable response = mDynamoDB.scanPaginator(request);
            // The paginator issues further Scan calls lazily as items() is iterated, so the total
            // is only known after the loop.
            int totalScannedItemCount = 0;

            for (Map<String, AttributeValue> item : response.items()) {
                totalScannedItemCount++;
                // Each item is expected to carry both akey and val; an item lacking either throws
                // and aborts the load through the catch below.
                final String key = item.get("akey").s();
                final V val = marshaller.fromBytes(item.get("val").b().asByteArray());
                log.debug("Got item key: {}. Value: {}", key, val);

                // Each pair goes to Ignite as soon as it is decoded, so pairs delivered before a
                // failure are already handed over when CacheLoaderException is thrown.
                closure.apply(key, val);

            }

            log.debug("Loaded {} items", totalScannedItemCount);
            log.info("Table {} successfully loaded.", mTableName);
        } catch (Exception e) {
            throw new CacheLoaderException("Unable to load the items from DynamoDB table "
                    + mTableName, e);
        }
    }

    @Override
    public V load(final String key) throws CacheLoaderException {
        checkArgument(StringUtils.isNotBlank(key), "key is blank");

        // Only the hash key is needed, since the table has no sort key.
        final HashMap<String, AttributeValue> keyToGet = new HashMap<>();
        keyToGet.put("akey", AttributeValue.builder().s(key).build());

        final GetItemRequest request = GetItemRequest.builder()
                .key(keyToGet)
                .tableName(mTableName)
                .build();

        try {
            log.debug("Attempting to read the item with key {}", key);

            final Map<String, AttributeValue> returnedItem = mDynamoDB.getItem(request).item();

            // A missing key, or an item without val, falls through to the null return, which tells
            // Ignite there is no stored value.
            if (returnedItem != null) {
                AttributeValue attributeValue = returnedItem.get("val");
                if (attributeValue != null) {
                    log.debug("GetItem succeeded.");
                    return marshaller.fromBytes(attributeValue.b().asByteArray());
                }
            }

        } catch (Exception e) {
            // SDK errors and unmarshalling errors are both reported as CacheLoaderException with
            // the key in the message.
            throw new CacheLoaderException("Unable to read item with key: " + key, e);
        }
        log.debug("No value loaded for key {}.", key);
        return null;
    }

    @Override
    public void write(final Cache.Entry<? extends String, ? extends V> entry)
            throws CacheWriterException {
        checkArgument(entry != null, "entry is null.");
        String key = entry.getKey();
        V val = entry.getValue();
        final HashMap<String, AttributeValue> itemValues = new HashMap<>();
        try {
            // PutItem replaces any existing item with the same akey, so write serves for both
            // insert and update.
            itemValues.put("akey", AttributeValue.builder().s(key).build());
            itemValues.put("val", AttributeValue.builder().b(
                    SdkBytes.fromByteArray(marshaller.toBytes(val))).build());

            final PutItemRequest request = PutItemRequest.builder()
                    .tableName(mTableName)
                    .item(itemValues)
                    .build();

            log.debug("Adding a new item with key {}", key);
            mDynamoDB.putItem(request);

            log.debug("Item with key {} successfully added.", key);
        } catch (Exception e) {
            // The message includes the value's string form alongside the key.
            throw new CacheWriterException("Unable to add item: " + key + ", " + val, e);
        }
    }

    @Override
    public void delete(final Object key) throws CacheWriterException {
        checkArgument(key != null, "key is null.");
        final HashMap<String, AttributeValue> keyToDelete = new HashMap<>();
        // The JCache signature types the key as Object, so toString gives the string stored in
        // akey; for the String keys of this store that is the key itself.
        keyToDelete.put("akey", AttributeValue.builder().s(key.toString()).build());

        final DeleteItemRequest request = DeleteItemRequest.builder()
                .tableName(mTableName)
                .key(keyToDelete)
                .build();

        try {
            log.debug("Attempting to delete the item with key {}", key);
            // DeleteItem on a key that does not exist succeeds without error, so deleting twice
            // does no harm.
            mDynamoDB.deleteItem(request);
            log.debug("Item with key {} successfully deleted", key);
        } catch (Exception e) {
            throw new CacheWriterException("Unable to delete item with key " + key, e);
        }
    }
}
