package main.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Key;
import com.google.inject.name.Names;

import dcv.sm.guiceconfiguration.GuiceInjectorFactory;
import dcv.sm.model.OAuth2Client;
import dcv.sm.oauth2.OAuth2ClientManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import main.RestEasyApplication;

import picocli.CommandLine;

/**
 * Starts one broker in this JVM, as run-broker does, from a configuration file written in its own folder, with
 * free ports and a key store made by keytool; and speaks HTTPS to it, trusting that key store. Further brokers
 * (clusters, restarts) and commands run in other processes from the packaged jar.
 */
public final class BrokerTestSupport {

    /**
     * Password of every generated key store and of each key-store-pass line written in the
     * configuration; httpClient opens the trust store with it as well.
     */
    public static final String KEY_STORE_PASS = "changeit";

    private final Path mWorkingPath;
    private final Path mConfigFile;
    private final Map<String, Integer> mPorts;
    private final HttpClient mHttpClient;
    private Process mProcess;

    private BrokerTestSupport(final Path workingPath, final Path configFile, final Map<String, Integer> ports,
                              final HttpClient httpClient) {
        mWorkingPath = workingPath;
        mConfigFile = configFile;
        mPorts = ports;
        mHttpClient = httpClient;
    }

    /**
     * @param extraProperties lines added to the configuration file
     */
    public static BrokerTestSupport start(final String extraProperties) throws Exception {
        final BrokerTestSupport broker = configure(extraProperties);
        // run-broker blocks while it serves, so it gets its own thread; running in this JVM lets
        // apiToken and the tests reach the broker's Guice injector.
        final Thread thread = new Thread(() -> new CommandLine(new RestEasyApplication.AllCommands())
                .execute("run-broker", "-cf", broker.getConfigFile().toString()), "run-broker");
        // Daemon, so a broker that never returns does not keep the JVM alive after the tests.
        thread.setDaemon(true);
        thread.start();
        // Waiting fails at once if the thread has ended, e.g. when run-broker rejects its
        // configuration.
        broker.awaitHealthy(thread::isAlive);
        return broker;
    }

    /**
     * Starts a broker in another process, from the packaged jar, and waits until it serves.
     *
     * @param extraProperties lines added to the configuration file; as the last of a key wins, they may replace the
     *                        written ones, e.g. broker-to-broker-discovery-addresses to join another broker
     */
    public static BrokerTestSupport startProcess(final String extraProperties) throws Exception {
        final BrokerTestSupport broker = configure(extraProperties);
        broker.mProcess = broker.launch("run-broker");
        broker.awaitHealthy(broker.mProcess::isAlive);
        return broker;
    }

    /**
     * Starts another broker as its own process from the packaged jar, in its own folder, with this broker's key store
     * and login, its ports bound to bindHost (free ones, but discovery on this broker's discovery port), its output
     * in run-broker.log of its folder.
     *
     * @param jvmOptions e.g. system properties
     * @param extraProperties lines added to the configuration file, its discovery among them
     */
    public Process startProcess(final String bindHost, final List<String> jvmOptions, final String extraProperties)
            throws Exception {
        final Path dir = Files.createTempDirectory("broker-it");
        // Every port is new except discovery, which is this broker's, so the new broker looks for
        // its peers there.
        final Map<String, Integer> ports = Map.of("client", freePort(), "agent", freePort(), "gateway", freePort(),
                "broker", freePort(), "discovery", getPort("discovery"), "cli", freePort());
        // The shared key store lets this broker's HTTP client trust the new broker's certificate
        // too.
        final Path configFile = writeConfig(dir, mWorkingPath.resolve("broker.p12"), ports, bindHost, extraProperties);
        System.out.println("Broker process output in " + dir.resolve("run-broker.log"));
        // This object only carries the folder and configuration file for launch; it is not kept,
        // and the new process is not awaited.
        return new BrokerTestSupport(dir, configFile, ports, mHttpClient).launch(jvmOptions, "run-broker");
    }

