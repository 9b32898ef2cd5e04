/*
 * Queries a Loki server's HTTP API for labels, label values, series and log lines, using the JDK
 * HttpClient and Jackson. Each public method builds a URL from a base with trailing slashes
 * stripped plus URL-encoded parameters, then fetches the body through sendBody with a per-call
 * timeout. dataNode then checks that status is "success" and extracts "data", which the caller
 * validates and converts into plain lists and maps. Transport errors, non-2xx replies, invalid
 * JSON and unexpected shapes all surface as IllegalStateException. The only state is the
 * ObjectMapper and HttpClient fixed at construction.
 */
package com.rallavex.can.service;

import com.rallavex.can.dto.LokiLogLineDTO;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Loki HTTP 查询客户端。
 */
@Service
public class LokiClient {

    /**
     * Caps how many characters of an error response body are copied into the exception message.
     */
    private static final int HTTP_BODY_SNIPPET_LIMIT = 300;

    private final ObjectMapper objectMapper;
    private final HttpClient httpClient;

    /**
     * Spring uses this constructor, which builds a client that follows redirects with the NORMAL
     * policy. The two-argument constructor lets a caller supply its own HttpClient.
     */
    @Autowired
    public LokiClient(ObjectMapper objectMapper) {
        this(objectMapper, HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build());
    }

    public LokiClient(ObjectMapper objectMapper, HttpClient httpClient) {
        this.objectMapper = objectMapper;
        this.httpClient = httpClient;
    }

    /**
     * Time bounds are nanosecond strings passed through as given. The reserved "__name__" label is
     * dropped from the result. A single non-string element fails the whole call.
     */
    public List<String> labels(String baseUrl, String startNanos, String endNanos, int timeoutSec) {
        String url = endpoint(baseUrl, "/loki/api/v1/labels")
                + "?start=" + encode(startNanos)
                + "&end=" + encode(endNanos);
        JsonNode data = dataNode(sendBody(url, timeoutSec));
        List<String> labels = new ArrayList<>();
        ensureDataArray(data);
        for (JsonNode item : data) {
            String value = requireText(item, "Loki 响应 data 格式错误");
            if (!"__name__".equals(value)) {
                labels.add(value);
            }
        }
        return labels;
    }

    public List<String> labelValues(String baseUrl, String label, String startNanos, String endNanos, int timeoutSec) {
        // encodePath keeps a label containing spaces as %20 inside the path instead of the
        // form-style "+".
        String url = endpoint(baseUrl, "/loki/api/v1/label/" + encodePath(label) + "/values")
                + "?start=" + encode(startNanos)
                + "&end=" + encode(endNanos);
        JsonNode data = dataNode(sendBody(url, timeoutSec));
        List<String> values = new ArrayList<>();
        ensureDataArray(data);
        for (JsonNode item : data) {
            values.add(requireText(item, "Loki 响应 data 格式错误"));
        }
        return values;
    }

    public List<Map<String, String>> series(String baseUrl, String selector, String startNanos, String endNanos, int timeoutSec) {
        String url = endpoint(baseUrl, "/loki/api/v1/series")
                + "?" + encode("match[]") + "=" + encode(selector)
                + "&start=" + encode(startNanos)
                + "&end=" + encode(endNanos);
        JsonNode data = dataNode(sendBody(url, timeoutSec));
        List<Map<String, String>> result = new ArrayList<>();
        ensureDataArray(data);
        for (JsonNode item : data) {
            // Each series must be a JSON object whose label values are all strings.
            if (!item.isObject()) {
                throw new IllegalStateException("Loki 响应 data 格式错误");
            }
            result.add(parseStringMap(item, "Loki 响应 data 格式错误"));
        }
        return result;
    }

