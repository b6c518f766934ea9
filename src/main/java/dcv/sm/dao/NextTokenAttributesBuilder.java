package dcv.sm.dao;

import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Builder for the next token attributes
 */
public class NextTokenAttributesBuilder {

    private String mLastId;

    /**
     * Set the next token attributes with the given last Id.
     *
     * @param lastId the last id
     * @return this
     */
    public NextTokenAttributesBuilder withLastId(String lastId) {
        Preconditions.checkArgument(StringUtils.isNotBlank(lastId), "lastId is null.");

        mLastId = lastId;

        return this;
    }

    /**
     * @return the next token attributes
     */
    public Map<String, String> build() {
        final Map<String, String> nextTokenAttributes = new HashMap<>();
        nextTokenAttributes.put(DaoConstants.NEXT_TOKEN_LAST_ID, mLastId);
        return nextTokenAttributes;
    }
}
