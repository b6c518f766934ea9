/*
 * Stand-in for Amazon DynamoDB, which can't be had on this machine: a small HTTP server speaking the DynamoDB JSON 1.0
 * protocol (X-Amz-Target header) for just the calls the broker's CacheDynamoDBBlobStore makes (CreateTable,
 * DescribeTable, PutItem, GetItem, DeleteItem, Scan), keeping the tables and their items in memory while it runs.
 * The broker's DynamoDB client reaches it through the AWS SDK's endpoint setting (AWS_ENDPOINT_URL_DYNAMODB) with
 * dummy credentials; the README says how. Run it with
 * java -cp 'target/dcv-session-manager-broker-<version>.jar:target/lib/*' stubs.DynamoDbStandIn [port]
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public final class DynamoDbStandIn {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final int PAGE_BYTES = 1024 * 1024;

    private final Map<String, Table> mTables = new ConcurrentHashMap<>();
    private final HttpServer mServer;

    /**
     * A table: its description as DescribeTable gives it, its hash key attribute and its items by hash key value.
     */
    private record Table(ObjectNode description, String hashKey, Map<String, JsonNode> items) {
    }

    /**
     * An error answered as DynamoDB does, with the exception's name in __type.
     */
    private static final class DynamoDbError extends RuntimeException {
        private final String mType;

        DynamoDbError(final String type, final String message) {
            super(message);
            mType = type;
        }
    }

    /**
     * @param port the port on 127.0.0.1, 0 for a free one
     */
    public DynamoDbStandIn(final int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
    }

    /**
     * Starts serving and returns the port.
     */
    public int start() {
        mServer.start();
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(final String[] args) throws IOException {
        final int port = new DynamoDbStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8000).start();
        System.out.println("DynamoDB stand-in listening on http://127.0.0.1:" + port);
    }

    private void handle(final HttpExchange exchange) throws IOException {
        int status = 200;
        JsonNode response;
        try {
            final String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
            response = call(target.substring(target.indexOf('.') + 1), MAPPER.readTree(exchange.getRequestBody()));
        } catch (DynamoDbError e) {
            status = 400;
            response = MAPPER.createObjectNode().put("__type", "com.amazonaws.dynamodb.v20120810#" + e.mType)
                    .put("message", e.getMessage());
        }
        final byte[] body = MAPPER.writeValueAsBytes(response);
        exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.0");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonNode call(final String operation, final JsonNode request) {
        final String tableName = request.path("TableName").asText();
        if ("CreateTable".equals(operation)) {
            final ObjectNode description = request.deepCopy();
            // DynamoDB answers CreateTable with CREATING and turns ACTIVE later; this stub is
            // ACTIVE at once.
            description.put("TableStatus", "ACTIVE");
            String hashKey = null;
            for (JsonNode key : request.path("KeySchema")) {
                if ("HASH".equals(key.path("KeyType").asText())) {
                    hashKey = key.path("AttributeName").asText();
                }
            }
            if (mTables.putIfAbsent(tableName, new Table(description, hashKey, new ConcurrentHashMap<>())) != null) {
                throw new DynamoDbError("ResourceInUseException", "Table already exists: " + tableName);
            }
            return MAPPER.createObjectNode().set("TableDescription", description);
        }

        final Table table = mTables.get(tableName);
        if (table == null) {
            throw new DynamoDbError("ResourceNotFoundException", "Requested resource not found: Table: " + tableName + " not found");
        }
        final ObjectNode response = MAPPER.createObjectNode();
        switch (operation) {
            case "DescribeTable":
                response.set("Table", table.description());
                break;
            case "PutItem":
                // ConditionExpression and ReturnValues are ignored here, unlike DynamoDB, which
                // checks the condition.
                table.items().put(request.path("Item").path(table.hashKey()).toString(), request.path("Item"));
                break;
            case "GetItem":
                final JsonNode item = table.items().get(request.path("Key").path(table.hashKey()).toString());
                if (item != null) {
                    response.set("Item", item);
                }
                break;
            case "DeleteItem":
                table.items().remove(request.path("Key").path(table.hashKey()).toString());
                break;
            case "Scan":
                // as DynamoDB, a page holds at most 1 MB of items; LastEvaluatedKey, given back, asks for the next
                final ArrayNode items = response.putArray("Items");
                int pageBytes = 0;
                // Items come in order of the hash key's JSON text, and Limit and FilterExpression
                // are ignored; DynamoDB honours both.
                for (JsonNode scanned : new TreeMap<>(table.items())
                        .tailMap(request.path("ExclusiveStartKey").path(table.hashKey()).toString(), false).values()) {
                    // Size is the item's JSON text length, not DynamoDB's item size.
                    pageBytes += scanned.toString().length();
                    if (pageBytes > PAGE_BYTES && !items.isEmpty()) {
                        response.set("LastEvaluatedKey", MAPPER.createObjectNode()
                                .set(table.hashKey(), items.get(items.size() - 1).path(table.hashKey())));
                        break;
                    }
                    items.add(scanned);
                }
                response.put("Count", items.size()).put("ScannedCount", items.size());
                break;
            default:
                throw new DynamoDbError("UnknownOperationException", "Operation not served by the stand-in: " + operation);
        }
        return response;
    }
}
