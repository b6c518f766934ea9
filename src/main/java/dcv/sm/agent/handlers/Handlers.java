/*
 * Bundles the six message handlers into one injectable object, so a caller can take a single
 * dependency and pick the handler for each message type through a getter. The injection container
 * builds it through the annotated constructor, which rejects any missing handler when the object
 * is created. The references are final and set once, so each getter returns the same non-null
 * instance for the object's whole lifetime.
 */
package dcv.sm.agent.handlers;

import com.google.common.base.Preconditions;

import javax.inject.Inject;

/**
 * Handlers facade.
 */
public class Handlers {

    /**
     * Holds the handler passed as updateRequestHandler; the field, the parameter and the getter
     * have slightly different names but refer to the same object.
     */
    private final SessionsUpdateRequestHandler mUpdateSessionsRequestHandler;
    private final CreateSessionResponseHandler mCreateSessionResponseHandler;
    private final DeleteSessionResponseHandler mDeleteSessionResponseHandler;
    private final UpdateSessionPermissionsResponseHandler mUpdateSessionPermissionsResponseHandler;
    private final ConnectionRequestHandler mConnectionRequestHandler;
    private final GetScreenshotResponseHandler mGetScreenshotResponseHandler;

    /**
     * Constructor.
     *
     * @param updateRequestHandler                 updateRequestHandler
     * @param createSessionResponseHandler         createSessionResponseHandler
     * @param deleteSessionResponseHandler         deleteSessionResponseHandler
     * @param updateSessionPermissionsResponseHandler updateSessionPermissionsResponseHandler
     * @param connectionRequestHandler             connectionRequestHandler
     * @param getScreenshotResponseHandler         getScreenshotResponseHandler
     */
    @Inject
    public Handlers(
            final SessionsUpdateRequestHandler updateRequestHandler,
            final CreateSessionResponseHandler createSessionResponseHandler,
            final DeleteSessionResponseHandler deleteSessionResponseHandler,
            final UpdateSessionPermissionsResponseHandler updateSessionPermissionsResponseHandler,
            final ConnectionRequestHandler connectionRequestHandler,
            final GetScreenshotResponseHandler getScreenshotResponseHandler) {

        // Each check throws IllegalArgumentException naming the parameter, so a wiring mistake
        // fails when the facade is built rather than later, when a message of that type arrives.
        Preconditions.checkArgument(updateRequestHandler != null, "updateRequestHandler is null.");
        Preconditions.checkArgument(createSessionResponseHandler != null, "createSessionResponseHandler is null.");
        Preconditions.checkArgument(deleteSessionResponseHandler != null, "deleteSessionResponseHandler is null.");
        Preconditions.checkArgument(updateSessionPermissionsResponseHandler != null,
                "updateSessionPermissionsResponseHandler is null.");
        Preconditions.checkArgument(connectionRequestHandler != null, "connectionRequestHandler is null.");
        Preconditions.checkArgument(getScreenshotResponseHandler != null, "getScreenshotResponseHandler is null.");

        // The assignments run only after all six checks pass, so no facade with a missing handler
        // can be constructed.
        mUpdateSessionsRequestHandler = updateRequestHandler;
        mCreateSessionResponseHandler = createSessionResponseHandler;
        mDeleteSessionResponseHandler = deleteSessionResponseHandler;
        mUpdateSessionPermissionsResponseHandler = updateSessionPermissionsResponseHandler;
        mConnectionRequestHandler = connectionRequestHandler;
        mGetScreenshotResponseHandler = getScreenshotResponseHandler;
    }

    /**
     * Returns the handler stored from the updateRequestHandler parameter.
     */
    public SessionsUpdateRequestHandler getSessionsUpdateRequestHandler() {
        return mUpdateSessionsRequestHandler;
    }

    public CreateSessionResponseHandler getCreateSessionResponseHandler() {
        return mCreateSessionResponseHandler;
    }

    public DeleteSessionResponseHandler getDeleteSessionResponseHandler() {
        return mDeleteSessionResponseHandler;
    }

    public UpdateSessionPermissionsResponseHandler getUpdateSessionPermissionsResponseHandler() {
        return mUpdateSessionPermissionsResponseHandler;
    }

    public ConnectionRequestHandler getConnectionRequestHandler() {
        return mConnectionRequestHandler;
    }

    /**
     * The name is get followed by the handler's type name; it returns the screenshot response
     * handler given to the constructor.
     */
    public GetScreenshotResponseHandler getGetScreenshotResponseHandler() {
        return mGetScreenshotResponseHandler;
    }
}
