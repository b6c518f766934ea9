/*
 * Starts one broker for the class, keeps its Guice injector for direct checks, and prepares a
 * class loader over the test class path plus a local JWKS server signing with one RSA key pair.
 * cli runs each admin command reflectively through picocli in that loader with swapped stdin,
 * stdout and stderr, always appending the broker's config file. The tests pair command output,
 * found with regular expressions, with broker HTTP calls or injected services to show each
 * command's effect. Tests share the one broker, so the clients, keys and mappings they create stay
 * for later tests.
 */
package main.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Injector;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.sun.net.httpserver.HttpServer;

import dcv.sm.dao.DcvServerDao;
import dcv.sm.dao.DcvSessionDao;
import dcv.sm.guiceconfiguration.GuiceInjectorFactory;
import dcv.sm.js2p.DcvServer;
import dcv.sm.js2p.DcvSession;
import dcv.sm.js2p.DcvSessionBrokerReservedProperties;
import dcv.sm.oauth2.KeysManager;
import dcv.sm.oauth2.SoftwareStatementManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Each administration command run through picocli against a broker started in this JVM. The commands run in a
 * class loader of their own, as they would in their own process: their Ignite client node and CLI injector
 * are apart from the broker's (one default Ignite instance a class loader).
 */
class AdminCommandsIT {

    private static BrokerTestSupport sBroker;
    private static Injector sBrokerInjector;
    private static URLClassLoader sCliLoader;
    private static HttpServer sJwksServer;
    private static KeyPair sAuthServerKeys;

    /**
     * Exit code and captured stdout and stderr of one command run.
     */
    private record Run(int rc, String out, String err) { }

