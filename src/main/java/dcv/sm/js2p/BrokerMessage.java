/*
 * A Jackson-bound JSON envelope with six named payload slots: one connection response, one
 * sessions update response and four request kinds. Each slot maps to a JSON key of the same name.
 * On output, null slots are dropped and the rest are written in the listed order. Keys that match
 * no slot are collected into an insertion-ordered map by the any-setter and written back at top
 * level by the any-getter, so unknown fields survive a read-then-write round trip. Setters and
 * fluent with-methods change the same fields, and equals and hashCode cover all six slots plus
 * that map.
 */
package dcv.sm.js2p;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * With NON_NULL, a message whose only set slot is createSessionRequest serializes with just that
 * one key, not six keys of which five are null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "connectionResponse",
    "sessionsUpdateResponse",
    "createSessionRequest",
    "deleteSessionRequest",
    "updateSessionPermissionsRequest",
    "getScreenshotRequest"
})

public class BrokerMessage {

    @JsonProperty("connectionResponse")
    private ConnectionResponse connectionResponse;
    @JsonProperty("sessionsUpdateResponse")
    private SessionsUpdateResponse sessionsUpdateResponse;
    @JsonProperty("createSessionRequest")
    private CreateSessionRequest createSessionRequest;
    @JsonProperty("deleteSessionRequest")
    private DeleteSessionRequest deleteSessionRequest;
    @JsonProperty("updateSessionPermissionsRequest")
    private UpdateSessionPermissionsRequest updateSessionPermissionsRequest;
    @JsonProperty("getScreenshotRequest")
    private GetScreenshotRequest getScreenshotRequest;
    // JsonIgnore keeps the map from being written as a literal "additionalProperties" key; its
    // entries are flattened into the top-level object by the any-getter instead. LinkedHashMap
    // re-emits unknown keys in the order they were read. Initializing it here means
    // setAdditionalProperty can put without a null check.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new LinkedHashMap<String, Object>();

    // Jackson calls this no-argument constructor during deserialization, then fills slots through
    // the annotated setters and the any-setter.
    public BrokerMessage() {
    }

    // Leaves additionalProperties as the empty map from its initializer; extra keys must be added
    // afterwards.
    public BrokerMessage(ConnectionResponse connectionResponse, SessionsUpdateResponse sessionsUpdateResponse, CreateSessionRequest createSessionRequest, DeleteSessionRequest deleteSessionRequest, UpdateSessionPermissionsRequest updateSessionPermissionsRequest, GetScreenshotRequest getScreenshotRequest) {
        this.connectionResponse = connectionResponse;
        this.sessionsUpdateResponse = sessionsUpdateResponse;
        this.createSessionRequest = createSessionRequest;
        this.deleteSessionRequest = deleteSessionRequest;
        this.updateSessionPermissionsRequest = updateSessionPermissionsRequest;
        this.getScreenshotRequest = getScreenshotRequest;
    }

    @JsonProperty("connectionResponse")
    public ConnectionResponse getConnectionResponse() {
        return connectionResponse;
    }

    @JsonProperty("connectionResponse")
    public void setConnectionResponse(ConnectionResponse connectionResponse) {
        this.connectionResponse = connectionResponse;
    }

    // Has the same effect as the setter but returns this, so calls chain, e.g. new
    // BrokerMessage().withCreateSessionRequest(r).withAdditionalProperty("k", v).
    public BrokerMessage withConnectionResponse(ConnectionResponse connectionResponse) {
        this.connectionResponse = connectionResponse;
        return this;
    }

    @JsonProperty("sessionsUpdateResponse")
    public SessionsUpdateResponse getSessionsUpdateResponse() {
        return sessionsUpdateResponse;
    }

    @JsonProperty("sessionsUpdateResponse")
    public void setSessionsUpdateResponse(SessionsUpdateResponse sessionsUpdateResponse) {
        this.sessionsUpdateResponse = sessionsUpdateResponse;
    }

    public BrokerMessage withSessionsUpdateResponse(SessionsUpdateResponse sessionsUpdateResponse) {
        this.sessionsUpdateResponse = sessionsUpdateResponse;
        return this;
    }

