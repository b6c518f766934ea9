package dcv.sm.dao;

import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import lombok.EqualsAndHashCode;

/**
 * This class models the API response for returning the paginated list response.
 *
 */
@EqualsAndHashCode
public class PaginatedQueryResponse<T> {

    // List of items
    private final Collection<T> mItems;

    // The next token attributes, null means no next token attributes
    private final Map<String, String> mNextTokenAttributes;

    /**
     * Constructor.
     *
     * @param items              the items for the current page.
     * @param nextTokenAttribute the next token
     */
    public PaginatedQueryResponse(Collection<T> items, Map<String, String> nextTokenAttribute) {
        Preconditions.checkArgument(items != null, "items is null.");
        Preconditions.checkArgument(nextTokenAttribute != null, "nextTokenAttributes is null.");

        mItems = items;
        mNextTokenAttributes = nextTokenAttribute;
    }

    /**
     * Constructor.
     * @param items              the items for the current page.
     */
    public PaginatedQueryResponse(Collection<T> items) {
        Preconditions.checkArgument(items != null, "items is null.");

        mItems = items;
        mNextTokenAttributes = null;
    }

    /**
     * @return the list of items
     */
    public Collection<T> getItems() {
        return mItems;
    }

    /**
     * @return the next token attribute which can be used to call again this API to get the next
     * page of the items. Empty means it reaches the end.
     */
    public Optional<Map<String, String>> getNextTokenAttributes() {
        return Optional.ofNullable(mNextTokenAttributes);
    }
}
