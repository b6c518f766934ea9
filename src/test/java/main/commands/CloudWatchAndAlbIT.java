/*
 * Three local HTTP servers play CloudWatch, EC2 instance metadata and the load balancer, and the
 * AWS SDK is pointed at them through system properties before one broker starts in this JVM with
 * CloudWatch metrics on. The first test makes API calls, runs a metrics sweep by hand and reads
 * back what the CloudWatch server wrote. The second test launches another broker process that
 * finds this one through the load balancer server, then waits until the Ignite cluster has two
 * server nodes.
 */
package main.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.name.Names;
import com.sun.net.httpserver.HttpServer;

import dcv.sm.guiceconfiguration.GuiceInjectorFactory;
import dcv.sm.model.OAuth2Client;
import dcv.sm.oauth2.OAuth2ClientManager;
import dcv.sm.sweeper.MetricsSweeper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.ignite.Ignite;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.aws.AlbStandIn;
import stubs.aws.CloudWatchStandIn;
import stubs.aws.InstanceMetadataStandIn;

/**
 * A broker posting its metrics to the CloudWatch stand-in (region and instance id from the instance metadata
 * stand-in), and a second broker process finding it through the load balancer stand-in.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CloudWatchAndAlbIT {

    private static final String INSTANCE_ID = "i-0123456789abcdef0";

    /**
     * Filled by the CloudWatch server and read back line by line by the first test, each line
     * parsed as one datum.
     */
    private static Path sMetricData;
    private static HttpServer sCloudWatch;
    private static HttpServer sInstanceMetadata;
    private static HttpServer sAlb;
    private static BrokerTestSupport sBroker;

    @BeforeAll
    static void startStandInsAndBroker() throws Exception {
        sMetricData = Files.createTempFile("metric-data", ".jsonl");
        sCloudWatch = CloudWatchStandIn.start(0, sMetricData);
        sInstanceMetadata = InstanceMetadataStandIn.start(0, INSTANCE_ID, "eu-west-1");
        sAlb = AlbStandIn.start(0, List.of(INSTANCE_ID + "=127.0.0.1"));
        // Each server's real port is read from getAddress(), and the properties are set before the
        // broker starts, so the in-JVM broker runs with them in place.
        System.setProperty("aws.endpointUrlCloudWatch", "http://127.0.0.1:" + sCloudWatch.getAddress().getPort());
        System.setProperty("aws.ec2MetadataServiceEndpoint", "http://127.0.0.1:" + sInstanceMetadata.getAddress().getPort());
        System.setProperty("aws.accessKeyId", "stand-in");
        System.setProperty("aws.secretAccessKey", "stand-in");
        sBroker = BrokerTestSupport.start("enable-cloud-watch-metrics = true\n");
    }

    /**
     * The broker itself is not stopped here; it runs on a daemon thread and ends with the JVM.
     */
    @AfterAll
    static void stopStandIns() {
        sCloudWatch.stop(0);
        sInstanceMetadata.stop(0);
        sAlb.stop(0);
    }

    // first, before the scheduled metrics sweep (a minute or more after start) posts and resets the API counts
    @Test
    @Order(1)
    void metricsSweepPostsTheApiCountsTheBrokerMeasured() throws Exception {
        // The static injector is the one the in-JVM broker uses, so the client registered through
        // it is known to the broker's token endpoint.
        final Injector injector = GuiceInjectorFactory.getInjector();
        final OAuth2Client client = injector
                .getInstance(Key.get(OAuth2ClientManager.class, Names.named("PortalOAuth2ClientManager")))
                .generateAndRegisterNewClient("metrics-client");
        final String basic = Base64.getEncoder().encodeToString(
                (client.getId() + ":" + client.getClearPassword()).getBytes(StandardCharsets.UTF_8));
        final String token = new ObjectMapper().readTree(sBroker.post("client",
                "/oauth2/token?grant_type=client_credentials", "application/x-www-form-urlencoded", "",
                "Authorization", "Basic " + basic).body()).get("access_token").asText();
        // Exactly three requests, matching the three timing values expected below.
        for (int i = 0; i < 3; i++) {
            assertEquals(200, sBroker.post("client", "/describeSessions", "application/json", "{}",
                    "Authorization", "Bearer " + token).statusCode());
        }

        // Calling sweep directly posts the counts now rather than at the scheduled time.
        injector.getInstance(MetricsSweeper.class).sweep();

        // A metric name may appear on several lines; later lines replace earlier ones, so each
        // name keeps its last datum.
        final Map<String, JsonNode> lastByName = new HashMap<>();
        for (String line : Files.readAllLines(sMetricData)) {
            final JsonNode datum = new ObjectMapper().readTree(line);
            assertEquals("DCV Session Manager Broker", datum.get("Namespace").asText());
            assertEquals(INSTANCE_ID, datum.get("Dimensions").get("EC2 Instance Id").asText());
            assertEquals("default", datum.get("Dimensions").get("Fleet Name").asText());
            lastByName.put(datum.get("MetricName").asText(), datum);
        }
        // Three describeSessions calls give three values, while metrics with nothing measured,
        // such as create sessions or DCV servers, are expected as a single 0.0.
        assertEquals(3, lastByName.get("Describe Sessions Request Time").get("Values").size());
        assertEquals("Milliseconds", lastByName.get("Describe Sessions Request Time").get("Unit").asText());
        assertEquals("[0.0]", lastByName.get("Create Sessions Request Time").get("Values").toString());
        assertEquals("[0.0]", lastByName.get("Number Of DCV Servers").get("Values").toString());
        assertTrue(lastByName.containsKey("Heap Memory Used"));
    }

    @Test
    @Order(2)
    void brokerFindingThisOneThroughTheLoadBalancerJoinsItsCluster() throws Exception {
        final String albEndpoint = "http://127.0.0.1:" + sAlb.getAddress().getPort();
        final Process other = sBroker.startProcess("127.0.0.2", List.of(
                "-Daws.endpointUrlElasticLoadBalancingV2=" + albEndpoint, "-Daws.endpointUrlEc2=" + albEndpoint,
                "-Daws.accessKeyId=stand-in", "-Daws.secretAccessKey=stand-in"),
                "broker-to-broker-discovery-aws-region = eu-west-1\n"
                        + "broker-to-broker-discovery-aws-alb-target-group-arn = "
                        + "arn:aws:elasticloadbalancing:eu-west-1:123456789012:targetgroup/brokers/0123456789abcdef\n");
        try {
            final Ignite ignite = GuiceInjectorFactory.getInjector().getInstance(Ignite.class);
            // Polling stops once two server nodes are seen, the other process exits, or three
            // minutes pass; the assertion then tells them apart.
            final long deadline = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(3);
            while (ignite.cluster().forServers().nodes().size() < 2 && other.isAlive()
                    && System.currentTimeMillis() < deadline) {
                Thread.sleep(1000);
            }
            assertEquals(2, ignite.cluster().forServers().nodes().size());
        } finally {
            // A plain destroy comes first, with a forced one only if the process has not ended
            // within a minute.
            other.destroy();
            if (!other.waitFor(1, TimeUnit.MINUTES)) {
                other.destroyForcibly();
            }
        }
    }
}
