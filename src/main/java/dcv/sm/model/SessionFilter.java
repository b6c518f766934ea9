/*
 * Carries optional criteria for selecting sessions, a tag list and an owner, with plain setters
 * and chainable with-methods that write the same fields.
 */
package dcv.sm.model;

import io.swagger.model.KeyValuePair;

import java.util.ArrayList;
import java.util.List;

public class SessionFilter {
    private List<KeyValuePair> tagList;
    private String owner;

    public SessionFilter() {
        // Starts with an empty list, so tags can be read or added without a null check. The
        // setters store the given list itself.
        setTagList(new ArrayList<>());
    }

    public List<KeyValuePair> getTagList() {
        return tagList;
    }

    public void setTagList(List<KeyValuePair> providedTagList) {
        tagList = providedTagList;
    }

    public SessionFilter withTagList(List<KeyValuePair> providedTagList) {
        tagList = providedTagList;
        return this;
    }

    public SessionFilter withOwner(String aOwner) {
        owner = aOwner;
        return this;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String aOwner) {
        owner = aOwner;
    }

}
