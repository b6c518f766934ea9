/*
 * Starts one embedded Ignite node on the loopback interface with freshly picked ports, shared
 * through static fields by every test, and runs the Ignite DAOs and the managers and sweeper built
 * on them against it. Most tests use in-memory caches only. The two persistence tests write
 * through to a local MariaDB database and to a local DynamoDB endpoint started in the test, then
 * clear the Ignite cache and reload it from the store. The node lives for the whole class, so
 * cache contents carry over between tests unless a test removes them.
 */
package dcv.sm.dao.ignite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dcv.sm.BrokerConfiguration;
import dcv.sm.business.ServerDnsMappingManager;
import dcv.sm.js2p.DcvServer;
import dcv.sm.js2p.DcvServerBrokerReservedProperties;
import dcv.sm.js2p.DcvSession;
import dcv.sm.js2p.DcvSessionBrokerReservedProperties;
import dcv.sm.js2p.Tag;
import dcv.sm.messaging.IgniteTopic;
import dcv.sm.model.OAuth2Client;
import dcv.sm.model.ServerDnsMapping;
import dcv.sm.model.SoftwareStatement;
import dcv.sm.oauth2.OAuth2ClientManager;
import dcv.sm.persistence.CacheStoreFactoryBuilder;
import dcv.sm.persistence.SingletonJDBCDataSource;
import dcv.sm.sweeper.DcvServerSweeper;
import dcv.sm.utils.JsonUtils;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.ignite.Ignite;
import org.apache.ignite.Ignition;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.apache.ignite.spi.communication.tcp.TcpCommunicationSpi;
import org.apache.ignite.spi.discovery.tcp.TcpDiscoverySpi;
import org.apache.ignite.spi.discovery.tcp.ipfinder.vm.TcpDiscoveryVmIpFinder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.DynamoDbStandIn;

/**
 * The Ignite DAOs on a single Ignite node started here.
 */
class BaseDaoIgniteTest {

    /**
     * The broker's data source and the helper queries below both use this database, which is
     * created on first connect, as root with an empty password.
     */
    private static final String JDBC_URL = "jdbc:mariadb://127.0.0.1:3306/test?createDatabaseIfNotExist=true";

    /**
     * The field is static, so JUnit creates the directory once for the class; it holds Ignite's
     * work directory and the agent client files.
     */
    @TempDir
    static Path sTempDir;

    private static Ignite sIgnite;
    private static BrokerConfiguration sConf;

    @BeforeAll
    static void startIgnite() throws IOException {
        // Discovery listens on exactly one port (range 0), and its IP finder lists only that same
        // port, so the node can find only itself and forms a single-node cluster.
        final int discoveryPort = freePort();
        // A null client connector configuration turns the thin client connector off. A metrics log
        // frequency of 0 stops periodic metrics logging. The communication SPI is also pinned to
        // one free port.
        sIgnite = Ignition.start(new IgniteConfiguration()
                .setIgniteInstanceName("BaseDaoIgniteTest")
                .setWorkDirectory(sTempDir.resolve("ignite").toString())
                .setLocalHost("127.0.0.1")
                .setClientConnectorConfiguration(null)
                .setMetricsLogFrequency(0)
                .setDiscoverySpi(new TcpDiscoverySpi().setLocalPort(discoveryPort).setLocalPortRange(0)
                        .setIpFinder(new TcpDiscoveryVmIpFinder().setAddresses(List.of("127.0.0.1:" + discoveryPort))))
                .setCommunicationSpi(new TcpCommunicationSpi().setLocalPort(freePort()).setLocalPortRange(0)));
        // This is the shared configuration with default settings, given Ignite's package as the
        // package it reads version information from.
        sConf = new BrokerConfiguration(sIgnite, Ignite.class.getPackage());
    }

    @AfterAll
    static void stopIgnite() {
        // Closing the node drops every in-memory cache the tests filled.
        sIgnite.close();
    }

