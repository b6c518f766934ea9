/*
 * Tests AlbIpFinder against two AlbStandIn HTTP servers. One holds an instance target, an IP
 * target and a Lambda target, and the other holds none. The AWS endpoint and credential system
 * properties are shared across the JVM, so finderOn points them at the chosen server just before
 * it builds each finder. All four properties are cleared once the tests end.
 */
package org.apache.ignite.spi.discovery.tcp.ipfinder.elb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.aws.AlbStandIn;

class AlbIpFinderTest {

    private static final String ARN = "arn:aws:elasticloadbalancing:us-east-1:123456789012:targetgroup/brokers/0123456789abcdef";
    private static final List<String> PROPERTIES = List.of("aws.endpointUrlElasticLoadBalancingV2", "aws.endpointUrlEc2",
            "aws.accessKeyId", "aws.secretAccessKey");

    private static HttpServer sTargets;
    private static HttpServer sNoTargets;

    @BeforeAll
    static void startStandIns() throws Exception {
        // Port 0 takes a free port. The expected list below shows that the Lambda ARN target
        // yields no address.
        sTargets = AlbStandIn.start(0, List.of("i-0123456789abcdef0=127.0.0.11", "127.0.0.12",
                "arn:aws:lambda:us-east-1:123456789012:function:other"));
        sNoTargets = AlbStandIn.start(0, List.of());
        System.setProperty("aws.accessKeyId", "stand-in");
        System.setProperty("aws.secretAccessKey", "stand-in");
    }

    @AfterAll
    static void stopStandIns() {
        sTargets.stop(0);
        sNoTargets.stop(0);
        PROPERTIES.forEach(System::clearProperty);
    }

    private static AlbIpFinder finderOn(final HttpServer standIn) {
        final String endpoint = "http://127.0.0.1:" + standIn.getAddress().getPort();
        System.setProperty("aws.endpointUrlElasticLoadBalancingV2", endpoint);
        System.setProperty("aws.endpointUrlEc2", endpoint);
        return new AlbIpFinder("us-east-1", ARN);
    }

    @Test
    void ipTargetsThenPrivateIpsOfInstanceTargets() {
        assertEquals(List.of(new InetSocketAddress("127.0.0.12", 0), new InetSocketAddress("127.0.0.11", 0)),
                finderOn(sTargets).getRegisteredAddresses());
    }

    @Test
    void emptyTargetGroupGivesNoAddress() {
        assertTrue(finderOn(sNoTargets).getRegisteredAddresses().isEmpty());
    }
}