    /**
     * Runs a command of the packaged jar with this broker's configuration file in another process, its output in
     * the broker's folder; the process is destroyed when this JVM ends.
     */
    public Process launch(final String... command) throws IOException {
        return launch(List.of(), command);
    }

    private Process launch(final List<String> jvmOptions, final String... command) throws IOException {
        // The java of the running JVM, so the child process uses the same runtime.
        final List<String> args = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        args.addAll(jvmOptions);
        // Resolved from the working directory, so tests must run from the project root with
        // project.version set, e.g. 1.0 gives target/dcv-session-manager-broker-1.0.jar.
        args.addAll(List.of("-jar", Path.of("target", "dcv-session-manager-broker-" + System.getProperty("project.version") + ".jar").toString()));
        args.addAll(List.of(command));
        // -cf goes after the command's own arguments.
        args.addAll(List.of("-cf", mConfigFile.toString()));
        final Process process = new ProcessBuilder(args).redirectErrorStream(true)
                .redirectOutput(mWorkingPath.resolve(command[0] + ".log").toFile()).start();
        // Kills the child when this JVM exits, so it does not outlive a failed or interrupted run.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        return process;
    }

    /**
     * Writes the configuration file and the key store of a broker in a new folder.
     */
    public static BrokerTestSupport configure(final String extraProperties) throws Exception {
        final Path dir = Files.createTempDirectory("broker-it");
        final Path keyStore = dir.resolve("broker.p12");
        final Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-alias", "broker", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "30", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", KEY_STORE_PASS)
                .inheritIO().start();
        // A non-zero keytool exit fails the test before any port is picked.
        assertEquals(0, keytool.waitFor());

