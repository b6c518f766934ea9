package dcv.sm.utils;

/**
 * Utility methods for the persistence.
 */
public final class PersistenceUtils {

    private PersistenceUtils() {
        // NOOP
    }

    /**
     * Checks that the table name contains only the characters allowed in a DynamoDB table name.
     *
     * @param tableName the table name.
     * @return <code>true</code> iff the table name contains only allowed characters
     */
    public static boolean isValidDynamoDBTableName(final String tableName) {
        if (tableName == null) {
            return false;
        }
        return tableName.matches("[A-Za-z0-9_.\\-]+");
    }

}