    @JsonProperty("createSessionRequest")
    public CreateSessionRequest getCreateSessionRequest() {
        return createSessionRequest;
    }

    @JsonProperty("createSessionRequest")
    public void setCreateSessionRequest(CreateSessionRequest createSessionRequest) {
        this.createSessionRequest = createSessionRequest;
    }

    public BrokerMessage withCreateSessionRequest(CreateSessionRequest createSessionRequest) {
        this.createSessionRequest = createSessionRequest;
        return this;
    }

    @JsonProperty("deleteSessionRequest")
    public DeleteSessionRequest getDeleteSessionRequest() {
        return deleteSessionRequest;
    }

    @JsonProperty("deleteSessionRequest")
    public void setDeleteSessionRequest(DeleteSessionRequest deleteSessionRequest) {
        this.deleteSessionRequest = deleteSessionRequest;
    }

    public BrokerMessage withDeleteSessionRequest(DeleteSessionRequest deleteSessionRequest) {
        this.deleteSessionRequest = deleteSessionRequest;
        return this;
    }

    @JsonProperty("updateSessionPermissionsRequest")
    public UpdateSessionPermissionsRequest getUpdateSessionPermissionsRequest() {
        return updateSessionPermissionsRequest;
    }

    @JsonProperty("updateSessionPermissionsRequest")
    public void setUpdateSessionPermissionsRequest(UpdateSessionPermissionsRequest updateSessionPermissionsRequest) {
        this.updateSessionPermissionsRequest = updateSessionPermissionsRequest;
    }

    public BrokerMessage withUpdateSessionPermissionsRequest(UpdateSessionPermissionsRequest updateSessionPermissionsRequest) {
        this.updateSessionPermissionsRequest = updateSessionPermissionsRequest;
        return this;
    }

    // The doubled "get" comes from the property name itself. The JsonProperty annotation fixes the
    // JSON key as "getScreenshotRequest", so bean naming rules cannot rename it.
    @JsonProperty("getScreenshotRequest")
    public GetScreenshotRequest getGetScreenshotRequest() {
        return getScreenshotRequest;
    }

    @JsonProperty("getScreenshotRequest")
    public void setGetScreenshotRequest(GetScreenshotRequest getScreenshotRequest) {
        this.getScreenshotRequest = getScreenshotRequest;
    }

    public BrokerMessage withGetScreenshotRequest(GetScreenshotRequest getScreenshotRequest) {
        this.getScreenshotRequest = getScreenshotRequest;
        return this;
    }

