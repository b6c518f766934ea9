/*
 * Names the supported persistence backends, each tied to a lowercase text value used for parsing
 * and printing.
 */
package dcv.sm.persistence;

import java.util.Arrays;

public enum PersistenceStore {
    MYSQL("mysql"),
    DYNAMODB("dynamodb");

    private final String mValue;

    PersistenceStore(final String value) {
        mValue = value;
    }

    @Override
    public String toString() {
        // Prints the lowercase value, so error messages list "[mysql, dynamodb]".
        return String.valueOf(mValue);
    }

    /**
     * Matching ignores case, so "MySQL" gives MYSQL; null or unknown text throws
     * IllegalArgumentException.
     */
    public static PersistenceStore fromString(final String text) {
        for (final PersistenceStore b : PersistenceStore.values()) {
            if (b.mValue.equalsIgnoreCase(text)) {
                return b;
            }
        }

        throw new IllegalArgumentException("Unknown PersistenceStore with name " + text + ". Available ones: " + Arrays.toString(PersistenceStore.values()));
    }
}
