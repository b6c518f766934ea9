/*
 * Tests KeysManager against a real single-node Ignite cluster whose work directory and broker home
 * sit in a temporary folder shared by the whole class. The static Ignite node, configuration and
 * topic are built once; each test then gets a new KeysManager from newKeysManager, whose DAOs
 * share state with earlier managers only through the Ignite caches and the broker data folder.
 * Before each test both are emptied, so keys are generated again, and loadAfterClearingCaches
 * empties the caches alone so that only disk can supply keys. loadAsBrokerStart calls the load
 * methods in the broker's startup order.
 */
package dcv.sm.oauth2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.google.common.collect.ImmutableMap;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.sun.net.httpserver.HttpServer;

import dcv.sm.BrokerConfiguration;
import dcv.sm.dao.ignite.AgentKeyPairDaoIgnite;
import dcv.sm.dao.ignite.AuthServerJwkUrlDaoIgnite;
import dcv.sm.dao.ignite.AuthServerPublicKeyDaoIgnite;
import dcv.sm.dao.ignite.BrokerAuthServerPrivateKeyDaoIgnite;
import dcv.sm.dao.ignite.ConnectSessionKeyPairDaoIgnite;
import dcv.sm.dao.ignite.DescribeNextTokenKeyPairDaoIgnite;
import dcv.sm.messaging.IgniteTopic;
import dcv.sm.model.BrokerKeyPair;
import dcv.sm.model.JWTAlgorithm;
import dcv.sm.model.builders.JWTBuilder;
import dcv.sm.persistence.CacheStoreFactoryBuilder;
import dcv.sm.persistence.PersistenceJSONMarshaller;

import io.swagger.api.DcvSessionTokenValidator;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Security;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.time.Duration;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.ws.rs.core.Response;

