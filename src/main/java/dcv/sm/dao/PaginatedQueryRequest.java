package dcv.sm.dao;

import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.Optional;

import lombok.EqualsAndHashCode;

/**
 * This class models the API request for getting a list response.
 *
 */
@EqualsAndHashCode
public class PaginatedQueryRequest {
    // Maximum number of items to request for the paginated list.
    private static final int MAX_ITEMS = 1000;

    // Token that maintain the state for the next page
    private Map<String, String> mNextTokenAttributes;

    // The max number of items to return in each page
    private int mMaxItems = MAX_ITEMS;

    /**
     * Set the max number of items to fetch when getting a page.
     *
     * @param maxItems the max number of items
     * @return this
     */
    public PaginatedQueryRequest withMaxItems(int maxItems) {
        Preconditions.checkArgument(maxItems > 0, "maxItems is not positive.");

        mMaxItems = maxItems;

        return this;
    }

    /**
     * Set the next page token attributes
     *
     * @param nextTokenAttributes the next token attributes
     * @return this
     */
    public PaginatedQueryRequest withNextTokenAttributes(Map<String, String> nextTokenAttributes) {
        Preconditions.checkArgument(nextTokenAttributes != null, "nextTokenAttributes is null.");

        mNextTokenAttributes = nextTokenAttributes;

        return this;
    }

    /**
     * @return the token attributes, if it is specified
     */
    public Optional<Map<String, String>> getNextTokenAttributes() {
        return Optional.ofNullable(mNextTokenAttributes);
    }

    /**
     * @return the max number of items. Default is MAX_ITEMS.
     */
    public int getMaxItems() {
        return mMaxItems;
    }

    /**
     * Return the last Id
     * @return the last Id in the token attributes. Optional.empty() is returned if it is not
     * available.
     */
    public Optional<String> getLastId() {
        if (mNextTokenAttributes == null) {
            return Optional.empty();
        }

        return Optional.ofNullable(mNextTokenAttributes.get(DaoConstants.NEXT_TOKEN_LAST_ID));
    }
}
