/*
 * Models one JSON message from an agent as an envelope with six optional slots: a connection
 * request, a sessions update request, or a response to a create, delete, permission-update or
 * screenshot request. Jackson fills the named slots from matching keys and sends any other key to
 * additionalProperties. On output it writes the non-null slots in the listed order, followed by
 * those extra keys. Nothing here checks how many slots are set, so a message may carry none, one
 * or several.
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
 * Null slots are left out of the written JSON, so an unset request or response produces no key at
 * all rather than a null value.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "connectionRequest",
    "sessionsUpdateRequest",
    "createSessionResponse",
    "deleteSessionResponse",
    "updateSessionPermissionsResponse",
    "getScreenshotResponse"
})
public class AgentMessage {

    // Each slot holds a nested message type that Jackson maps from the key of the same name.
    @JsonProperty("connectionRequest")
    private ConnectionRequest connectionRequest;
    @JsonProperty("sessionsUpdateRequest")
    private SessionsUpdateRequest sessionsUpdateRequest;
    @JsonProperty("createSessionResponse")
    private CreateSessionResponse createSessionResponse;
    @JsonProperty("deleteSessionResponse")
    private DeleteSessionResponse deleteSessionResponse;
    @JsonProperty("updateSessionPermissionsResponse")
    private UpdateSessionPermissionsResponse updateSessionPermissionsResponse;
    @JsonProperty("getScreenshotResponse")
    private GetScreenshotResponse getScreenshotResponse;
    // Hidden from normal field mapping; Jackson reaches it only through the any-getter and
    // any-setter below. A LinkedHashMap keeps keys in the order they were read or added, which is
    // the order they are written back.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new LinkedHashMap<String, Object>();

    /**
     * No args constructor for use in serialization
     * 
     */
    public AgentMessage() {
    }

    // Sets all six slots at once; additionalProperties starts empty with either constructor.
    public AgentMessage(ConnectionRequest connectionRequest, SessionsUpdateRequest sessionsUpdateRequest, CreateSessionResponse createSessionResponse, DeleteSessionResponse deleteSessionResponse, UpdateSessionPermissionsResponse updateSessionPermissionsResponse, GetScreenshotResponse getScreenshotResponse) {
        super();
        this.connectionRequest = connectionRequest;
        this.sessionsUpdateRequest = sessionsUpdateRequest;
        this.createSessionResponse = createSessionResponse;
        this.deleteSessionResponse = deleteSessionResponse;
        this.updateSessionPermissionsResponse = updateSessionPermissionsResponse;
        this.getScreenshotResponse = getScreenshotResponse;
    }

    // Both accessors carry the key annotation, so Jackson reads and writes connectionRequest
    // through them; the other five slots follow the same pattern.
    @JsonProperty("connectionRequest")
    public ConnectionRequest getConnectionRequest() {
        return connectionRequest;
    }

    @JsonProperty("connectionRequest")
    public void setConnectionRequest(ConnectionRequest connectionRequest) {
        this.connectionRequest = connectionRequest;
    }

    // Mutates this instance and returns it for chaining, not a copy. The same holds for every with
    // method below.
    public AgentMessage withConnectionRequest(ConnectionRequest connectionRequest) {
        this.connectionRequest = connectionRequest;
        return this;
    }

    @JsonProperty("sessionsUpdateRequest")
    public SessionsUpdateRequest getSessionsUpdateRequest() {
        return sessionsUpdateRequest;
    }

    @JsonProperty("sessionsUpdateRequest")
    public void setSessionsUpdateRequest(SessionsUpdateRequest sessionsUpdateRequest) {
        this.sessionsUpdateRequest = sessionsUpdateRequest;
    }

    public AgentMessage withSessionsUpdateRequest(SessionsUpdateRequest sessionsUpdateRequest) {
        this.sessionsUpdateRequest = sessionsUpdateRequest;
        return this;
    }

    @JsonProperty("createSessionResponse")
    public CreateSessionResponse getCreateSessionResponse() {
        return createSessionResponse;
    }

    @JsonProperty("createSessionResponse")
    public void setCreateSessionResponse(CreateSessionResponse createSessionResponse) {
        this.createSessionResponse = createSessionResponse;
    }

    public AgentMessage withCreateSessionResponse(CreateSessionResponse createSessionResponse) {
        this.createSessionResponse = createSessionResponse;
        return this;
    }

    @JsonProperty("deleteSessionResponse")
    public DeleteSessionResponse getDeleteSessionResponse() {
        return deleteSessionResponse;
    }

    @JsonProperty("deleteSessionResponse")
    public void setDeleteSessionResponse(DeleteSessionResponse deleteSessionResponse) {
        this.deleteSessionResponse = deleteSessionResponse;
    }

    public AgentMessage withDeleteSessionResponse(DeleteSessionResponse deleteSessionResponse) {
        this.deleteSessionResponse = deleteSessionResponse;
        return this;
    }

    @JsonProperty("updateSessionPermissionsResponse")
    public UpdateSessionPermissionsResponse getUpdateSessionPermissionsResponse() {
        return updateSessionPermissionsResponse;
    }

    @JsonProperty("updateSessionPermissionsResponse")
    public void setUpdateSessionPermissionsResponse(UpdateSessionPermissionsResponse updateSessionPermissionsResponse) {
        this.updateSessionPermissionsResponse = updateSessionPermissionsResponse;
    }

    public AgentMessage withUpdateSessionPermissionsResponse(UpdateSessionPermissionsResponse updateSessionPermissionsResponse) {
        this.updateSessionPermissionsResponse = updateSessionPermissionsResponse;
        return this;
    }

    @JsonProperty("getScreenshotResponse")
    public GetScreenshotResponse getGetScreenshotResponse() {
        return getScreenshotResponse;
    }

    @JsonProperty("getScreenshotResponse")
    public void setGetScreenshotResponse(GetScreenshotResponse getScreenshotResponse) {
        this.getScreenshotResponse = getScreenshotResponse;
    }

    public AgentMessage withGetScreenshotResponse(GetScreenshotResponse getScreenshotResponse) {
        this.getScreenshotResponse = getScreenshotResponse;
        return this;
    }

    // Returns the live map, so changes made through it alter this message. Jackson writes each
    // entry as a top-level key beside the named ones.
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    // Called by Jackson for each JSON key that has no named property. A repeated key overwrites
    // the earlier value.
    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    public AgentMessage withAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
        return this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Starts with the class name and the identity hash in hex, so two equal messages still
        // print differently.
        sb.append(AgentMessage.class.getName()).append('@').append(Integer.toHexString(System.identityHashCode(this))).append('[');
        sb.append("connectionRequest");
        sb.append('=');
        // Null slots print as <null>, while set ones use their own toString.
        sb.append(((this.connectionRequest == null)?"<null>":this.connectionRequest));
        sb.append(',');
        sb.append("sessionsUpdateRequest");
        sb.append('=');
        sb.append(((this.sessionsUpdateRequest == null)?"<null>":this.sessionsUpdateRequest));
        sb.append(',');
        sb.append("createSessionResponse");
        sb.append('=');
        sb.append(((this.createSessionResponse == null)?"<null>":this.createSessionResponse));
        sb.append(',');
        sb.append("deleteSessionResponse");
        sb.append('=');
        sb.append(((this.deleteSessionResponse == null)?"<null>":this.deleteSessionResponse));
        sb.append(',');
        sb.append("updateSessionPermissionsResponse");
        sb.append('=');
        sb.append(((this.updateSessionPermissionsResponse == null)?"<null>":this.updateSessionPermissionsResponse));
        sb.append(',');
        sb.append("getScreenshotResponse");
        sb.append('=');
        sb.append(((this.getScreenshotResponse == null)?"<null>":this.getScreenshotResponse));
        sb.append(',');
        sb.append("additionalProperties");
        sb.append('=');
        sb.append(((this.additionalProperties == null)?"<null>":this.additionalProperties));
        sb.append(',');
        // Every field is followed by a comma, so the last comma is swapped for the closing
        // bracket. A message with all slots null and no extras ends in additionalProperties={}].
        if (sb.charAt((sb.length()- 1)) == ',') {
            sb.setCharAt((sb.length()- 1), ']');
        } else {
            sb.append(']');
        }
        return sb.toString();
    }

    @Override
    public int hashCode() {
        // A fold with multiplier 31 over all seven fields in a fixed order, which must stay in
        // step with equals; a null field counts as 0. With every slot null and an empty map (hash
        // 0), the result is 31 to the seventh power, 27512614111, which wraps in int arithmetic to
        // 1742810335.
        int result = 1;
        result = ((result* 31)+((this.sessionsUpdateRequest == null)? 0 :this.sessionsUpdateRequest.hashCode()));
        result = ((result* 31)+((this.createSessionResponse == null)? 0 :this.createSessionResponse.hashCode()));
        result = ((result* 31)+((this.deleteSessionResponse == null)? 0 :this.deleteSessionResponse.hashCode()));
        result = ((result* 31)+((this.getScreenshotResponse == null)? 0 :this.getScreenshotResponse.hashCode()));
        result = ((result* 31)+((this.updateSessionPermissionsResponse == null)? 0 :this.updateSessionPermissionsResponse.hashCode()));
        result = ((result* 31)+((this.additionalProperties == null)? 0 :this.additionalProperties.hashCode()));
        result = ((result* 31)+((this.connectionRequest == null)? 0 :this.connectionRequest.hashCode()));
        return result;
    }

    @Override
    public boolean equals(Object other) {
        // The same instance is equal at once. A null or non-AgentMessage argument fails the
        // instanceof test and returns false.
        if (other == this) {
            return true;
        }
        if ((other instanceof AgentMessage) == false) {
            return false;
        }
        AgentMessage rhs = ((AgentMessage) other);
        // Each field matches if both references are the same (including both null) or if the left
        // one is non-null and equals the right. Map.equals makes additionalProperties compare by
        // entries, ignoring insertion order.
        return ((((((((this.sessionsUpdateRequest == rhs.sessionsUpdateRequest)||((this.sessionsUpdateRequest!= null)&&this.sessionsUpdateRequest.equals(rhs.sessionsUpdateRequest)))&&((this.createSessionResponse == rhs.createSessionResponse)||((this.createSessionResponse!= null)&&this.createSessionResponse.equals(rhs.createSessionResponse))))&&((this.deleteSessionResponse == rhs.deleteSessionResponse)||((this.deleteSessionResponse!= null)&&this.deleteSessionResponse.equals(rhs.deleteSessionResponse))))&&((this.getScreenshotResponse == rhs.getScreenshotResponse)||((this.getScreenshotResponse!= null)&&this.getScreenshotResponse.equals(rhs.getScreenshotResponse))))&&((this.updateSessionPermissionsResponse == rhs.updateSessionPermissionsResponse)||((this.updateSessionPermissionsResponse!= null)&&this.updateSessionPermissionsResponse.equals(rhs.updateSessionPermissionsResponse))))&&((this.additionalProperties == rhs.additionalProperties)||((this.additionalProperties!= null)&&this.additionalProperties.equals(rhs.additionalProperties))))&&((this.connectionRequest == rhs.connectionRequest)||((this.connectionRequest!= null)&&this.connectionRequest.equals(rhs.connectionRequest))));
    }

}