    private static int freePort() throws IOException {
        // Binding port 0 lets the operating system pick a free port. The socket is closed on
        // return so that Ignite can bind that port afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void plainDaoStoresFindsAndRemoves() {
        final HealthCheckDaoIgnite dao = new HealthCheckDaoIgnite(sIgnite, sConf, new CacheStoreFactoryBuilder<>());
        dao.add("a", "1");
        dao.add("b", "2");
        dao.add("c", "3");

        assertEquals(Optional.of("1"), dao.get("a"));
        assertEquals(Optional.empty(), dao.get("x"));
        // getByKeys skips keys that have no entry: asking for a, b and x gives only 1 and 2.
        assertEquals(Set.of("1", "2"), new HashSet<>(dao.getByKeys(Set.of("a", "b", "x"))));

        dao.remove("a");
        // removeByKeys ignores the absent key x, which leaves only c with its value 3.
        dao.removeByKeys(Set.of("b", "x"));
        assertEquals(List.of("3"), List.copyOf(dao.getByKeys(Set.of("a", "b", "c"))));
    }

    @Test
    void distributedDaoUpdatesByQueryAndListsNodeLocalRows() {
        final DcvServerDaoIgnite dao = new DcvServerDaoIgnite(sIgnite, sConf, new CacheStoreFactoryBuilder<>());
        for (final String id : List.of("s1", "s2")) {
            // Both servers start closed with zero session counts, so the conditional updates below
            // begin from a known state.
            dao.updateDcvServer(new DcvServer().withId(id).withBrokerReservedIsOpen(false)
                    .withBrokerReservedProperties(new DcvServerBrokerReservedProperties().withAgentId("agent")
                            .withSessionCount(0L).withConsoleSessionCount(0L).withVirtualSessionCount(0L)));
        }

        // open reports 1 for s1, which was closed.
        assertEquals(1, dao.open("s1"));
        assertEquals(1, dao.incrementVirtualSessionCount("s1", 1));
        // The same increment now reports 0 and the count stays at 1, so the update applies only
        // under a condition that the first increment no longer meets.
        assertEquals(0, dao.incrementVirtualSessionCount("s1", 1));
        assertEquals(1L, dao.get("s1").get().getBrokerReservedProperties().getVirtualSessionCount());
        final List<Tag> tags = List.of(new Tag().withName("pool").withValue("a"));
        // The call reports 1 for s2, and both the tags and the logged user count are stored.
        assertEquals(1, dao.updateDcvServerTagsAndLoggedUserCount("s2", tags, 3L));
        assertEquals(tags, dao.get("s2").get().getTags());
        assertEquals(3L, dao.get("s2").get().getBrokerReservedLoggedUserCount());

        // Both entries are primary on this single node, so the local count and the node-local list
        // cover them both. The sweeper test removes its own servers, so this count stays 2
        // whatever order the tests run in.
        assertEquals(2, dao.getLocalCount());
        assertEquals(Set.of("s1", "s2"), dao.getAllNodeLocal().stream().map(DcvServer::getId).collect(Collectors.toSet()));
    }

    @Test
    void serverSweeperPutsInvalidServersWithSessionsInMaintenance() {
        // A separate configuration keeps the 60-second deletion delay out of the shared one.
        final BrokerConfiguration conf = new BrokerConfiguration(sIgnite, Ignite.class.getPackage());
        conf.setDurationBeforeDeletingSessionsUnreachableServer(60L);
        final DcvServerDaoIgnite servers = new DcvServerDaoIgnite(sIgnite, conf, new CacheStoreFactoryBuilder<>());
        final DcvSessionDaoIgnite sessions = new DcvSessionDaoIgnite(sIgnite, conf);
        // Neither server has an update time; one is READY and one is UNREACHABLE_AGENT, and each
        // gets one READY session on it.
        final Set<String> ids = Set.of("ready-no-update-time", "unreachable-no-update-time");
        for (final String id : ids) {
            servers.updateDcvServer(new DcvServer().withId(id).withServerState(id.startsWith("ready")
                    ? DcvServer.ServerState.READY : DcvServer.ServerState.UNREACHABLE_AGENT)
                    .withBrokerReservedProperties(new DcvServerBrokerReservedProperties().withAgentId("agent")));
            sessions.addSessionIfAbsent(new DcvSession().withId("on-" + id).withState(DcvSession.State.READY)
                    .withBrokerReservedProperties(new DcvSessionBrokerReservedProperties().withDcvServerId(id)));
        }

        // After a single sweep, both servers end in MAINTENANCE, whichever state they started in.
        new DcvServerSweeper(conf, servers, sessions, new DcvHostDaoIgnite(sIgnite, conf),
                new OwnerSessionCounterDaoIgnite(sIgnite, conf)).sweep();
        for (final String id : ids) {
            assertEquals(DcvServer.ServerState.MAINTENANCE, servers.get(id).get().getServerState());
        }
        // These servers are removed so the distributed DAO test counts only its own two.
        servers.removeByKeys(ids);
    }

