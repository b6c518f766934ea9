/*
 * Stand-in for the EC2 instance metadata service (IMDS): gives a session token, the instance id and the instance
 * identity document with the region, as the AWS SDK's EC2MetadataUtils asks for them. The SDK reaches it through
 * AWS_EC2_METADATA_SERVICE_ENDPOINT (aws.ec2MetadataServiceEndpoint).
 * Run: java -cp target/dcv-session-manager-broker-<version>.jar:target/lib/* stubs.aws.InstanceMetadataStandIn
 *      PORT INSTANCE_ID REGION
 */
package stubs.aws;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;

public final class InstanceMetadataStandIn {

    private InstanceMetadataStandIn() {
    }

    public static void main(final String[] args) throws IOException {
        final HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Instance metadata stand-in on http://127.0.0.1:" + server.getAddress().getPort()
                + " for " + args[1] + " in " + args[2]);
    }

    public static HttpServer start(final int port, final String instanceId, final String region) throws IOException {
        return StandInServer.start(port, exchange -> {
            switch (exchange.getRequestURI().getPath()) {
                case "/latest/api/token":
                    StandInServer.answer(exchange, 200, "text/plain", "stand-in-token");
                    break;
                case "/latest/meta-data/instance-id":
                    StandInServer.answer(exchange, 200, "text/plain", instanceId);
                    break;
                case "/latest/dynamic/instance-identity/document":
                    StandInServer.answer(exchange, 200, "application/json",
                            "{\"instanceId\":\"" + instanceId + "\",\"region\":\"" + region + "\"}");
                    break;
                default:
                    StandInServer.answer(exchange, 404, "text/plain", "Not Found");
            }
        });
    }
}