import org.apache.commons.io.FileUtils;
import org.apache.ignite.Ignite;
import org.apache.ignite.Ignition;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.apache.ignite.spi.communication.tcp.TcpCommunicationSpi;
import org.apache.ignite.spi.discovery.tcp.TcpDiscoverySpi;
import org.apache.ignite.spi.discovery.tcp.ipfinder.vm.TcpDiscoveryVmIpFinder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jboss.resteasy.specimpl.MultivaluedMapImpl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeysManagerTest {

    @TempDir
    static Path sHome;

    private static Ignite sIgnite;
    private static BrokerConfiguration sConf;
    private static IgniteTopic sTopic;

    /**
     * Every assertion reads a present result from validate as a rejected token and an empty one as
     * an accepted token.
     */
    private final JWTValidator mJwtValidator = new JWTValidator();

    @BeforeAll
    static void startIgnite() throws Exception {
        // as RunBrokerCommand does: the ES keys are read with the BouncyCastle "ECDSA" key factory
        Security.addProvider(new BouncyCastleProvider());
        // Discovery is bound to loopback on one free port, with a port range of 0 so no other port
        // is tried, and the IP finder lists only that address, so the node forms a cluster by
        // itself.
        final TcpDiscoverySpi discoverySpi = new TcpDiscoverySpi();
        final int discoveryPort = freePort();
        discoverySpi.setLocalAddress("127.0.0.1");
        discoverySpi.setLocalPort(discoveryPort);
        discoverySpi.setLocalPortRange(0);
        discoverySpi.setIpFinder(new TcpDiscoveryVmIpFinder().setAddresses(List.of("127.0.0.1:" + discoveryPort)));
        // A null client connector configuration keeps Ignite from opening its thin-client port;
        // communication also uses a free loopback port.
        final IgniteConfiguration cfg = new IgniteConfiguration()
                .setIgniteInstanceName("KeysManagerTest")
                .setWorkDirectory(sHome.resolve("ignite").toString())
                .setDiscoverySpi(discoverySpi)
                .setCommunicationSpi(new TcpCommunicationSpi().setLocalAddress("127.0.0.1").setLocalPort(freePort()))
                .setClientConnectorConfiguration(null);
        sIgnite = Ignition.start(cfg);
        sTopic = new IgniteTopic(sIgnite);
        sConf = new BrokerConfiguration(sIgnite, Ignite.class.getPackage());
        sConf.setBrokerHomePath(sHome);
        Files.createDirectories(sConf.getTempFolderPath());
    }

    @AfterAll
    static void stopIgnite() {
        sIgnite.close();
    }

    @BeforeEach
    void emptyCachesAndDisk() throws Exception {
        // Emptying both the caches and the broker data folder means the first load in a test finds
        // no key anywhere and has to generate them.
        clearCaches();
        FileUtils.deleteDirectory(sConf.getBrokerDataPath().toFile());
    }

    @Test
    void keysAreGeneratedOnFirstLoadAndComeBackFromCacheAndDisk() {
        // Nothing is cached or on disk yet, so this load generates every key pair and the auth
        // server private key.
        final KeysManager keysManager = loadAsBrokerStart();
        final String apiToken = apiToken(keysManager);
        final BrokerKeyPair describeKeyPair = keysManager.getDescribeNextTokenKeyPairInUse().get();
        // A describe-next-token token signed with the generated pair, carrying a lastId claim and
        // a five-minute lifetime, to check that reloaded managers still verify it.
        final String describeToken = new JWTBuilder(System::currentTimeMillis).build(describeKeyPair,
                ImmutableMap.of("lastId", "1"), Duration.ofMinutes(5));
        // Collects the kids of the connect-session, agent and describe-next-token pairs in a fixed
        // order, so comparing two lists checks each pair against its own earlier kid.
        final Function<KeysManager, List<String>> kids = manager -> List.of(
                manager.getConnectSessionKeyPairInUse().get().getKid(),
                manager.getAgentKeyPairInUse().get().getKid(),
                manager.getDescribeNextTokenKeyPairInUse().get().getKid());
        final List<String> generatedKids = kids.apply(keysManager);
        assertTrue(new File(sConf.getConnectSessionPrivateKeysPath().toFile(), "in-use.der").exists());
        assertTrue(sConf.getDcvBrokerApiPrivateKeyFilePath().toFile().exists());

        // The first pass reloads while the caches still hold the keys; the second clears them
        // first, so the same kids and still-valid tokens prove the keys were read back from disk.
        for (final boolean fromDisk : new boolean[] {false, true}) {
            if (fromDisk) {
                clearCaches();
            }
            final KeysManager reloaded = loadAsBrokerStart();
            assertEquals(generatedKids, kids.apply(reloaded));
            assertFalse(mJwtValidator.validate(apiToken, reloaded::getAuthServerPublicKey).isPresent());
            assertFalse(mJwtValidator.validate(describeToken, reloaded::getDescribeNextTokenPublicKey).isPresent());
        }

        // After renewal a manager reloaded from disk rejects the token signed with the old private
        // key but accepts a new token from its own renewed key.
        keysManager.renewBrokerAuthServerPrivateKey();
        final KeysManager renewedFromDisk = loadAfterClearingCaches();
        assertTrue(mJwtValidator.validate(apiToken, renewedFromDisk::getAuthServerPublicKey).isPresent());
        assertFalse(mJwtValidator.validate(apiToken(renewedFromDisk), renewedFromDisk::getAuthServerPublicKey).isPresent());
    }

    @Test
    void rotatedConnectSessionKeysKeepThePreviousPairUntilTheNextRotation() throws Exception {
        final KeysManager keysManager = newKeysManager();
        keysManager.loadConnectSessionKeyPairs();
        // Counts two messages on the rotation topic, one for each rotateConnectSessionKeyPairs
        // call below.
        final CountDownLatch rotations = new CountDownLatch(2);
        final IgniteTopic topic = new IgniteTopic(sIgnite);
        topic.listen("ConnectSessionKeysRotationTopic", message -> rotations.countDown());
        try {
            final BrokerKeyPair first = keysManager.getConnectSessionKeyPairInUse().get();
            final String token = new JWTBuilder(System::currentTimeMillis).build(first,
                    ImmutableMap.of("dcvSessionId", "session1", "dcvSessionUser", "user1"), Duration.ofMinutes(5));

            // The first rotation changes the kid in use, yet the token signed with the first pair
            // still returns 200 because the previous pair is kept.
            keysManager.rotateConnectSessionKeyPairs();
            assertNotEquals(first.getKid(), keysManager.getConnectSessionKeyPairInUse().get().getKid());
            assertEquals(200, validateConnectSessionToken(token).getStatus());
            assertEquals(200, validateConnectSessionToken(new JWTBuilder(System::currentTimeMillis).build(
                    keysManager.getConnectSessionKeyPairInUse().get(),
                    ImmutableMap.of("dcvSessionId", "session1", "dcvSessionUser", "user1"), Duration.ofMinutes(5))).getStatus());

            // A second rotation drops the first pair, so its token now gets 400.
            keysManager.rotateConnectSessionKeyPairs();
            assertEquals(400, validateConnectSessionToken(token).getStatus());
            assertTrue(rotations.await(10, TimeUnit.SECONDS));
        } finally {
            topic.stopListen("ConnectSessionKeysRotationTopic");
        }
    }

    @Test
    void registeredAuthServerPublicKeysValidateTheirTokens() throws Exception {
        final KeysManager keysManager = newKeysManager();
        // Runs the same checks once with an RSA key and once with an EC key.
        for (final JWTAlgorithm jwtAlgorithm : new JWTAlgorithm[] {JWTAlgorithm.RS256, JWTAlgorithm.ES256}) {
            final boolean rsa = jwtAlgorithm == JWTAlgorithm.RS256;
            final KeyPair keyPair = generateKeyPair(rsa ? "RSA" : "EC");
            final Path pem = sHome.resolve(jwtAlgorithm + ".pem");
            // Writes the public key as a PEM file: MIME base64 of its X.509 encoding between the
            // public key markers.
            Files.write(pem, ("-----BEGIN PUBLIC KEY-----\n"
                    + Base64.getMimeEncoder().encodeToString(keyPair.getPublic().getEncoded())
                    + "\n-----END PUBLIC KEY-----\n").getBytes(StandardCharsets.UTF_8));
            final String kid = "auth-server-" + jwtAlgorithm;
            // Signs a token carrying the per-algorithm kid and a one-minute expiry with whichever
            // private key it is given, using RS256 or ES256 to match the loop's algorithm.
            final Function<PrivateKey, String> token = privateKey -> JWT.create().withKeyId(kid)
                    .withExpiresAt(new Date(System.currentTimeMillis() + 60000))
                    .sign(rsa ? Algorithm.RSA256(null, (RSAPrivateKey) privateKey) : Algorithm.ECDSA256(null, (ECPrivateKey) privateKey));

            assertTrue(keysManager.checkPublicKeyIsValid(pem, jwtAlgorithm));
            // The same PEM fails the check when paired with the other algorithm, so the check
            // depends on the key type matching.
            assertFalse(keysManager.checkPublicKeyIsValid(pem, rsa ? JWTAlgorithm.ES256 : JWTAlgorithm.RS256));
            // No key is registered under this kid yet, so the token is rejected.
            assertTrue(mJwtValidator.validate(token.apply(keyPair.getPrivate()), keysManager::getAuthServerPublicKey).isPresent());

            keysManager.registerAuthServerPublicKey(kid, jwtAlgorithm, pem);
            // Once registered, the matching private key's token is accepted, while a token with
            // the same kid signed by a freshly generated key is rejected.
            assertFalse(mJwtValidator.validate(token.apply(keyPair.getPrivate()), keysManager::getAuthServerPublicKey).isPresent());
            assertTrue(mJwtValidator.validate(token.apply(generateKeyPair(rsa ? "RSA" : "EC").getPrivate()),
                    keysManager::getAuthServerPublicKey).isPresent());

            final KeysManager fromDisk = loadAfterClearingCaches();
            // After the caches are cleared the registration is read back from disk and still
            // accepts the token.
            assertFalse(mJwtValidator.validate(token.apply(keyPair.getPrivate()), fromDisk::getAuthServerPublicKey).isPresent());
        }
    }

    @Test
    void registeredJwksUrlValidatesItsTokensIsListedAndDeleted() throws Exception {
        final KeyPair keyPair = generateKeyPair("RSA");
        // A JWKS document holding one RSA public key with kid jwk1 and algorithm RS256, served by
        // the local HTTP server.
        final byte[] jwks = new JWKSet(new RSAKey.Builder((RSAPublicKey) keyPair.getPublic()).keyID("jwk1")
                .algorithm(JWSAlgorithm.RS256).build()).toString().getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port; the URL below reads it back from the server's
        // address.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/jwks.json", exchange -> {
            exchange.sendResponseHeaders(200, jwks.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(jwks);
            }
        });
        server.start();
        try {
            final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/jwks.json";
            final String token = JWT.create().withKeyId("jwk1").withExpiresAt(new Date(System.currentTimeMillis() + 60000))
                    .sign(Algorithm.RSA256(null, (RSAPrivateKey) keyPair.getPrivate()));
            final KeysManager keysManager = newKeysManager();

            keysManager.registerAuthServerJwkUrl(url);
            assertEquals(Collections.singleton(url), keysManager.listAuthServerJwkUrls());
            // A different manager built over the same caches accepts the token, so the registered
            // URL is shared through them and not held in one instance.
            assertFalse(mJwtValidator.validate(token, newKeysManager()::getAuthServerPublicKey).isPresent());

            keysManager.deleteAuthServerJwkUrl(url);
            assertTrue(keysManager.listAuthServerJwkUrls().isEmpty());
            // Once the URL is deleted, the list is empty and the token signed with its key is
            // rejected.
            assertTrue(mJwtValidator.validate(token, keysManager::getAuthServerPublicKey).isPresent());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void brokerKeyPairSurvivesThePersistenceJson() throws Exception {
        final KeyPair keyPair = generateKeyPair("EC");
        final BrokerKeyPair brokerKeyPair = new BrokerKeyPair("in-use", "kid1", keyPair, JWTAlgorithm.ES256);
        final PersistenceJSONMarshaller marshaller = new PersistenceJSONMarshaller();

        // Round-trips the pair through the persistence JSON marshaller.
        final BrokerKeyPair read = marshaller.fromBytes(marshaller.toBytes(brokerKeyPair));

        assertEquals("in-use", read.getCacheKey());
        assertEquals("kid1", read.getKid());
        assertEquals(JWTAlgorithm.ES256, read.getJwtAlgorithm());
        assertEquals(keyPair.getPublic(), read.getKeyPair().getPublic());
        // The private key is compared by its EC scalar S only.
        assertEquals(((ECPrivateKey) keyPair.getPrivate()).getS(), ((ECPrivateKey) read.getKeyPair().getPrivate()).getS());
    }

    private Response validateConnectSessionToken(final String token) {
        final MultivaluedMapImpl<String, String> params = new MultivaluedMapImpl<>();
        params.putSingle("sessionId", "session1");
        params.putSingle("authenticationToken", token);
        // a new validator each time: it caches the public keys it found
        return new DcvSessionTokenValidator(newConnectSessionKeyPairDao(), mJwtValidator).validateToken(params);
    }

    /**
     * Builds an ES256 token under the broker's API auth server kid with a one-minute expiry.
     */
    private static String apiToken(final KeysManager keysManager) {
        // as OAuth2TokenApi signs its tokens
        return JWT.create().withKeyId(keysManager.getBrokerApiAuthServerKid())
                .withExpiresAt(new Date(System.currentTimeMillis() + 60000))
                .sign(Algorithm.ECDSA256(null, (ECPrivateKey) keysManager.getBrokerAuthServerPrivateKey().get().getPrivateKey()));
    }

    private static KeysManager loadAfterClearingCaches() {
        clearCaches();
        return loadAsBrokerStart();
    }

    private static KeysManager loadAsBrokerStart() {
        // the calls of RunBrokerCommand with the authorization server enabled
        final KeysManager keysManager = newKeysManager();
        keysManager.loadBrokerAuthServerPrivateKey();
        keysManager.loadAuthServersPublicKeys();
        keysManager.loadConnectSessionKeyPairs();
        keysManager.loadAgentKeyPairs();
        keysManager.loadDescribeNextTokenKeyPairs();
        // Runs last, after every load call has put its keys in the caches.
        keysManager.syncBrokerAuthServerKeysFromCacheToDisk();
        return keysManager;
    }

    /**
     * Each call creates new DAO and JWKS manager instances over the shared Ignite node and
     * configuration.
     */
    private static KeysManager newKeysManager() {
        return new KeysManager(sConf,
                new BrokerAuthServerPrivateKeyDaoIgnite(sIgnite, sConf, new CacheStoreFactoryBuilder<>()),
                new AuthServerPublicKeyDaoIgnite(sIgnite, sConf, new CacheStoreFactoryBuilder<>()),
                newConnectSessionKeyPairDao(),
                new AgentKeyPairDaoIgnite(sIgnite, sConf, new CacheStoreFactoryBuilder<>()),
                new DescribeNextTokenKeyPairDaoIgnite(sIgnite, sConf, new CacheStoreFactoryBuilder<>()),
                new OAuth2AuthServerJwksManager(new AuthServerJwkUrlDaoIgnite(sIgnite, sConf, new CacheStoreFactoryBuilder<>()),
                        new CachedJwkPublicKeyFactory(new JWKSetFactory()), sConf, sTopic),
                sTopic);
    }

    private static ConnectSessionKeyPairDaoIgnite newConnectSessionKeyPairDao() {
        return new ConnectSessionKeyPairDaoIgnite(sIgnite, sConf, new CacheStoreFactoryBuilder<>());
    }

    private static void clearCaches() {
        // Clears every cache the node has, whichever DAO created it, leaving the files on disk.
        sIgnite.cacheNames().forEach(name -> sIgnite.cache(name).clear());
    }

    private static KeyPair generateKeyPair(final String algorithm) throws Exception {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
        // RSA keys get 2048 bits; EC keys get 256, which selects a P-256 curve.
        generator.initialize("RSA".equals(algorithm) ? 2048 : 256);
        return generator.generateKeyPair();
    }

    private static int freePort() throws Exception {
        // Asking for port 0 makes the system assign a free port; the socket is closed on return so
        // Ignite can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