        final Map<String, Integer> ports = Map.of("client", freePort(), "agent", freePort(), "gateway", freePort(),
                "broker", freePort(), "discovery", freePort(), "cli", freePort());
        // The discovery line comes before extraProperties, so a later line with the same key
        // replaces it.
        final Path configFile = writeConfig(dir, keyStore, ports, "127.0.0.1",
                "broker-to-broker-discovery-addresses = 127.0.0.1:" + ports.get("discovery") + "\n" + extraProperties);
        // The client trusts the broker's self-signed certificate by using the same key store as
        // its trust store.
        return new BrokerTestSupport(dir, configFile, ports, httpClient(keyStore));
    }

    private static Path writeConfig(final Path dir, final Path keyStore, final Map<String, Integer> ports,
                                    final String bindHost, final String extraProperties) throws IOException {
        // The new folder is the working path, so no two brokers share state.
        final StringBuilder config = new StringBuilder("session-manager-working-path = " + dir + "\nenable-gateway = true\n");
        for (String connector : new String[] {"client", "agent", "gateway"}) {
            config.append(connector).append("-to-broker-connector-https-port = ").append(ports.get(connector)).append('\n')
                    .append(connector).append("-to-broker-connector-bind-host = ").append(bindHost).append('\n')
                    .append(connector).append("-to-broker-connector-key-store-file = ").append(keyStore).append('\n')
                    .append(connector).append("-to-broker-connector-key-store-pass = " + KEY_STORE_PASS + "\n");
        }
        config.append("broker-to-broker-port = ").append(ports.get("broker")).append('\n')
                .append("cli-to-broker-port = ").append(ports.get("cli")).append('\n')
                .append("broker-to-broker-bind-host = ").append(bindHost).append('\n')
                .append("broker-to-broker-discovery-port = ").append(ports.get("discovery")).append('\n')
                .append("broker-to-broker-key-store-file = ").append(keyStore).append('\n')
                .append("broker-to-broker-key-store-pass = " + KEY_STORE_PASS + "\n")
                .append("broker-to-broker-connection-login = it-broker\n")
                .append("broker-to-broker-connection-pass = it-broker-pass\n")
                .append(extraProperties);
        final Path configFile = dir.resolve("session-manager-broker.properties");
        Files.writeString(configFile, config);
        // Owner read-write, group read, since the file holds passwords; this throws on a file
        // system without POSIX attributes.
        Files.setPosixFilePermissions(configFile, PosixFilePermissions.fromString("rw-r-----"));
        return configFile;
    }

    private void awaitHealthy(final BooleanSupplier running) throws Exception {
        // Two minutes at 500 ms per try gives at most about 240 tries.
        final long deadline = System.currentTimeMillis() + Duration.ofMinutes(2).toMillis();
        while (System.currentTimeMillis() < deadline) {
            if (!running.getAsBoolean()) {
                throw new IllegalStateException("run-broker ended before serving.");
            }
            try {
                // Any status other than 200, such as one sent while starting, keeps the polling
                // going, as a refused connection does.
                if (get("client", "/health").statusCode() == 200) {
                    return;
                }
            } catch (IOException e) {
                // not listening yet
            }
            Thread.sleep(500);
        }
        throw new IllegalStateException("broker not healthy in time.");
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system choose; the socket is closed on return, so the broker can bind
        // that port afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static HttpClient httpClient(final Path keyStorePath) throws Exception {
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath.toFile())) {
            keyStore.load(in, KEY_STORE_PASS.toCharArray());
        }
        final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        // No key managers are given, so the client only verifies the server and presents no
        // certificate of its own.
        final SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
        sslContext.init(null, tmf.getTrustManagers(), null);
        return HttpClient.newBuilder().sslContext(sslContext).connectTimeout(Duration.ofSeconds(10)).build();
    }

    public Path getWorkingPath() {
        return mWorkingPath;
    }

    public Path getConfigFile() {
        return mConfigFile;
    }

    public int getPort(final String name) {
        return mPorts.get(name);
    }

    /**
     * @return the process of a broker started by {@link #startProcess(String)}
     */
    public Process getProcess() {
        return mProcess;
    }

    public HttpClient getHttpClient() {
        return mHttpClient;
    }

    public URI uri(final String connector, final String path) {
        // localhost matches the certificate's CN and SAN.
        return URI.create("https://localhost:" + getPort(connector) + path);
    }

    public HttpResponse<String> get(final String connector, final String path) throws Exception {
        return send(HttpRequest.newBuilder(uri(connector, path)).GET());
    }

    /**
     * @param headers name, value, name, value...
     */
    public HttpResponse<String> post(final String connector, final String path, final String contentType,
                                     final String body, final String... headers) throws Exception {
        final HttpRequest.Builder request = HttpRequest.newBuilder(uri(connector, path))
                .header("Content-Type", contentType)
                .POST(HttpRequest.BodyPublishers.ofString(body));
        // Headers are read in pairs; an odd count throws on the last name.
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        return send(request);
    }

    /**
     * Registers an API client through the broker's injector and returns an access token of it.
     */
    public String apiToken() throws Exception {
        // Only valid for a broker started in this JVM by start, since the injector is this
        // process's own.
        final OAuth2Client client = GuiceInjectorFactory.getInjector()
                .getInstance(Key.get(OAuth2ClientManager.class, Names.named("PortalOAuth2ClientManager")))
                .generateAndRegisterNewClient("it-client");
        final String basic = Base64.getEncoder().encodeToString(
                (client.getId() + ":" + client.getClearPassword()).getBytes(StandardCharsets.UTF_8));
        final HttpResponse<String> token = post("client", "/oauth2/token?grant_type=client_credentials",
                "application/x-www-form-urlencoded", "", "Authorization", "Basic " + basic);
        assertEquals(200, token.statusCode(), token.body());
        return new ObjectMapper().readTree(token.body()).get("access_token").asText();
    }

    public HttpResponse<String> send(final HttpRequest.Builder request) throws Exception {
        // Every request gets a 60-second timeout; the caller's builder is changed in place.
        return mHttpClient.send(request.timeout(Duration.ofSeconds(60)).build(), HttpResponse.BodyHandlers.ofString());
    }
}
