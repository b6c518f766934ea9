/*
 * Builds request data with small helpers and feeds it straight to each API request validator,
 * without going through the REST layer. The session and server property validators are shared by
 * the validators built in a test. The create-session test drives its limits through a
 * BrokerConfiguration, whose setters change the outcome of later calls on the same validator.
 * Every refusal is checked against the exact description of the api message enum, so a request
 * refused by the wrong check still fails. Some validators throw IllegalArgumentException on null
 * input while others return a refusal, and the tests pin down which does which.
 */
package dcv.sm.api.validators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dcv.sm.BrokerConfiguration;
import dcv.sm.model.CloseServersApiMessage;
import dcv.sm.model.ConnectSessionApiMessage;
import dcv.sm.model.CreateSessionApiMessage;
import dcv.sm.model.DeleteSessionApiMessage;
import dcv.sm.model.GetSessionScreenshotsApiMessage;
import dcv.sm.model.OpenServersApiMessage;
import dcv.sm.model.ResolveSessionApiMessage;
import dcv.sm.model.UpdateSessionPermissionsApiMessage;

import io.swagger.model.CloseServerRequestData;
import io.swagger.model.CreateSessionRequestData;
import io.swagger.model.DeleteSessionRequestData;
import io.swagger.model.GetSessionScreenshotRequestData;
import io.swagger.model.OpenServerRequestData;
import io.swagger.model.UpdateSessionPermissionsRequestData;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.ignite.IgniteSpringBean;
import org.junit.jupiter.api.Test;

/**
 * Each request validator accepts a good request and refuses each kind of bad one it checks.
 */
class RequestValidatorsTest {
    /**
     * This id passes every session id check used here. BAD_SESSION_ID has a leading dash and a
     * space, and each validator given it refuses it as an invalid id.
     */
    private static final String SESSION_ID = "session_1-a";
    private static final String BAD_SESSION_ID = "-session 1";
    /**
     * This id passes the server id check. BAD_SERVER_ID contains a '#' and is refused with
     * INVALID_DCV_SERVER_ID by both server validators.
     */
    private static final String SERVER_ID = "c2VydmVyLTE=";
    private static final String BAD_SERVER_ID = "server#1";

    /**
     * JUnit builds a new test instance for each test method by default, so each test gets fresh
     * property validators.
     */
    private final SessionPropertiesValidator mSessionPropertiesValidator = new SessionPropertiesValidator();
    private final ServerPropertiesValidator mServerPropertiesValidator = new ServerPropertiesValidator();

    /**
     * Both the flag and the message are checked, so a refusal from a different check than the one
     * targeted fails the test.
     */
    private static void assertRefused(final String expectedMessage, final ValidationResult result) {
        assertFalse(result.isValid());
        assertEquals(expectedMessage, result.getErrorMessage());
    }

    @Test
    void openServersRequestBody() {
        final OpenServersRequestBodyValidator validator = new OpenServersRequestBodyValidator(mServerPropertiesValidator);

        // The body limit is 100 servers: 100 copies pass and 101 are refused.
        assertTrue(validator.validate(Collections.nCopies(100, openServer(SERVER_ID))).isValid());
        assertRefused(OpenServersApiMessage.EMPTY_BODY.getDescription(), validator.validate(List.of()));
        assertRefused(OpenServersApiMessage.ILLEGAL_NUMBER_OF_SERVERS.getDescription(),
                validator.validate(Collections.nCopies(101, openServer(SERVER_ID))));
        // A blank id in any item is refused even when an earlier item is good.
        assertRefused(OpenServersApiMessage.NOT_ENOUGH_PARAMETERS.getDescription(),
                validator.validate(List.of(openServer(SERVER_ID), openServer(" "))));
        assertRefused(OpenServersApiMessage.INVALID_DCV_SERVER_ID.getDescription(),
                validator.validate(List.of(openServer(BAD_SERVER_ID))));
    }

    @Test
    void closeServersRequestBody() {
        final CloseServersRequestBodyValidator validator = new CloseServersRequestBodyValidator(mServerPropertiesValidator);

        assertTrue(validator.validate(Collections.nCopies(100, closeServer(SERVER_ID))).isValid());
        // A null body is refused as empty; the open servers test shows an empty list refused the
        // same way.
        assertRefused(CloseServersApiMessage.EMPTY_BODY.getDescription(), validator.validate(null));
        assertRefused(CloseServersApiMessage.ILLEGAL_NUMBER_OF_SERVERS.getDescription(),
                validator.validate(Collections.nCopies(101, closeServer(SERVER_ID))));
        // A null server id counts as missing, like the blank id in the open servers test.
        assertRefused(CloseServersApiMessage.NOT_ENOUGH_PARAMETERS.getDescription(),
                validator.validate(List.of(closeServer(SERVER_ID), closeServer(null))));
        assertRefused(CloseServersApiMessage.INVALID_DCV_SERVER_ID.getDescription(),
                validator.validate(List.of(closeServer(BAD_SERVER_ID))));
    }

