/*
 * Holds what is needed to reach one session: its id, transport protocol, port, server endpoint and
 * web URL path. Each value has a plain getter and setter with no checks. The getters carry Jackson
 * annotations, so the JSON keys are capitalized names such as "SessionId" and "Port".
 */
package dcv.sm.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SessionResolvingInfo {
    private String mSessionId;
    private String mTransportProtocol;
    /**
     * Boxed Integer, so the port stays null until setPort is called.
     */
    private Integer mPort;
    private String mDcvServerEndpoint;
    private String mWebUrlPath;

    @JsonProperty("SessionId")
    public String getSessionId() {
        return mSessionId;
    }

    public void setSessionId(String sessionId) {
        mSessionId = sessionId;
    }

    @JsonProperty("TransportProtocol")
    public String getTransportProtocol() {
        return mTransportProtocol;
    }

    public void setTransportProtocol(String transportProtocol) {
        mTransportProtocol = transportProtocol;
    }

    @JsonProperty("Port")
    public Integer getPort() {
        return mPort;
    }

    public void setPort(Integer port) {
        mPort = port;
    }

    @JsonProperty("DcvServerEndpoint")
    public String getDcvServerEndpoint() {
        return mDcvServerEndpoint;
    }

    public void setDcvServerEndpoint(String dcvServerEndpoint) {
        mDcvServerEndpoint = dcvServerEndpoint;
    }

    /**
     * The path is stored as given; no slash is added or checked.
     */
    @JsonProperty("WebUrlPath")
    public String getWebUrlPath() {
        return mWebUrlPath;
    }

    public void setWebUrlPath(String webUrlPath) {
        mWebUrlPath = webUrlPath;
    }
}