    /**
     * Streams are flattened into one list in stream order, then value order within each stream.
     * For example, two streams holding 3 and 1 entries give 4 lines. Each entry must be an array
     * of at least two strings, [timestamp, message], and elements past the second are ignored.
     */
    public List<LokiLogLineDTO> queryRange(String baseUrl, String logql, String startNanos, String endNanos, int limit, String direction, int timeoutSec) {
        String url = endpoint(baseUrl, "/loki/api/v1/query_range")
                + "?query=" + encode(logql)
                + "&start=" + encode(startNanos)
                + "&end=" + encode(endNanos)
                + "&limit=" + limit
                + "&direction=" + encode(direction);
        JsonNode data = dataNode(sendBody(url, timeoutSec));
        JsonNode resultNode = data.path("result");
        if (!resultNode.isArray()) {
            throw new IllegalStateException("Loki 响应 result 格式错误");
        }

        List<LokiLogLineDTO> lines = new ArrayList<>();
        for (JsonNode streamNode : resultNode) {
            JsonNode streamNodeLabels = streamNode.path("stream");
            JsonNode values = streamNode.path("values");
            if (!streamNode.isObject() || !streamNodeLabels.isObject() || !values.isArray()) {
                throw new IllegalStateException("Loki 响应 result 格式错误");
            }
            Map<String, String> stream = parseStringMap(streamNodeLabels, "Loki 响应 result 格式错误");
            for (JsonNode valueNode : values) {
                if (!valueNode.isArray() || valueNode.size() < 2) {
                    throw new IllegalStateException("Loki 响应 result 格式错误");
                }
                LokiLogLineDTO line = new LokiLogLineDTO();
                line.setTimestampNanos(requireText(valueNode.get(0), "Loki 响应 result 格式错误"));
                line.setMessage(requireText(valueNode.get(1), "Loki 响应 result 格式错误"));
                // Each line gets its own copy of the stream labels, so changing one line's map
                // leaves its siblings untouched.
                line.setStream(new LinkedHashMap<>(stream));
                lines.add(line);
            }
        }
        return lines;
    }

    private String sendBody(String url, int timeoutSec) {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .GET()
                    .timeout(Duration.ofSeconds(Math.max(1, timeoutSec)))
                    .build();
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // Only 2xx counts as success. Other statuses report the code plus at most
            // HTTP_BODY_SNIPPET_LIMIT characters of the body.
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                throw new IllegalStateException("Loki HTTP " + response.statusCode() + ": " + abbreviate(response.body()));
            }
            return response.body();
        } catch (IOException e) {
            throw new IllegalStateException("请求 Loki 失败: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the catch cleared, so code further up can still see
            // the interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("请求 Loki 被中断", e);
        }
    }

    private JsonNode dataNode(String body) {
        try {
            JsonNode root = objectMapper.readTree(body);
            String status = text(root.path("status"));
            // A missing status reads as "" and therefore fails. The message then includes
            // errorType and error, and either is empty if absent.
            if (!"success".equals(status)) {
                String errorType = text(root.path("errorType"));
                String error = text(root.path("error"));
                throw new IllegalStateException("Loki 查询失败: " + errorType + " " + error);
            }
            JsonNode data = root.path("data");
            // Only a missing or null data is rejected here. query_range expects an object and the
            // other calls expect an array, so shape checks are left to each caller.
            if (data.isMissingNode() || data.isNull()) {
                throw new IllegalStateException("Loki 响应 data 格式错误");
            }
            return data;
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Loki 响应不是合法JSON", e);
        }
    }

    private void ensureDataArray(JsonNode data) {
        if (!data.isArray()) {
            throw new IllegalStateException("Loki 响应 data 格式错误");
        }
    }

    private Map<String, String> parseStringMap(JsonNode node, String errorMessage) {
        Map<String, String> values = new LinkedHashMap<>();
        // Null or non-object input gives an empty map rather than an error. LinkedHashMap keeps
        // the JSON field order.
        if (node == null || !node.isObject()) {
            return values;
        }
        node.fields().forEachRemaining(entry -> values.put(entry.getKey(), requireText(entry.getValue(), errorMessage)));
        return values;
    }

    private String requireText(JsonNode node, String errorMessage) {
        // Numbers, booleans and nested nodes are rejected rather than converted by asText.
        if (node == null || !node.isTextual()) {
            throw new IllegalStateException(errorMessage);
        }
        return node.asText();
    }

    private String endpoint(String baseUrl, String path) {
        // A null base leaves only the path. That relative URI, like any malformed or scheme-less
        // base, makes URI.create or the request builder throw IllegalArgumentException, which
        // sendBody does not catch.
        String base = baseUrl == null ? "" : baseUrl.trim();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + path;
    }

    private String encode(String value) {
        // URLEncoder applies form encoding, so null becomes "" and spaces become "+".
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    private String encodePath(String value) {
        // "a b" encodes to "a+b" and then becomes "a%20b". A literal plus is already %2B, so it is
        // unaffected.
        return encode(value).replace("+", "%20");
    }

    private String abbreviate(String value) {
        String text = value == null ? "" : value;
        if (text.length() <= HTTP_BODY_SNIPPET_LIMIT) {
            return text;
        }
        // The body is cut to the first HTTP_BODY_SNIPPET_LIMIT characters with no truncation
        // marker.
        return text.substring(0, HTTP_BODY_SNIPPET_LIMIT);
    }

    private String text(JsonNode node) {
        // Missing and null nodes give "", and anything else gives its asText form.
        return node == null || node.isMissingNode() || node.isNull() ? "" : node.asText();
    }
}
