/*
 * Stand-in for the DynamoDB service and the availability-zone service, so that this project runs
 * and is tested on one machine. It keeps every table in memory and speaks the part of the
 * DynamoDB_20111205 JSON protocol that the project's SDK sends; it checks no signature. A GET
 * answers the availability-zone id that it was started with.
 */
package com.dralelix.udb.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.MissingNode;
import org.codehaus.jackson.node.ObjectNode;

/**
 * In-memory DynamoDB and availability-zone service on a port of this machine.
 */
public class DynamoStandIn {

    public static final int DEFAULT_PORT = 8000;
    public static final String DEFAULT_ZONE = "us-east-1";

    private static final String TARGET_PREFIX = "DynamoDB_20111205.";
    private static final String ERROR_PREFIX = "com.amazonaws.dynamodb.v20111205#";
    private static final String JSON_CONTENT_TYPE = "application/x-amz-json-1.0";
    /**
     * Separates the hash and range parts of an item's key text.
     */
    private static final char KEY_SEPARATOR = '\u0000';

    private final ObjectMapper mapper = new ObjectMapper();
    private final ConcurrentMap<String, Table> tables = new ConcurrentHashMap<String, Table>();
    private final String zoneId;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Starts serving on the loopback address; port 0 takes a free port.
     */
    public DynamoStandIn(int port, String zoneId) throws IOException {
        this.zoneId = zoneId;
        // without it each answer waits for the client's delayed acknowledgement
        System.setProperty("sun.net.httpserver.nodelay", "true");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.setExecutor(executor);
        server.start();
    }