    // Returns the live map, not a copy, so changes made by a caller alter what is serialized and
    // what equals and hashCode see.
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    // Jackson calls this for each incoming key that matches none of the six annotated properties.
    // A key seen twice keeps only its last value, because put replaces the earlier entry.
    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    public BrokerMessage withAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
        return this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Uses the identity hash rather than hashCode(), so two equal messages print different
        // prefixes.
        sb.append(BrokerMessage.class.getName()).append('@').append(Integer.toHexString(System.identityHashCode(this))).append('[');
        sb.append("connectionResponse");
        sb.append('=');
        // A set slot is rendered by its own toString; an unset one prints the literal <null>.
        sb.append(((this.connectionResponse == null)?"<null>":this.connectionResponse));
        sb.append(',');
        sb.append("sessionsUpdateResponse");
        sb.append('=');
        sb.append(((this.sessionsUpdateResponse == null)?"<null>":this.sessionsUpdateResponse));
        sb.append(',');
        sb.append("createSessionRequest");
        sb.append('=');
        sb.append(((this.createSessionRequest == null)?"<null>":this.createSessionRequest));
        sb.append(',');
        sb.append("deleteSessionRequest");
        sb.append('=');
        sb.append(((this.deleteSessionRequest == null)?"<null>":this.deleteSessionRequest));
        sb.append(',');
        sb.append("updateSessionPermissionsRequest");
        sb.append('=');
        sb.append(((this.updateSessionPermissionsRequest == null)?"<null>":this.updateSessionPermissionsRequest));
        sb.append(',');
        sb.append("getScreenshotRequest");
        sb.append('=');
        sb.append(((this.getScreenshotRequest == null)?"<null>":this.getScreenshotRequest));
        sb.append(',');
        sb.append("additionalProperties");
        sb.append('=');
        sb.append(((this.additionalProperties == null)?"<null>":this.additionalProperties));
        sb.append(',');
        // Every field above appends a trailing comma, so the last character here is a comma and
        // gets turned into the closing bracket, e.g.
        // "...[connectionResponse=<null>,...,additionalProperties={}]". The else branch only
        // matters if no field were appended.
        if (sb.charAt((sb.length()- 1)) == ',') {
            sb.setCharAt((sb.length()- 1), ']');
        } else {
            sb.append(']');
        }
        return sb.toString();
    }

    @Override
    public int hashCode() {
        // Folds each field in with the usual multiply-by-31 step, and a null field adds 0. With
        // all six slots null and an empty map, each step multiplies by 31 and adds 0, giving 31 to
        // the seventh power wrapped to int range. Overflow just wraps, which is harmless for
        // hashing. The field order differs from declaration order, but the same seven fields are
        // used in equals, so equal objects get equal hashes.
        int result = 1;
        result = ((result* 31)+((this.updateSessionPermissionsRequest == null)? 0 :this.updateSessionPermissionsRequest.hashCode()));
        result = ((result* 31)+((this.deleteSessionRequest == null)? 0 :this.deleteSessionRequest.hashCode()));
        result = ((result* 31)+((this.getScreenshotRequest == null)? 0 :this.getScreenshotRequest.hashCode()));
        result = ((result* 31)+((this.createSessionRequest == null)? 0 :this.createSessionRequest.hashCode()));
        result = ((result* 31)+((this.sessionsUpdateResponse == null)? 0 :this.sessionsUpdateResponse.hashCode()));
        result = ((result* 31)+((this.additionalProperties == null)? 0 :this.additionalProperties.hashCode()));
        result = ((result* 31)+((this.connectionResponse == null)? 0 :this.connectionResponse.hashCode()));
        return result;
    }

    @Override
    public boolean equals(Object other) {
        // Same-reference shortcut avoids the field-by-field comparison.
        if (other == this) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false. Subclass instances pass
        // this check.
        if ((other instanceof BrokerMessage) == false) {
            return false;
        }
        BrokerMessage rhs = ((BrokerMessage) other);
        // A field matches when both sides hold the same reference, which includes both null, or
        // when this side is non-null and its equals accepts the other. Map.equals ignores key
        // order, so two messages whose extra keys arrived in different orders compare equal even
        // though they serialize differently.
        return ((((((((this.updateSessionPermissionsRequest == rhs.updateSessionPermissionsRequest)||((this.updateSessionPermissionsRequest!= null)&&this.updateSessionPermissionsRequest.equals(rhs.updateSessionPermissionsRequest)))&&((this.deleteSessionRequest == rhs.deleteSessionRequest)||((this.deleteSessionRequest!= null)&&this.deleteSessionRequest.equals(rhs.deleteSessionRequest))))&&((this.getScreenshotRequest == rhs.getScreenshotRequest)||((this.getScreenshotRequest!= null)&&this.getScreenshotRequest.equals(rhs.getScreenshotRequest))))&&((this.createSessionRequest == rhs.createSessionRequest)||((this.createSessionRequest!= null)&&this.createSessionRequest.equals(rhs.createSessionRequest))))&&((this.sessionsUpdateResponse == rhs.sessionsUpdateResponse)||((this.sessionsUpdateResponse!= null)&&this.sessionsUpdateResponse.equals(rhs.sessionsUpdateResponse))))&&((this.additionalProperties == rhs.additionalProperties)||((this.additionalProperties!= null)&&this.additionalProperties.equals(rhs.additionalProperties))))&&((this.connectionResponse == rhs.connectionResponse)||((this.connectionResponse!= null)&&this.connectionResponse.equals(rhs.connectionResponse))));
    }

}