    @Test
    void createSessionRequestData() {
        // a package with versions, as the broker's own has in its jar
        final BrokerConfiguration configuration = new BrokerConfiguration(new IgniteSpringBean(),
                StringUtils.class.getPackage());
        // The limits are set low for the test: at most 2 autorun arguments of at most 5 characters
        // each. The good request sits exactly on both bounds, with 'a' and '12345'.
        configuration.setAutorunFileArgumentsMaxSize(2);
        configuration.setAutorunFileArgumentsMaxArgumentLength(5);
        final CreateSessionRequestDataValidator validator =
                new CreateSessionRequestDataValidator(mSessionPropertiesValidator, configuration);

        final CreateSessionRequestData good = createSession("Virtual", "user1");
        good.setAutorunFile("run.sh");
        good.setAutorunFileArguments(List.of("a", "12345"));
        good.setDcvGlEnabled(true);
        assertTrue(validator.validate(good).isValid());
        // Null data throws instead of returning a refusal, unlike the screenshot validator further
        // down.
        assertThrows(IllegalArgumentException.class, () -> validator.validate(null));
        // A blank type is treated as a missing parameter.
        assertRefused(CreateSessionApiMessage.NOT_ENOUGH_PARAMETERS.getDescription(),
                validator.validate(createSession(" ", "user1")));

        // Both 'Virtual' and 'virtual' pass in this test, so the type check ignores case; here
        // only the name length fails, at 257 characters.
        final CreateSessionRequestData longName = createSession("virtual", "user1");
        longName.setName("n".repeat(257));
        assertRefused(CreateSessionApiMessage.INVALID_DCV_SESSION_NAME.getDescription(), validator.validate(longName));

        // An owner with a slash is refused while owner validation is on, which it is in a new
        // configuration until it is switched off at the end of this test.
        assertRefused(CreateSessionApiMessage.INVALID_DCV_OWNER.getDescription(),
                validator.validate(createSession("virtual", "bad/owner")));
        // too long for a Windows user name, a good POSIX one
        assertTrue(validator.validate(createSession("virtual", "a-long-posix-user-name")).isValid());
        // 'remote' is not an accepted session type.
        assertRefused(CreateSessionApiMessage.INVALID_SESSION_TYPE.getDescription(),
                validator.validate(createSession("remote", "user1")));

        // Setting both initFilePath and initFile is refused.
        final CreateSessionRequestData bothInitFiles = createSession("virtual", "user1");
        bothInitFiles.setInitFilePath("/init.sh");
        bothInitFiles.setInitFile("init.sh");
        assertRefused(CreateSessionApiMessage.ILLEGAL_USE_OF_DEPRECATED_PARAMETER.getDescription(),
                validator.validate(bothInitFiles));

        // This object is reused for the next two checks, so the autorun file set after this call
        // stays in place for them.
        final CreateSessionRequestData arguments = createSession("virtual", "user1");
        arguments.setAutorunFileArguments(List.of("a"));
        assertRefused(CreateSessionApiMessage.AUTORUN_FILE_ARGUMENTS_WITHOUT_AUTORUN_FILE.getDescription(),
                validator.validate(arguments));
        arguments.setAutorunFile("run.sh");
        // Three arguments exceed the maximum of 2.
        arguments.setAutorunFileArguments(List.of("a", "b", "c"));
        assertRefused(CreateSessionApiMessage.AUTORUN_FILE_TOO_MANY_ARGUMENTS.getDescription(),
                validator.validate(arguments));
        // A single argument keeps the count within bounds, but its 6 characters exceed the
        // 5-character maximum.
        arguments.setAutorunFileArguments(List.of("123456"));
        assertRefused(CreateSessionApiMessage.AUTORUN_FILE_ARGUMENT_TOO_LONG.getDescription(),
                validator.validate(arguments));

        // Even false is refused for a console session, so this refusal does not depend on the flag
        // being true.
        final CreateSessionRequestData console = createSession("Console", "user1");
        console.setDcvGlEnabled(false);
        assertRefused(CreateSessionApiMessage.DCV_GL_ENABLED_NOT_AVAILABLE_FOR_CONSOLE_SESSIONS.getDescription(),
                validator.validate(console));

        // the owner is checked only while the configuration asks for it
        configuration.setDcvSessionOwnerValidationEnabled(false);
        // The same validator sees the change, so it reads the configuration at each validate call,
        // not when it is built.
        assertTrue(validator.validate(createSession("virtual", "bad/owner")).isValid());
    }