    /**
     * Arguments: port (default 8000) and availability-zone id (default us-east-1).
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        String zoneId = args.length > 1 ? args[1] : DEFAULT_ZONE;
        DynamoStandIn standIn = new DynamoStandIn(port, zoneId);
        System.out.println("DynamoDB stand-in at " + standIn.getEndpoint() + ", availability zone " + zoneId);
    }

    public String getEndpoint() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void serve(HttpExchange exchange) throws IOException {
        if ("GET".equals(exchange.getRequestMethod())) {
            reply(exchange, 200, "text/plain", zoneId);
            return;
        }
        try {
            String target = String.valueOf(exchange.getRequestHeaders().getFirst("X-Amz-Target"));
            if (!target.startsWith(TARGET_PREFIX)) {
                throw new ServiceError("UnknownOperationException", "Unknown target " + target);
            }
            JsonNode request = mapper.readTree(exchange.getRequestBody());
            ObjectNode answer = execute(target.substring(TARGET_PREFIX.length()), request);
            reply(exchange, 200, JSON_CONTENT_TYPE, mapper.writeValueAsString(answer));
        } catch (ServiceError e) {
            replyError(exchange, e.code, e.getMessage());
        } catch (RuntimeException e) {
            replyError(exchange, "ValidationException", String.valueOf(e));
        }
    }

    private ObjectNode execute(String operation, JsonNode request) throws ServiceError {
        switch (operation) {
            case "CreateTable": return createTable(request);
            case "DescribeTable": return describeTable(request);
            case "DeleteTable": return deleteTable(request);
            case "GetItem": return getItem(request);
            case "PutItem": return putItem(request);
            case "DeleteItem": return deleteItem(request);
            case "UpdateItem": return updateItem(request);
            case "BatchWriteItem": return batchWriteItem(request);
            case "Query": return query(request);
            case "Scan": return scan(request);
            default: throw new ServiceError("UnknownOperationException", "Unknown operation " + operation);
        }
    }

    private ObjectNode createTable(JsonNode request) throws ServiceError {
        Table table = new Table(request.get("TableName").getTextValue(), request.get("KeySchema"),
                request.get("ProvisionedThroughput"));
        if (tables.putIfAbsent(table.name, table) != null) {
            throw new ServiceError("ResourceInUseException", "Table already exists: " + table.name);
        }
        return answer("TableDescription", table.describe("CREATING"));
    }

    private ObjectNode describeTable(JsonNode request) throws ServiceError {
        return answer("Table", table(request).describe("ACTIVE"));
    }

    private ObjectNode deleteTable(JsonNode request) throws ServiceError {
        Table table = table(request);
        tables.remove(table.name);
        return answer("TableDescription", table.describe("DELETING"));
    }

    private ObjectNode getItem(JsonNode request) throws ServiceError {
        Table table = table(request);
        ObjectNode result = mapper.createObjectNode();
        synchronized (table) {
            ObjectNode item = table.items.get(table.keyText(request.get("Key")));
            if (item != null) {
                result.put("Item", item);
            }
        }
        return result;
    }

    private ObjectNode putItem(JsonNode request) throws ServiceError {
        Table table = table(request);
        synchronized (table) {
            table.put((ObjectNode) request.get("Item"));
        }
        return mapper.createObjectNode();
    }

    private ObjectNode deleteItem(JsonNode request) throws ServiceError {
        Table table = table(request);
        synchronized (table) {
            table.items.remove(table.keyText(request.get("Key")));
        }
        return mapper.createObjectNode();
    }

    private ObjectNode updateItem(JsonNode request) throws ServiceError {
        Table table = table(request);
        JsonNode key = request.get("Key");
        synchronized (table) {
            String keyText = table.keyText(key);
            ObjectNode item = table.items.get(keyText);
            checkExpected(request.path("Expected"), item);
            if (item == null) {
                item = mapper.createObjectNode();
                item.put(table.hashKey, key.get("HashKeyElement"));
                if (table.rangeKey != null) {
                    item.put(table.rangeKey, key.get("RangeKeyElement"));
                }
                table.items.put(keyText, item);
            }
            Iterator<Map.Entry<String, JsonNode>> updates = request.path("AttributeUpdates").getFields();
            while (updates.hasNext()) {
                Map.Entry<String, JsonNode> update = updates.next();
                if ("DELETE".equals(update.getValue().path("Action").getTextValue())) {
                    item.remove(update.getKey());
                } else {
                    item.put(update.getKey(), update.getValue().get("Value"));
                }
            }
        }
        return mapper.createObjectNode();
    }

    /**
     * Each attribute must hold the expected value, or be absent where Exists is false.
     */
    private void checkExpected(JsonNode expected, ObjectNode item) throws ServiceError {
        Iterator<Map.Entry<String, JsonNode>> conditions = expected.getFields();
        while (conditions.hasNext()) {
            Map.Entry<String, JsonNode> condition = conditions.next();
            JsonNode stored = item != null ? item.get(condition.getKey()) : null;
            JsonNode value = condition.getValue().get("Value");
            boolean met = value != null ? value.equals(stored)
                    : (stored != null) == condition.getValue().path("Exists").asBoolean(true);
            if (!met) {
                throw new ServiceError("ConditionalCheckFailedException", "The conditional request failed");
            }
        }
    }

    private ObjectNode batchWriteItem(JsonNode request) throws ServiceError {
        ObjectNode result = mapper.createObjectNode();
        ObjectNode responses = result.putObject("Responses");
        Iterator<Map.Entry<String, JsonNode>> requestItems = request.get("RequestItems").getFields();
        while (requestItems.hasNext()) {
            Map.Entry<String, JsonNode> requests = requestItems.next();
            Table table = table(requests.getKey());
            synchronized (table) {
                for (JsonNode writeRequest : requests.getValue()) {
                    table.put((ObjectNode) writeRequest.get("PutRequest").get("Item"));
                }
            }
            responses.putObject(table.name).put("ConsumedCapacityUnits", requests.getValue().size());
        }
        result.putObject("UnprocessedItems");
        return result;
    }

    private ObjectNode query(JsonNode request) throws ServiceError {
        Table table = table(request);
        String hashText = scalar(request.get("HashKeyValue")) + KEY_SEPARATOR;
        synchronized (table) {
            return items(table.items.subMap(hashText, hashText + Character.MAX_VALUE).values(), MissingNode.getInstance());
        }
    }

