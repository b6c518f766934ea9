/*
 * Maps each resolve-session failure to its message text. INVALID_TRANSPORT builds its text when
 * the class loads, so the transports it lists always follow Endpoint.ProtocolEnum.
 */
package dcv.sm.model;

import io.swagger.model.Endpoint;

import java.util.Arrays;

public enum ResolveSessionApiMessage {
    TRANSPORT_AND_SESSION_ID_DO_NOT_EXIST("The requested combination of transport and sessionId does not exist"),
    SESSION_ID_NOT_PRESENT("Session Id not present"),
    TRANSPORT_NOT_PRESENT("Transport not present"),
    /**
     * Arrays.toString lists the values in declaration order, comma-separated, inside square
     * brackets.
     */
    INVALID_TRANSPORT("Invalid transport protocol. Available transport protocols are: " + Arrays.toString(Endpoint.ProtocolEnum.values())),
    INVALID_DCV_SESSION_ID("Session IDs must match the following regex: ^[a-zA-Z0-9_][A-zA-Z0-9_\\-]*$"),
    ERROR_BUILDING_RESPONSE("Error while building the resolve session response"),
    ;

    private final String mDescription;

    ResolveSessionApiMessage(String description) {
        mDescription = description;
    }

    public String getDescription() {
        return mDescription;
    }
}