    @Test
    void deleteSessionRequestData() {
        final DeleteSessionRequestDataValidator validator = new DeleteSessionRequestDataValidator(mSessionPropertiesValidator);

        // A blank session id and a null owner both give NOT_ENOUGH_PARAMETERS, and a null request
        // throws.
        assertTrue(validator.validate(deleteSession(SESSION_ID, "owner")).isValid());
        assertThrows(IllegalArgumentException.class, () -> validator.validate(null));
        assertRefused(DeleteSessionApiMessage.NOT_ENOUGH_PARAMETERS.getDescription(),
                validator.validate(deleteSession(" ", "owner")));
        assertRefused(DeleteSessionApiMessage.NOT_ENOUGH_PARAMETERS.getDescription(),
                validator.validate(deleteSession(SESSION_ID, null)));
        assertRefused(DeleteSessionApiMessage.INVALID_DCV_SESSION_ID.getDescription(),
                validator.validate(deleteSession(BAD_SESSION_ID, "owner")));
    }

    @Test
    void getSessionScreenshotRequestData() {
        final GetSessionScreenshotRequestDataValidator validator =
                new GetSessionScreenshotRequestDataValidator(mSessionPropertiesValidator);

        // Max height and width are optional: null passes, 1 passes and 0 is refused.
        assertTrue(validator.validate(screenshot(SESSION_ID, 1L, 1L)).isValid());
        assertTrue(validator.validate(screenshot(SESSION_ID, null, null)).isValid());
        // Null data here is refused with NOT_ENOUGH_PARAMETERS rather than thrown.
        assertRefused(GetSessionScreenshotsApiMessage.NOT_ENOUGH_PARAMETERS.getDescription(), validator.validate(null));
        assertRefused(GetSessionScreenshotsApiMessage.NOT_ENOUGH_PARAMETERS.getDescription(),
                validator.validate(screenshot("", null, null)));
        assertRefused(GetSessionScreenshotsApiMessage.INVALID_DCV_SESSION_ID.getDescription(),
                validator.validate(screenshot(BAD_SESSION_ID, null, null)));
        // Height is the helper's second argument and width its third, so (0, 1) reaches the height
        // check.
        assertRefused(GetSessionScreenshotsApiMessage.INVALID_SCREENSHOT_MAX_HEIGHT.getDescription(),
                validator.validate(screenshot(SESSION_ID, 0L, 1L)));
        assertRefused(GetSessionScreenshotsApiMessage.INVALID_SCREENSHOT_MAX_WIDTH.getDescription(),
                validator.validate(screenshot(SESSION_ID, 1L, 0L)));
    }

    @Test
    void getSessionScreenshotRequestBody() {
        // The body validator is given the data validator it uses for each item.
        final GetSessionScreenshotRequestBodyValidator validator = new GetSessionScreenshotRequestBodyValidator(
                new GetSessionScreenshotRequestDataValidator(mSessionPropertiesValidator));

        assertTrue(validator.validate(Collections.nCopies(5, screenshot(SESSION_ID, null, null))).isValid());
        assertRefused(GetSessionScreenshotsApiMessage.EMPTY_BODY.getDescription(), validator.validate(List.of()));
        // Six copies exceed the limit of 5 sessions.
        assertRefused(GetSessionScreenshotsApiMessage.ILLEGAL_NUMBER_OF_SESSIONS.getDescription(),
                validator.validate(Collections.nCopies(6, screenshot(SESSION_ID, null, null))));
        // the first bad item's result, from the request data validator
        assertRefused(GetSessionScreenshotsApiMessage.INVALID_SCREENSHOT_MAX_WIDTH.getDescription(),
                validator.validate(List.of(screenshot(SESSION_ID, null, null), screenshot(SESSION_ID, null, 0L),
                        screenshot(BAD_SESSION_ID, null, null))));
    }

