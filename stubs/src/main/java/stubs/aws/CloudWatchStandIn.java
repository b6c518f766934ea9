/*
 * Stand-in for Amazon CloudWatch: takes the PutMetricData calls of the AWS SDK (AWS query protocol, gzip or not)
 * and appends each metric datum it receives to a file, one JSON object a line (Namespace, MetricName, Unit,
 * Timestamp, Values, Dimensions). The SDK reaches it through AWS_ENDPOINT_URL_CLOUDWATCH (aws.endpointUrlCloudWatch).
 * Run: java -cp target/dcv-session-manager-broker-<version>.jar:target/lib/* stubs.aws.CloudWatchStandIn PORT FILE
 */
package stubs.aws;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CloudWatchStandIn {

    private static final Pattern DATUM_FIELD = Pattern.compile("MetricData\\.member\\.(\\d+)\\.(.+)");
    private static final Pattern DIMENSION_NAME = Pattern.compile("Dimensions\\.member\\.(\\d+)\\.Name");

    private CloudWatchStandIn() {
    }

    public static void main(final String[] args) throws IOException {
        final HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("CloudWatch stand-in on http://127.0.0.1:" + server.getAddress().getPort()
                + ", metric data to " + args[1]);
    }

    public static HttpServer start(final int port, final Path file) throws IOException {
        final ObjectMapper json = new ObjectMapper();
        return StandInServer.start(port, exchange -> {
            final Map<String, String> form = StandInServer.form(exchange);
            // Only PutMetricData is answered, whereas CloudWatch serves many other actions. The
            // request's signature is never checked, whereas CloudWatch rejects calls that are
            // unsigned or badly signed.
            if (!"PutMetricData".equals(form.get("Action"))) {
                StandInServer.unknownAction(exchange, form.get("Action"));
                return;
            }
            final Map<Integer, Map<String, Object>> data = new TreeMap<>();
            for (Map.Entry<String, String> param : form.entrySet()) {
                final Matcher field = DATUM_FIELD.matcher(param.getKey());
                if (!field.matches()) {
                    continue;
                }
                final Map<String, Object> datum = data.computeIfAbsent(Integer.valueOf(field.group(1)), n -> {
                    final Map<String, Object> d = new LinkedHashMap<>();
                    d.put("Namespace", form.get("Namespace"));
                    return d;
                });
                final Matcher dimension = DIMENSION_NAME.matcher(field.group(2));
                if (field.group(2).startsWith("Values.member.")) {
                    values(datum).add(Double.valueOf(param.getValue()));
                } else if (dimension.matches()) {
                    dimensions(datum).put(param.getValue(), form.get("MetricData.member." + field.group(1)
                            + ".Dimensions.member." + dimension.group(1) + ".Value"));
                } else if (!field.group(2).startsWith("Dimensions.")) {
                    datum.put(field.group(2), param.getValue());
                }
            }
            final StringBuilder lines = new StringBuilder();
            for (Map<String, Object> datum : data.values()) {
                lines.append(json.writeValueAsString(datum)).append('\n');
            }
            synchronized (CloudWatchStandIn.class) {
                Files.writeString(file, lines, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            StandInServer.answer(exchange, 200, "text/xml",
                    "<PutMetricDataResponse xmlns=\"http://monitoring.amazonaws.com/doc/2010-08-01/\">"
                            + "<ResponseMetadata><RequestId>stand-in</RequestId></ResponseMetadata></PutMetricDataResponse>");
        });
    }

    @SuppressWarnings("unchecked")
    private static List<Double> values(final Map<String, Object> datum) {
        return (List<Double>) datum.computeIfAbsent("Values", k -> new ArrayList<Double>());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> dimensions(final Map<String, Object> datum) {
        return (Map<String, String>) datum.computeIfAbsent("Dimensions", k -> new LinkedHashMap<String, String>());
    }
}
