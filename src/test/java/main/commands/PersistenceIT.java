/*
 * Runs a broker with MySQL persistence on a database of its own. It registers an API client, a
 * software statement and a DNS mapping, and gets a token. It then closes that broker's Ignite node
 * and starts a second broker in its own process on the same database. The second broker must
 * accept the old token, the old client credentials and the old software statement, and its
 * describe-server-dns-mappings command must print the mapping. After all tests the second process
 * is destroyed and the database is dropped.
 */
package main.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.name.Names;

import dcv.sm.business.ServerDnsMappingManager;
import dcv.sm.guiceconfiguration.GuiceInjectorFactory;
import dcv.sm.model.OAuth2Client;
import dcv.sm.model.ServerDnsMapping;
import dcv.sm.oauth2.OAuth2ClientManager;
import dcv.sm.oauth2.SoftwareStatementManager;
import dcv.sm.utils.JsonUtils;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.ignite.Ignite;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * A broker with MySQL persistence (MariaDB on this machine, a database of its own) writes its caches through, and a
 * broker started afterwards on the same database, in a new working folder, gets them back.
 */
class PersistenceIT {

    /**
     * The first eight characters of a random UUID name the database, such as "dcvsm_it_1a2b3c4d",
     * so separate runs do not share tables.
     */
    private static final String DATABASE = "dcvsm_it_" + UUID.randomUUID().toString().substring(0, 8);
    /**
     * Both brokers use these same properties, which is what points the restarted broker at the
     * first broker's data.
     */
    private static final String PERSISTENCE = "enable-persistence = true\npersistence-db = mysql\n"
            + "jdbc-connection-url = jdbc:mysql://127.0.0.1:3306/" + DATABASE + "\n"
            + "jdbc-user = dcvsm_it\njdbc-password = dcvsm-it-pass\n";

    private static BrokerTestSupport sRestarted;

    @AfterAll
    static void dropDatabase() throws SQLException {
        // Null when the test failed before the second broker was started.
        if (sRestarted != null) {
            sRestarted.getProcess().destroy();
        }
        // "if exists" lets cleanup succeed even when the test failed before creating the database.
        executeAsRoot("drop database if exists " + DATABASE);
    }

    /**
     * Runs the statements in order on one connection; the first SQLException stops the rest and
     * propagates.
     */
    private static void executeAsRoot(final String... statements) throws SQLException {
        try (Connection connection = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", "");
             Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    @Test
    void brokerStartedOnTheSameDatabaseGetsBackClientsStatementsKeysAndDnsMappings() throws Exception {
        // the broker asks for a password, which root has not here
        executeAsRoot("create database " + DATABASE,
                "create user if not exists 'dcvsm_it'@'127.0.0.1' identified by 'dcvsm-it-pass'",
                "grant all on " + DATABASE + ".* to 'dcvsm_it'@'127.0.0.1'");
        // The first broker runs in this JVM, so the injector below is its own.
        final BrokerTestSupport first = BrokerTestSupport.start(PERSISTENCE);
        final Injector injector = GuiceInjectorFactory.getInjector();
        final OAuth2Client client = injector.getInstance(Key.get(OAuth2ClientManager.class, Names.named("PortalOAuth2ClientManager")))
                .generateAndRegisterNewClient("persisted-client");
        // The statement string is kept so the restarted broker can be asked to register an agent
        // with it.
        final String softwareStatement = injector.getInstance(SoftwareStatementManager.class).generateAndRegisterNewSoftwareStatement();
        // The JSON array of one mapping is parsed to ServerDnsMapping[] and wrapped as a list for
        // updateMapping.
        injector.getInstance(ServerDnsMappingManager.class).updateMapping(List.of(JsonUtils.toObject("[{\"ServerIdType\": \"Ip\","
                + " \"ServerId\": \"10.0.0.1\", \"DnsNames\": {\"InternalDnsName\": \"ip-10-0-0-1.internal\"}}]", ServerDnsMapping[].class)));
        final String basic = "Basic " + Base64.getEncoder().encodeToString(
                (client.getId() + ":" + client.getClearPassword()).getBytes(StandardCharsets.UTF_8));
        final HttpResponse<String> token = first.post("client", "/oauth2/token?grant_type=client_credentials",
                "application/x-www-form-urlencoded", "", "Authorization", basic);
        // This token is signed by the first broker and is reused against the second one.
        assertEquals(200, token.statusCode(), token.body());
        // the first broker leaves: what it had is in the database only
        injector.getInstance(Ignite.class).close();

        // startProcess runs the broker in a new process, so it can only get the first broker's
        // data from the database.
        sRestarted = BrokerTestSupport.startProcess(PERSISTENCE);
        // the keys: the token signed by the first broker is good
        final String bearer = "Bearer " + new ObjectMapper().readTree(token.body()).get("access_token").asText();
        // A 200 here means the restarted broker accepts a token it did not issue, so the signing
        // keys came back.
        assertEquals(200, sRestarted.post("client", "/describeSessions", "application/json", "{}",
                "Authorization", bearer).statusCode());
        // the API client
        assertEquals(200, sRestarted.post("client", "/oauth2/token?grant_type=client_credentials",
                "application/x-www-form-urlencoded", "", "Authorization", basic).statusCode());
        // the software statement
        final HttpResponse<String> agent = sRestarted.post("agent", "/oauth2/register-client", "application/json",
                "{\"client_name\": \"agent\", \"software_statement\": \"" + softwareStatement + "\", \"dcv_server_id\": \"server1\"}");
        // 201 from register-client means the software statement was found in the database.
        assertEquals(201, agent.statusCode(), agent.body());
        // the DNS mappings
        final Process describe = sRestarted.launch("describe-server-dns-mappings");
        // Waits up to two minutes for the command to exit before its log is read.
        assertTrue(describe.waitFor(2, TimeUnit.MINUTES));
        assertTrue(Files.readString(sRestarted.getWorkingPath().resolve("describe-server-dns-mappings.log"))
                .contains("ip-10-0-0-1.internal"));
    }
}