    @Test
    void resolveSessionRequestData() {
        final ResolveSessionRequestDataValidator validator = new ResolveSessionRequestDataValidator(mSessionPropertiesValidator);

        // The transport check ignores case: 'quic', 'HTTP' and 'QUIC' pass, and 'udp' is refused.
        assertTrue(validator.validate("quic", SESSION_ID).isValid());
        assertTrue(validator.validate("HTTP", SESSION_ID).isValid());
        assertRefused(ResolveSessionApiMessage.TRANSPORT_NOT_PRESENT.getDescription(), validator.validate(" ", SESSION_ID));
        assertRefused(ResolveSessionApiMessage.SESSION_ID_NOT_PRESENT.getDescription(), validator.validate("QUIC", null));
        assertRefused(ResolveSessionApiMessage.INVALID_TRANSPORT.getDescription(), validator.validate("udp", SESSION_ID));
        assertRefused(ResolveSessionApiMessage.INVALID_DCV_SESSION_ID.getDescription(),
                validator.validate("QUIC", BAD_SESSION_ID));
    }

    @Test
    void sessionConnectionRequestData() {
        final SessionConnectionRequestDataValidator validator =
                new SessionConnectionRequestDataValidator(mSessionPropertiesValidator);

        assertTrue(validator.validate(SESSION_ID, "user").isValid());
        // An empty session id and a blank user are each reported as missing. The arguments are the
        // session id first, then the user.
        assertRefused(ConnectSessionApiMessage.SESSION_ID_NOT_PRESENT.getDescription(), validator.validate("", "user"));
        assertRefused(ConnectSessionApiMessage.USER_NOT_PRESENT.getDescription(), validator.validate(SESSION_ID, " "));
        assertRefused(ConnectSessionApiMessage.INVALID_DCV_SESSION_ID.getDescription(),
                validator.validate(BAD_SESSION_ID, "user"));
    }

    @Test
    void sessionPermissionRequestData() {
        final SessionPermissionRequestDataValidator validator =
                new SessionPermissionRequestDataValidator(mSessionPropertiesValidator);

        // 100 items pass. Both a null list and 101 items give ILLEGAL_NUMBER_OF_PERMISSIONS.
        assertTrue(validator.validate(Collections.nCopies(100, permissions(SESSION_ID))).isValid());
        assertRefused(UpdateSessionPermissionsApiMessage.ILLEGAL_NUMBER_OF_PERMISSIONS.getDescription(),
                validator.validate(null));
        assertRefused(UpdateSessionPermissionsApiMessage.ILLEGAL_NUMBER_OF_PERMISSIONS.getDescription(),
                validator.validate(Collections.nCopies(101, permissions(SESSION_ID))));
        // One bad session id anywhere in the list, here the second item, refuses the whole list.
        assertRefused(UpdateSessionPermissionsApiMessage.INVALID_DCV_SESSION_ID.getDescription(),
                validator.validate(List.of(permissions(SESSION_ID), permissions(BAD_SESSION_ID))));
    }

    /**
     * Each helper sets only the fields it takes as arguments plus a few fixed ones; every other
     * field keeps its default.
     */
    private static OpenServerRequestData openServer(final String serverId) {
        final OpenServerRequestData data = new OpenServerRequestData();
        data.setServerId(serverId);
        return data;
    }

    private static CloseServerRequestData closeServer(final String serverId) {
        final CloseServerRequestData data = new CloseServerRequestData();
        data.setServerId(serverId);
        return data;
    }

    private static CreateSessionRequestData createSession(final String type, final String owner) {
        final CreateSessionRequestData data = new CreateSessionRequestData();
        // The fixed 7-character name keeps the name check passing unless a test overrides it.
        data.setName("session");
        data.setOwner(owner);
        data.setType(type);
        return data;
    }

    private static DeleteSessionRequestData deleteSession(final String sessionId, final String owner) {
        final DeleteSessionRequestData data = new DeleteSessionRequestData();
        data.setSessionId(sessionId);
        data.setOwner(owner);
        return data;
    }

    /**
     * Boxed Long lets a test pass null for a limit that is not given.
     */
    private static GetSessionScreenshotRequestData screenshot(final String sessionId, final Long maxHeight,
                                                              final Long maxWidth) {
        final GetSessionScreenshotRequestData data = new GetSessionScreenshotRequestData();
        data.setSessionId(sessionId);
        data.setMaxHeight(maxHeight);
        data.setMaxWidth(maxWidth);
        return data;
    }

    private static UpdateSessionPermissionsRequestData permissions(final String sessionId) {
        final UpdateSessionPermissionsRequestData data = new UpdateSessionPermissionsRequestData();
        data.setSessionId(sessionId);
        // The owner and permissions file are fixed, so only the session id varies between items.
        data.setOwner("owner");
        data.setPermissionsFile("permissions");
        return data;
    }
}