    @Test
    void agentClientsAreRegisteredValidatedAndDeletedThroughTheirManager() {
        // The manager keeps client files under agent-clients in the temporary directory, and talks
        // to the shared node through the DAO and the named topic.
        final OAuth2ClientManager manager = new OAuth2ClientManager(sTempDir.resolve("agent-clients"), sTempDir,
                new AgentOAuth2ClientDaoIgnite(sIgnite, sConf, new CacheStoreFactoryBuilder<>()),
                new IgniteTopic(sIgnite), "AgentOAuth2ClientUpdateTopic");

        final OAuth2Client client = manager.generateAndRegisterNewClient("agent", "statement", "server1");
        // validate accepts the new id together with the clear password returned at generation.
        assertTrue(manager.validate(client.getId(), client.getClearPassword()));
        // toString must show neither the clear nor the hashed password.
        assertFalse(client.toString().contains(client.getClearPassword()));
        assertFalse(client.toString().contains(client.getHashedPassword()));
        assertEquals(1, manager.clientCountForDcvServerId("server1"));
        // No other test adds agent clients, so the local list holds only this one.
        assertEquals(List.of(client.getId()), manager.getLocalClients().stream().map(OAuth2Client::getId).collect(Collectors.toList()));

        manager.deleteClient(client.getId());
        assertFalse(manager.getClientById(client.getId()).isPresent());
    }

    @Test
    void internalDnsNameOfARegisteredMappingIsFoundForTheServer() {
        final ServerDnsMappingManager manager = new ServerDnsMappingManager(
                new ServerDnsMappingDaoIgnite(sIgnite, sConf, new CacheStoreFactoryBuilder<>()));
        // The mapping identifies a server by its IP, so any server with that IP, whatever its id,
        // resolves to the mapping's internal DNS name.
        manager.updateMapping(List.of(JsonUtils.toObject("[{\"ServerIdType\": \"Ip\", \"ServerId\": \"10.0.0.1\","
                + " \"DnsNames\": {\"InternalDnsName\": \"ip-10-0-0-1.internal\"}}]", ServerDnsMapping[].class)));

        assertEquals(Optional.of("ip-10-0-0-1.internal"), manager.getInternalDnsName(new DcvServer().withId("s1").withIp("10.0.0.1")));
    }

    @Test
    void persistentCacheIsWrittenThroughToMariaDbAndReloaded() throws SQLException {
        final BrokerConfiguration conf = new BrokerConfiguration(sIgnite, Ignite.class.getPackage());
        conf.setEnablePersistence(true);
        conf.setPersistenceDb("mysql");
        conf.setJDBCConnectionUrl(JDBC_URL);
        conf.setJDBCUser("root");
        conf.setJDBCPassword("");
        // The data source is created here with root's empty password, before the setting is
        // changed below.
        SingletonJDBCDataSource.init(conf);
        // the store wants a password though it connects through the data source, made with root's empty one
        conf.setJDBCPassword("unused");
        // Any table left from an earlier run is dropped, so the row count starts at 0.
        // initAndLoadCache must then create the table, since countRows reads it next.
        execute("drop table if exists PortalOAuth2Clients");

        final PortalOAuth2ClientDaoIgnite dao = new PortalOAuth2ClientDaoIgnite(sIgnite, conf, new CacheStoreFactoryBuilder<>());
        dao.initAndLoadCache();
        final OAuth2Client client = new OAuth2Client("portal", "id1", "hashed", null);
        dao.addClient(client);
        // addClient writes through, so the row is in the database at once.
        assertEquals(1, countRows());

        sIgnite.cache("PortalOAuth2Clients").clear();
        // With the cache cleared, getClients is empty even though the row remains, so it reads
        // only the cache; the second initAndLoadCache restores the client from the table.
        assertTrue(dao.getClients().isEmpty());
        dao.initAndLoadCache();
        assertEquals(List.of(client), List.copyOf(dao.getClients()));

        dao.remove("id1");
        // remove deletes the database row as well.
        assertEquals(0, countRows());
    }

