/*
 * Runs tag and server-property requirement expressions through RequirementsMatcher against one
 * fixed server: 2048 bytes of memory and the tags os=windows, gpu=none and a=1. The cases cover
 * comparison operators, operator precedence, case-insensitive keywords and the parse errors
 * reported in the result.
 */
package dcv.sm.placer.requirements;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import dcv.sm.model.ServerData;

import io.swagger.model.Host;
import io.swagger.model.Memory;
import io.swagger.model.Server;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class RequirementsMatcherTest {
    /**
     * The matcher is built over a ServerMatcher that reads server properties through
     * ObjectPropertyGetter and AllowedServerRequirementsManager.
     */
    private final RequirementsMatcher mMatcher = new RequirementsMatcher(
            new ServerMatcher(new ObjectPropertyGetter(), new AllowedServerRequirementsManager()));
    private final ServerData mServerData = serverData();

    private static ServerData serverData() {
        final Memory memory = new Memory();
        memory.setTotalBytes(2048L);
        final Host host = new Host();
        host.setMemory(memory);
        final Server server = new Server();
        server.setHost(host);
        return ServerData.builder().server(server).tags(Map.of("os", "windows", "gpu", "none", "a", "1")).build();
    }

    @Test
    void matchesTagAndServerPropertyExpression() {
        final RequirementsMatcher.Result result = mMatcher.match(
                "tag:os = 'windows' AND (server:Host.Memory.TotalBytes > 1024 OR NOT tag:gpu = 'none')", mServerData);
        assertEquals(true, result.isMatch());
        assertNull(result.getParseError());
    }

    /**
     * Worked cases: := is a contains test, since windows contains win; tag a is compared as the
     * number 1; 1024E6 is read as a number above 2048; true OR (false AND false) is true, so AND
     * binds tighter than OR, while the parenthesised form is true AND false; (NOT true) OR true is
     * true, so NOT binds tighter than OR; lowercase or, not and and are accepted.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', quoteCharacter = '"', value = {
            "tag:os = 'windows'                      | true",
            "tag:os != 'windows'                     | false",
            "tag:missing = 'x'                       | false",
            "tag:os := 'win'                         | true",
            "tag:a >= 1                              | true",
            "server:Host.Memory.TotalBytes > 1024    | true",
            "server:Host.Memory.TotalBytes >= 2048   | true",
            "server:Host.Memory.TotalBytes < 2048    | false",
            "server:Host.Memory.TotalBytes <= 1024   | false",
            "server:Host.Memory.TotalBytes < 1024E6  | true",
            "tag:a = '1' OR tag:a = '2' AND tag:os = 'linux'    | true",
            "(tag:a = '1' OR tag:a = '2') AND tag:os = 'linux'  | false",
            "NOT tag:a = '1' OR tag:os = 'windows'              | true",
            "NOT (tag:a = '1' OR tag:os = 'windows')            | false",
            "tag:a = '2' or not (tag:os = 'linux' and tag:a = '1') | true"})
    void evaluatesExpression(final String expression, final boolean expected) {
        final RequirementsMatcher.Result result = mMatcher.match(expression, mServerData);
        assertEquals(expected, result.isMatch());
        assertNull(result.getParseError());
    }

    /**
     * An empty error column reaches the test as null, so for those malformed rows only the
     * presence of an error is checked, not its text.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', quoteCharacter = '"', value = {
            "server:Host.Secret = 'x'                | Property server:Host.Secret not found.",
            "tag:os > 5                              | tag:os=windows is not a number, cannot be compared to 5",
            "server:Host.Memory.TotalBytes := 20     | Unexpected contains operator",
            "tag:os = 'windows' AND                  | ",
            "tag:os # 'windows'                      | "})
    void returnsParseError(final String expression, final String expectedError) {
        final RequirementsMatcher.Result result = mMatcher.match(expression, mServerData);
        assertFalse(result.isMatch());
        assertNotNull(result.getParseError());
        if (expectedError != null) {
            assertEquals(expectedError, result.getParseError());
        }
    }
}