    private ObjectNode scan(JsonNode request) throws ServiceError {
        Table table = table(request);
        synchronized (table) {
            ObjectNode result = items(table.items.values(), request.path("ScanFilter"));
            result.put("ScannedCount", table.items.size());
            return result;
        }
    }

    /**
     * Lists the items that meet every EQ condition of the filter.
     */
    private ObjectNode items(Iterable<ObjectNode> candidates, JsonNode filter) throws ServiceError {
        ObjectNode result = mapper.createObjectNode();
        ArrayNode items = result.putArray("Items");
        for (ObjectNode item : candidates) {
            boolean matches = true;
            Iterator<Map.Entry<String, JsonNode>> conditions = filter.getFields();
            while (conditions.hasNext()) {
                Map.Entry<String, JsonNode> condition = conditions.next();
                if (!"EQ".equals(condition.getValue().path("ComparisonOperator").getTextValue())) {
                    throw new ServiceError("ValidationException", "Only the EQ comparison is served");
                }
                matches &= condition.getValue().path("AttributeValueList").path(0).equals(item.get(condition.getKey()));
            }
            if (matches) {
                items.add(item);
            }
        }
        result.put("Count", items.size());
        return result;
    }

    private ObjectNode answer(String name, JsonNode value) {
        ObjectNode result = mapper.createObjectNode();
        result.put(name, value);
        return result;
    }

    private Table table(JsonNode request) throws ServiceError {
        return table(request.path("TableName").getTextValue());
    }

    private Table table(String name) throws ServiceError {
        Table table = name != null ? tables.get(name) : null;
        if (table == null) {
            throw new ServiceError("ResourceNotFoundException", "Requested resource not found: Table: " + name + " not found");
        }
        return table;
    }

    /**
     * The text of an attribute value such as {"S":"abc"}.
     */
    private static String scalar(JsonNode attributeValue) {
        return attributeValue.getElements().next().asText();
    }

    private void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream os = exchange.getResponseBody();
        try {
            os.write(bytes);
        } finally {
            os.close();
        }
    }

    private void replyError(HttpExchange exchange, String code, String message) throws IOException {
        ObjectNode error = mapper.createObjectNode();
        error.put("__type", ERROR_PREFIX + code);
        error.put("message", message);
        reply(exchange, 400, JSON_CONTENT_TYPE, mapper.writeValueAsString(error));
    }

    /**
     * One table: its key schema and its items, ordered by hash and then range key text.
     */
    private class Table {
        final String name;
        final JsonNode keySchema;
        final JsonNode throughput;
        final double creationDateTime = System.currentTimeMillis() / 1000.0;
        final String hashKey;
        final String rangeKey;
        final SortedMap<String, ObjectNode> items = new TreeMap<String, ObjectNode>();

        Table(String name, JsonNode keySchema, JsonNode throughput) {
            this.name = name;
            this.keySchema = keySchema;
            this.throughput = throughput;
            hashKey = keySchema.get("HashKeyElement").get("AttributeName").getTextValue();
            rangeKey = keySchema.path("RangeKeyElement").path("AttributeName").getTextValue();
        }

        ObjectNode describe(String status) {
            ObjectNode description = mapper.createObjectNode();
            description.put("TableName", name);
            description.put("KeySchema", keySchema);
            description.put("ProvisionedThroughput", throughput);
            description.put("CreationDateTime", creationDateTime);
            description.put("TableStatus", status);
            description.put("ItemCount", items.size());
            return description;
        }

        /**
         * The text that identifies an item, from a key such as {"HashKeyElement":{"S":"a"}}.
         */
        String keyText(JsonNode key) {
            return keyText(key.get("HashKeyElement"), key.get("RangeKeyElement"));
        }

        String keyText(JsonNode hash, JsonNode range) {
            return scalar(hash) + KEY_SEPARATOR + (range != null ? scalar(range) : "");
        }

        void put(ObjectNode item) {
            items.put(keyText(item.get(hashKey), rangeKey != null ? item.get(rangeKey) : null), item);
        }
    }

    private static class ServiceError extends Exception {
        final String code;

        ServiceError(String code, String message) {
            super(message);
            this.code = code;
        }
    }
}
