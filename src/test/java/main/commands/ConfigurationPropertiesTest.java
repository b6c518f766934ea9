/*
 * Checks how ConfigurationProperties reads a broker properties file. Keys given in the file are
 * used and the others take defaults. A default-session-manager-broker.properties file in the
 * working path supplies key store settings the main file leaves out. Each test writes its files
 * into a fresh temporary directory through load.
 */
package main.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationPropertiesTest {

    @TempDir
    Path mDir;

    /**
     * Always writes to the same file name, so each call replaces the previous content. The default
     * file written by the second test is separate and stays in place between calls.
     */
    private ConfigurationProperties load(final String content) throws IOException {
        final Path file = mDir.resolve("session-manager-broker.properties");
        Files.writeString(file, content);
        return new ConfigurationProperties(file);
    }

    @Test
    void givenValuesAreReadAndTheRestTakesDefaults() throws IOException {
        final ConfigurationProperties conf = load("""
                session-manager-working-path = %s
                client-to-broker-connector-https-port = 8448
                client-to-broker-connector-key-store-file = /keys/client.jks
                broker-to-broker-discovery-addresses = 127.0.0.1:47500, 127.0.0.1:47501
                enable-gateway = true
                enable-authorization = false
                """.formatted(mDir));

        assertEquals(mDir, conf.getWorkingPath());
        assertEquals(8448, conf.getClientToBrokerConnectorHttpsPort());
        assertEquals(Path.of("/keys/client.jks"), conf.getClientToBrokerConnectorKeyStoreFile());
        // The comma-separated value becomes a list, with the spaces after each comma removed.
        assertEquals(List.of("127.0.0.1:47500", "127.0.0.1:47501"), conf.getBrokerToBrokerDiscoveryAddresses());
        assertTrue(conf.isEnableGateway());
        assertFalse(conf.isEnableAuthorization());

        // None of these keys is in the file, so the values below are the defaults.
        assertTrue(conf.isEnableAgentAuthorization());
        assertFalse(conf.isEnablePersistence());
        assertEquals(47100, conf.getBrokerToBrokerPort());
        assertEquals(4, conf.getTlsCiphers().size());
        // The retry count has no default and comes back as null rather than a number.
        assertNull(conf.getCreateSessionsNumberOfRetriesOnFailure());
    }

    @Test
    void keyStoresComeFromTheWorkingPathDefaultsWhenNoneIsGiven() throws IOException {
        final String config = "session-manager-working-path = %s%n".formatted(mDir);
        // With no key store settings in the file and no default file in the working path,
        // construction fails with FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> load(config));

        Files.writeString(mDir.resolve("default-session-manager-broker.properties"), """
                client-to-broker-connector-key-store-file = /defaults/client.jks
                broker-to-broker-key-store-pass = secret
                """);
        final ConfigurationProperties conf = load(config);
        assertEquals(Path.of("/defaults/client.jks"), conf.getClientToBrokerConnectorKeyStoreFile());
        assertEquals("secret", conf.getBrokerToBrokerKeyStorePass());
        // A gateway key store given in the main file is used, while the client key store still
        // comes from the default file, so defaults apply key by key.
        final ConfigurationProperties withGateway = load(config + "gateway-to-broker-connector-key-store-file = /keys/gateway.p12\n");
        assertEquals(Path.of("/keys/gateway.p12"), withGateway.getGatewayToBrokerConnectorKeyStoreFile());
        assertEquals(Path.of("/defaults/client.jks"), withGateway.getClientToBrokerConnectorKeyStoreFile());
        // A file with no working path falls back to /tmp, and a file that gives only a key store
        // pass still loads.
        assertEquals(Path.of("/tmp"), load("client-to-broker-connector-key-store-pass = p").getWorkingPath());
    }
}