    @Test
    void persistentCacheIsWrittenThroughToTheDynamoDbStandInAndReloaded() throws IOException {
        // Port 0 lets the server pick its own port, which start returns.
        final DynamoDbStandIn dynamoDb = new DynamoDbStandIn(0);
        // the broker's DynamoDB client finds the stand-in through the SDK's endpoint setting, as in the README
        System.setProperty("aws.endpointUrlDynamoDb", "http://127.0.0.1:" + dynamoDb.start());
        // The SDK's default credential chain reads these system properties.
        System.setProperty("aws.accessKeyId", "dummy");
        System.setProperty("aws.secretAccessKey", "dummy");
        try {
            final BrokerConfiguration conf = new BrokerConfiguration(sIgnite, Ignite.class.getPackage());
            conf.setEnablePersistence(true);
            conf.setPersistenceDb("dynamodb");
            // The table the DAO creates gets 1 read and 1 write capacity unit and the it_ name
            // prefix.
            conf.setDynamoDBRegion("eu-west-1");
            conf.setDynamoDBTableRCU(1L);
            conf.setDynamoDBTableWCU(1L);
            conf.setDynamoDBTableNamePrefix("it_");
            final SoftwareStatementDaoIgnite dao = new SoftwareStatementDaoIgnite(sIgnite, conf, new CacheStoreFactoryBuilder<>());
            dao.initAndLoadCache();
            final SoftwareStatement statement = new SoftwareStatement("agent", "1", "st1", true, Instant.ofEpochSecond(1));
            dao.add(statement);
            // three items over 1 MB: the table is scanned in two pages
            final Set<SoftwareStatement> large = new HashSet<>();
            for (final String id : List.of("l1", "l2", "l3")) {
                large.add(new SoftwareStatement("x".repeat(300_000), "1", id, true, Instant.ofEpochSecond(1)));
            }
            large.forEach(dao::add);

            sIgnite.cache("SoftwareStatement").clear();
            // After the cache is cleared, get still finds st1, so a miss reads through from the
            // table.
            assertEquals(Optional.of(statement), dao.get("st1"));
            sIgnite.cache("SoftwareStatement").clear();
            // getAll is empty after clearing, so unlike get it reads only the cache.
            assertTrue(dao.getAll().isEmpty());
            // the table exists now: created again, it is only waited for
            dao.initAndLoadCache();
            large.add(statement);
            // The reload brings back all four items, including the large ones that span more than
            // one scan page.
            assertEquals(large, dao.getAll());

            dao.remove("st1");
            // remove deletes from the table too, since the read-through get finds nothing.
            assertEquals(Optional.empty(), dao.get("st1"));
        } finally {
            // The finally block stops the server and clears the properties even when an assertion
            // fails, so later tests do not see them.
            dynamoDb.stop();
            System.clearProperty("aws.endpointUrlDynamoDb");
            System.clearProperty("aws.accessKeyId");
            System.clearProperty("aws.secretAccessKey");
        }
    }

    private static void execute(final String sql) throws SQLException {
        // Each call opens its own root connection, apart from the broker's data source.
        try (Connection connection = DriverManager.getConnection(JDBC_URL, "root", "");
             Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    private static int countRows() throws SQLException {
        try (Connection connection = DriverManager.getConnection(JDBC_URL, "root", "");
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("select count(*) from PortalOAuth2Clients")) {
            // count(*) always returns exactly one row, so the result of next() is not checked.
            rs.next();
            return rs.getInt(1);
        }
    }
}