    @BeforeAll
    static void startBroker() throws Exception {
        // The injector is read right after start, so it is the broker's own and not one the
        // commands create.
        sBroker = BrokerTestSupport.start("");
        sBrokerInjector = GuiceInjectorFactory.getInjector();
        final List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(Path.of(entry).toUri().toURL());
        }
        // The platform class loader is the parent, so every class on the class path is loaded
        // again in this loader instead of being shared with the broker.
        sCliLoader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());

        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        sAuthServerKeys = generator.generateKeyPair();
        final byte[] jwks = new JWKSet(new RSAKey.Builder((RSAPublicKey) sAuthServerKeys.getPublic())
                .keyID("jwks-kid").algorithm(JWSAlgorithm.RS256).build()).toString().getBytes(StandardCharsets.UTF_8);
        sJwksServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves the JWKS document holding the RSA public key under kid jwks-kid; closing the
        // exchange ends each response.
        sJwksServer.createContext("/jwks.json", exchange -> {
            exchange.sendResponseHeaders(200, jwks.length);
            exchange.getResponseBody().write(jwks);
            exchange.close();
        });
        sJwksServer.start();
    }

    @AfterAll
    static void stopJwksServer() {
        sJwksServer.stop(0);
    }

    /** Runs a command as java -jar ... COMMAND ARGS -cf CONFIG does, with input on stdin. */
    private static Run cli(final String input, final String... args) throws Exception {
        // Two extra slots are appended for -cf and the broker's config file path.
        final String[] argv = Arrays.copyOf(args, args.length + 2);
        argv[args.length] = "-cf";
        argv[args.length + 1] = sBroker.getConfigFile().toString();
        final PrintStream out = System.out;
        final PrintStream err = System.err;
        final InputStream in = System.in;
        // The old streams and context class loader are saved so the finally block can put them
        // back even when the command throws.
        final ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        final ByteArrayOutputStream printedErr = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        System.setErr(new PrintStream(printedErr, true));
        System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
        // The context class loader is switched because the command's code may look up classes and
        // resources through it.
        Thread.currentThread().setContextClassLoader(sCliLoader);
        try {
            // The classes come from the other loader, so they are reached by reflection; a direct
            // reference would load the test's own copies.
            final Class<?> commandLine = sCliLoader.loadClass("picocli.CommandLine");
            final Object cmd = commandLine.getConstructor(Object.class).newInstance(
                    sCliLoader.loadClass("main.RestEasyApplication$AllCommands").getConstructor().newInstance());
            // execute returns the command's exit code rather than throwing, which is what lets the
            // refusal test compare it with -1.
            final int rc = (int) commandLine.getMethod("execute", String[].class).invoke(cmd, (Object) argv);
            return new Run(rc, printed.toString(StandardCharsets.UTF_8), printedErr.toString(StandardCharsets.UTF_8));
        } finally {
            Thread.currentThread().setContextClassLoader(contextLoader);
            System.setOut(out);
            System.setErr(err);
            System.setIn(in);
        }
    }

    /**
     * Fails with the whole text as message when the pattern is absent, otherwise returns its first
     * group.
     */
    private static String find(final String regex, final String text) {
        final Matcher matcher = Pattern.compile(regex).matcher(text);
        assertTrue(matcher.find(), text);
        return matcher.group(1);
    }

    private static String basic(final String id, final String secret) {
        return "Basic " + Base64.getEncoder().encodeToString((id + ":" + secret).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Asks the given connector for a client-credentials token with Basic credentials and returns
     * only the HTTP status.
     */
    private static int tokenStatus(final String connector, final String id, final String secret) throws Exception {
        return sBroker.post(connector, "/oauth2/token?grant_type=client_credentials", "application/x-www-form-urlencoded",
                "", "Authorization", basic(id, secret)).statusCode();
    }

    private static String apiToken(final String id, final String secret) throws Exception {
        final String body = sBroker.post("client", "/oauth2/token?grant_type=client_credentials",
                "application/x-www-form-urlencoded", "", "Authorization", basic(id, secret)).body();
        return new ObjectMapper().readTree(body).get("access_token").asText();
    }

    private static int describeSessionsStatus(final String token) throws Exception {
        return sBroker.post("client", "/describeSessions", "application/json", "{}",
                "Authorization", "Bearer " + token).statusCode();
    }

    /**
     * Signs an RS256 token with the auth server's private key, a ten-minute expiry and the given
     * kid, so acceptance depends on the broker knowing that kid.
     */
    private static String authServerToken(final String kid) {
        return JWT.create().withKeyId(kid).withExpiresAt(Instant.now().plusSeconds(600)).withClaim("clientId", "ext")
                .sign(Algorithm.RSA256(null, (RSAPrivateKey) sAuthServerKeys.getPrivate()));
    }

    /**
     * Registers an agent client through the agent connector, passing the software statement and a
     * fixed server id.
     */
    private static HttpResponse<String> registerAgent(final String softwareStatement) throws Exception {
        return sBroker.post("agent", "/oauth2/register-client", "application/json",
                "{\"client_name\":\"cli-agent\",\"software_statement\":\"" + softwareStatement
                        + "\",\"dcv_server_id\":\"c2VydmVyMQ==\"}");
    }

    @Test
    void apiClientIsRegisteredDescribedAndUnregistered() throws Exception {
        // The printed id and password are used straight away to obtain a token that
        // describeSessions accepts.
        final Run registered = cli("", "register-api-client", "--client-name", "CliPortal");
        assertEquals(0, registered.rc(), registered.err());
        final String id = find(" client-id: (\\S+)", registered.out());
        final String password = find(" client-password: (\\S+)", registered.out());
        final String token = apiToken(id, password);
        assertEquals(200, describeSessionsStatus(token));

        final Run described = cli("", "describe-api-clients");
        assertTrue(described.out().contains(" Api clients"), described.out());
        assertTrue(described.out().contains("\"id\" : \"" + id + "\""), described.out());
        // The listing shows the client id but not its password.
        assertFalse(described.out().contains(password));

        assertTrue(cli("", "unregister-api-client", "--client-id", id).out().contains(" Client " + id + " unregistered."));
        // Once unregistered, the same credentials are refused at the token endpoint with 400.
        assertEquals(400, tokenStatus("client", id, password));
        assertTrue(cli("", "unregister-api-client", "--client-id", "no-such-client").out()
                .contains(" Client no-such-client was not unregistered."));
    }

    @Test
    void renewedAuthServerKeySignsTheNextTokenAndTheOldOneIsRefused() throws Exception {
        final Run registered = cli("", "register-api-client", "--client-name", "CliRenew");
        final String id = find(" client-id: (\\S+)", registered.out());
        final String password = find(" client-password: (\\S+)", registered.out());
        final String oldToken = apiToken(id, password);

        // After renewal the token signed with the old key gets 401, while a newly issued one gets
        // 200.
        assertTrue(cli("", "renew-auth-server-api-keys").out().contains(" Keys renewed."));
        assertEquals(401, describeSessionsStatus(oldToken));
        assertEquals(200, describeSessionsStatus(apiToken(id, password)));
    }

    @Test
    void renewedConnectSessionKeysAreTheBrokersKeysInUse() throws Exception {
        final KeysManager keysManager = sBrokerInjector.getInstance(KeysManager.class);
        final String kid = keysManager.getConnectSessionKeyPairInUse().orElseThrow().getKid();
        assertTrue(cli("", "renew-connect-session-keys").out().contains(" ConnectSession keys renewed"));
        // The broker's own KeysManager sees the new kid, so the command's rotation reaches the
        // broker's process state and not only its own.
        assertNotEquals(kid, keysManager.getConnectSessionKeyPairInUse().orElseThrow().getKid());
    }

    @Test
    void deactivatedSoftwareStatementNoLongerRegistersAnAgent() throws Exception {
        final String statement = find(" software-statement: (\\S+)", cli("", "generate-software-statement").out());
        assertEquals(201, registerAgent(statement).statusCode());
        final Run described = cli("", "describe-software-statements");
        assertTrue(described.out().contains("\"software-statement\" : \"" + statement + "\""), described.out());

        // Answering n leaves the statement active, as the injected manager's validate still
        // confirms.
        final Run kept = cli("n\n", "deactivate-software-statement", "--software-statement", statement);
        assertTrue(kept.out().contains("Do you want to proceed? (y/n)"), kept.out());
        assertFalse(kept.out().contains(" Software statement " + statement));
        assertTrue(sBrokerInjector.getInstance(SoftwareStatementManager.class).validate(statement));
        // The first answer x is neither y nor n, yet the command goes on to the y on the next line
        // and deactivates the statement.
        final Run deactivated = cli("x\ny\n", "deactivate-software-statement", "--software-statement", statement);
        assertTrue(deactivated.out().contains(" Software statement " + statement + " deactivated."), deactivated.out());
        assertFalse(sBrokerInjector.getInstance(SoftwareStatementManager.class).validate(statement));
        final HttpResponse<String> refused = registerAgent(statement);
        // Registering an agent with the deactivated statement is refused with 400 and an
        // unapproved_software_statement error.
        assertEquals(400, refused.statusCode());
        assertTrue(refused.body().contains("unapproved_software_statement"));
    }

    @Test
    void agentClientIsDescribedAndUnregistered() throws Exception {
        final String statement = sBrokerInjector.getInstance(SoftwareStatementManager.class)
                .generateAndRegisterNewSoftwareStatement();
        final HttpResponse<String> registered = registerAgent(statement);
        assertEquals(201, registered.statusCode(), registered.body());
        final JsonNode client = new ObjectMapper().readTree(registered.body());
        final String id = client.get("client_id").asText();
        final String secret = client.get("client_secret").asText();
        assertEquals(200, tokenStatus("agent", id, secret));

        final Run described = cli("", "describe-agent-clients");
        assertTrue(described.out().contains(" Session manager agent clients"), described.out());
        assertTrue(described.out().contains("\"id\" : \"" + id + "\""), described.out());

        assertTrue(cli("", "unregister-agent-client", "--client-id", id).out().contains(" Client " + id + " unregistered."));
        // Unregistering makes the agent's own credentials fail at the token endpoint with 400.
        assertEquals(400, tokenStatus("agent", id, secret));
    }

    @Test
    void registeredJwksUrlMakesTheAuthServerTokensAccepted() throws Exception {
        final String url = "http://127.0.0.1:" + sJwksServer.getAddress().getPort() + "/jwks.json";
        final String token = authServerToken("jwks-kid");
        // Before the JWKS URL is registered the broker cannot find the kid, so the token is
        // refused with 401.
        assertEquals(401, describeSessionsStatus(token));

        assertTrue(cli("", "register-auth-server", "--url", url).out().contains(" Jwk url registered."));
        assertEquals(200, describeSessionsStatus(token));
        assertTrue(cli("", "list-auth-servers").out().contains("\"url\" : \"" + url + "\""));

        assertTrue(cli("", "unregister-auth-server", "--url", url).out().contains(" Jwk url " + url + " unregistered."));
        assertEquals(401, describeSessionsStatus(token));
        // After unregistering, the listing shows an empty URL array.
        assertTrue(cli("", "list-auth-servers").out().contains(" Urls: [ ]"));
    }

    @Test
    void registeredPublicKeyMakesTheAuthServerTokensAccepted() throws Exception {
        final Path pem = sBroker.getWorkingPath().resolve("auth-server.pem");
        Files.writeString(pem, "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(sAuthServerKeys.getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----\n");
        final String token = authServerToken("pem-kid");
        // No key is registered under pem-kid yet, so the token is refused.
        assertEquals(401, describeSessionsStatus(token));

        final Run loaded = cli("", "register-auth-server-pub-key", "--kid", "pem-kid", "--algorithm", "RS256",
                "--public-key", pem.toString());
        assertEquals(0, loaded.rc(), loaded.err());
        assertTrue(loaded.out().contains(" Public key loaded."));
        // The same RSA public key registered from the PEM file under pem-kid makes the token
        // accepted.
        assertEquals(200, describeSessionsStatus(token));
    }

    @Test
    void registeredDnsMappingsShowInResolveSession() throws Exception {
        // Adds a server and a ready session on it directly through the broker's DAOs, so
        // resolveSession first returns the server's default DNS name.
        sBrokerInjector.getInstance(DcvServerDao.class).updateDcvServer(new DcvServer().withId("cli-server")
                .withIp("10.1.2.3").withPort(8443L).withDefaultDnsName("default.example"));
        sBrokerInjector.getInstance(DcvSessionDao.class).addSessionIfAbsent(new DcvSession().withId("cli-session")
                .withState(DcvSession.State.READY)
                .withBrokerReservedProperties(new DcvSessionBrokerReservedProperties().withDcvServerId("cli-server")));
        final String resolve = "/resolveSession?transport=HTTP&sessionId=cli-session";
        assertTrue(sBroker.post("gateway", resolve, "application/json", "").body().contains("default.example"));

        final Path mappings = sBroker.getWorkingPath().resolve("dns-mappings.json");
        // Two mappings: one matches the server by its IP, the other names a server id that does
        // not exist; both count as loaded.
        Files.writeString(mappings, """
                [ {"ServerIdType": "Ip", "ServerId": "10.1.2.3", "DnsNames": {"InternalDnsName": "cli-server.internal"}},
                  {"ServerIdType": "Id", "ServerId": "other-server", "DnsNames": {"InternalDnsName": "other.internal"}} ]
                """);
        assertTrue(cli("", "register-server-dns-mappings", "--file-path", mappings.toString()).out()
                .contains(" Successfully loaded 2 server id - dns name mappings from file " + mappings));
        final Run described = cli("", "describe-server-dns-mappings");
        assertTrue(described.out().contains("\"InternalDnsName\" : \"other.internal\""), described.out());
        // After loading, the endpoint resolved for the session is the internal DNS name mapped to
        // the server's IP instead of the default name.
        assertTrue(sBroker.post("gateway", resolve, "application/json", "").body()
                .contains("\"DcvServerEndpoint\":\"cli-server.internal\""));
    }

    @Test
    void commandsRefuseWhatTheyCheck() throws Exception {
        final Path missing = sBroker.getWorkingPath().resolve("missing.pem");
        // Each row holds the expected error text first and then the command and its arguments.
        final String[][] refusals = {
            {"client-name cannot be blank.", "register-api-client", "--client-name", " "},
            {"client-id cannot be blank.", "unregister-agent-client", "--client-id", " "},
            {"software-statement cannot be blank.", "deactivate-software-statement", "--software-statement", " "},
            {"alg not supported. Supported algorithms are RS256, RS384, ES256, ES384", "register-auth-server",
                "--url", "http://127.0.0.1:1/jwks.json", "--alg", "HS256"},
            {"Jwk url http://127.0.0.1:1/jwks.json not found for alg RS384.", "unregister-auth-server",
                "--url", "http://127.0.0.1:1/jwks.json", "--alg", "RS384"},
            {"issuer can only contain the following symbols: a-z, A-Z, 0-9, -", "register-auth-server-pub-key",
                "--kid", "a/b", "--algorithm", "RS256", "--public-key", missing.toString()},
            {missing + " does not exist.", "register-auth-server-pub-key",
                "--kid", "kid", "--algorithm", "RS256", "--public-key", missing.toString()},
            {"HS256 is invalid. Must be one of RS256,RS384,ES256,ES384", "register-auth-server-pub-key",
                "--kid", "kid", "--algorithm", "HS256", "--public-key", sBroker.getConfigFile().toString()},
            {sBroker.getConfigFile() + " is invalid.", "register-auth-server-pub-key",
                "--kid", "kid", "--algorithm", "RS256", "--public-key", sBroker.getConfigFile().toString()},
            {missing + " does not exist.", "register-server-dns-mappings", "--file-path", missing.toString()},
        };
        for (String[] refusal : refusals) {
            final Run run = cli("", Arrays.copyOfRange(refusal, 1, refusal.length));
            // Every refusal must end with exit code -1 and its message on stderr.
            assertEquals(-1, run.rc(), refusal[1]);
            assertTrue(run.err().contains(refusal[0]), run.err());
        }
    }
}
