/*
 * Stand-in for an AWS application load balancer's target group: answers the AWS SDK's Elastic Load Balancing v2
 * DescribeTargetHealth and Amazon EC2 DescribeInstances calls (AWS query protocol, XML answers) from the targets
 * given at start, each an instance id with its private IP (i-0123456789abcdef0=127.0.0.1) or an IP; every target
 * group has them all. The SDK reaches it through AWS_ENDPOINT_URL_ELASTIC_LOAD_BALANCING_V2 and AWS_ENDPOINT_URL_EC2
 * (aws.endpointUrlElasticLoadBalancingV2, aws.endpointUrlEc2).
 * Run: java -cp target/dcv-session-manager-broker-<version>.jar:target/lib/* stubs.aws.AlbStandIn PORT [TARGET...]
 */
package stubs.aws;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AlbStandIn {

    private AlbStandIn() {
    }

    public static void main(final String[] args) throws IOException {
        final List<String> targets = Arrays.asList(args).subList(1, args.length);
        final HttpServer server = start(Integer.parseInt(args[0]), targets);
        System.out.println("Load balancer stand-in on http://127.0.0.1:" + server.getAddress().getPort()
                + " with targets " + targets);
    }

    public static HttpServer start(final int port, final List<String> targets) throws IOException {
        // target id -> private IP of the instance targets, null for the others
        final Map<String, String> privateIps = new LinkedHashMap<>();
        for (String target : targets) {
            final String[] idAndIp = target.split("=", 2);
            privateIps.put(idAndIp[0], idAndIp.length == 2 ? idAndIp[1] : null);
        }
        return StandInServer.start(port, exchange -> {
            final Map<String, String> form = StandInServer.form(exchange);
            final StringBuilder xml = new StringBuilder();
            if ("DescribeTargetHealth".equals(form.get("Action"))) {
                xml.append("<DescribeTargetHealthResponse xmlns=\"http://elasticloadbalancing.amazonaws.com/doc/2015-12-01/\">"
                        + "<DescribeTargetHealthResult><TargetHealthDescriptions>");
                for (String id : privateIps.keySet()) {
                    xml.append("<member><Target><Id>").append(id).append("</Id></Target>"
                            + "<TargetHealth><State>healthy</State></TargetHealth></member>");
                }
                xml.append("</TargetHealthDescriptions></DescribeTargetHealthResult>"
                        + "<ResponseMetadata><RequestId>stand-in</RequestId></ResponseMetadata></DescribeTargetHealthResponse>");
            } else if ("DescribeInstances".equals(form.get("Action"))) {
                xml.append("<DescribeInstancesResponse xmlns=\"http://ec2.amazonaws.com/doc/2016-11-15/\">"
                        + "<requestId>stand-in</requestId><reservationSet><item><reservationId>r-stand-in</reservationId>"
                        + "<instancesSet>");
                for (Map.Entry<String, String> param : form.entrySet()) {
                    if (param.getKey().startsWith("InstanceId.") && privateIps.get(param.getValue()) != null) {
                        xml.append("<item><instanceId>").append(param.getValue()).append("</instanceId><privateIpAddress>")
                                .append(privateIps.get(param.getValue())).append("</privateIpAddress></item>");
                    }
                }
                xml.append("</instancesSet></item></reservationSet></DescribeInstancesResponse>");
            } else {
                StandInServer.unknownAction(exchange, form.get("Action"));
                return;
            }
            StandInServer.answer(exchange, 200, "text/xml", xml.toString());
        });
    }
}
