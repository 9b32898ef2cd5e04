/*
 * Calls the Prometheus HTTP API for a datasource and turns the JSON answers into DTOs. Each call
 * builds a URL from the datasource's base URL and a URL-encoded query, sends a GET with the
 * datasource's timeout and optional Bearer or Basic auth, and fails with IllegalStateException on
 * a non-2xx status or a non-success status field. Instant and range queries go through a short
 * in-memory cache of raw response bodies, keyed by datasource settings plus URL, and every hit is
 * parsed again. Series lookups always go to the server.
 */
package com.rallavex.can.service;

import com.rallavex.can.dto.MiddlewareMonitorDTO;
import com.rallavex.can.dto.PrometheusDatasourceDTO;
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
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PrometheusClient {
    private final ObjectMapper objectMapper;
    private final HttpClient httpClient;
    /**
     * Shared by all threads using this bean; each value holds a raw body and its absolute expiry
     * in epoch milliseconds.
     */
    private final ConcurrentMap<String, CachedBody> responseCache = new ConcurrentHashMap<>();
    /**
     * Ten seconds, i.e. 10000 ms, added to the send time to give the expiry.
     */
    private final long cacheTtlMillis = Duration.ofSeconds(10).toMillis();
    /**
     * Size limit checked only in putCache before adding an entry.
     */
    private final int maxCacheEntries = 512;

    @Autowired
    public PrometheusClient(ObjectMapper objectMapper) {
        // Redirect.NORMAL follows redirects, except from HTTPS to HTTP.
        this(objectMapper, HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build());
    }

    /**
     * Takes a ready HttpClient, so redirect and connection settings are the caller's choice.
     */
    public PrometheusClient(ObjectMapper objectMapper, HttpClient httpClient) {
        this.objectMapper = objectMapper;
        this.httpClient = httpClient;
    }

    public MiddlewareMonitorDTO.PrometheusResult query(PrometheusDatasourceDTO datasource, String query) {
        if (query == null || query.trim().isEmpty()) throw new IllegalArgumentException("query不能为空");
        // The query is trimmed and then encoded, so "up " is sent as query=up.
        String url = endpoint(datasource, "/api/v1/query") + "?query=" + encode(query.trim());
        return sendCached(datasource, url);
    }

    public MiddlewareMonitorDTO.PrometheusResult queryRange(PrometheusDatasourceDTO datasource, String query, long startEpochSec, long endEpochSec, String step) {
        if (query == null || query.trim().isEmpty()) throw new IllegalArgumentException("query不能为空");
        // A null or blank step becomes "60", giving &step=60. Start and end are passed as given,
        // in epoch seconds.
        String rangeStep = step == null || step.trim().isEmpty() ? "60" : step.trim();
        String url = endpoint(datasource, "/api/v1/query_range") + "?query=" + encode(query.trim())
                + "&start=" + startEpochSec + "&end=" + endEpochSec + "&step=" + encode(rangeStep);
        return sendCached(datasource, url);
    }

    public List<Map<String, String>> series(PrometheusDatasourceDTO datasource, String match) {
        if (match == null || match.trim().isEmpty()) throw new IllegalArgumentException("match不能为空");
        // Only the value is encoded; the parameter name match[] is written as is.
        String url = endpoint(datasource, "/api/v1/series") + "?match[]=" + encode(match.trim());
        return sendSeries(datasource, url);
    }

    /**
     * A hit must expire strictly after now. On a miss, the body is parsed before it is stored, so
     * a body whose status is not success throws and is never cached.
     */
    private MiddlewareMonitorDTO.PrometheusResult sendCached(PrometheusDatasourceDTO datasource, String url) {
        String key = cacheKey(datasource, url);
        long now = System.currentTimeMillis();
        CachedBody cached = responseCache.get(key);
        if (cached != null && cached.expiresAtMillis() > now) {
            return parseResponse(cached.body());
        }
        String body = sendBody(datasource, url);
        MiddlewareMonitorDTO.PrometheusResult result = parseResponse(body);
        putCache(key, body, now + cacheTtlMillis);
        return result;
    }

    /**
     * The timeout covers the whole request. A non-2xx status throws with the response body in the
     * message. IOException is wrapped, and an interrupt restores the thread's interrupt flag
     * before wrapping, so callers can still see it.
     */
    private String sendBody(PrometheusDatasourceDTO datasource, String url) {
        try {
            HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url))
                    .GET()
                    .timeout(Duration.ofSeconds(timeout(datasource)));
            applyAuth(builder, datasource);
            HttpResponse<String> response = httpClient.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                throw new IllegalStateException("Prometheus HTTP " + response.statusCode() + ": " + response.body());
            }
            return response.body();
        } catch (IOException e) {
            throw new IllegalStateException("请求Prometheus失败: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("请求Prometheus被中断", e);
        }
    }

    private List<Map<String, String>> sendSeries(PrometheusDatasourceDTO datasource, String url) {
        return parseSeriesResponse(sendBody(datasource, url));
    }

    /**
     * Status must be exactly "success"; a missing field reads as "" and fails, with empty
     * errorType and error in the message. Samples are read only when data.result is an array,
     * otherwise the series list is left as it is.
     */
    private MiddlewareMonitorDTO.PrometheusResult parseResponse(String body) {
        try {
            JsonNode root = objectMapper.readTree(body);
            String status = text(root.path("status"));
            if (!"success".equals(status)) {
                String errorType = text(root.path("errorType"));
                String error = text(root.path("error"));
                throw new IllegalStateException("Prometheus查询失败: " + errorType + " " + error);
            }
            JsonNode data = root.path("data");
            MiddlewareMonitorDTO.PrometheusResult result = new MiddlewareMonitorDTO.PrometheusResult();
            result.setStatus(status);
            result.setResultType(text(data.path("resultType")));
            JsonNode series = data.path("result");
            if (series.isArray()) {
                for (JsonNode item : series) {
                    result.getSeries().add(parseSample(item));
                }
            }
            return result;
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Prometheus响应不是合法JSON", e);
        }
    }

    /**
     * The series endpoint returns its label sets directly as the data array, not under
     * data.result.
     */
    private List<Map<String, String>> parseSeriesResponse(String body) {
        try {
            JsonNode root = objectMapper.readTree(body);
            String status = text(root.path("status"));
            if (!"success".equals(status)) {
                String errorType = text(root.path("errorType"));
                String error = text(root.path("error"));
                throw new IllegalStateException("Prometheus查询失败: " + errorType + " " + error);
            }
            List<Map<String, String>> result = new ArrayList<>();
            JsonNode data = root.path("data");
            if (data.isArray()) {
                for (JsonNode item : data) {
                    result.add(parseMetric(item));
                }
            }
            return result;
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Prometheus响应不是合法JSON", e);
        }
    }

    /**
     * Fills the single value pair of an instant vector and the value list of a range matrix. Pairs
     * with fewer than two elements are skipped. The value stays text, so [12.5, "3"] gives
     * timestamp 12.5 and value "3".
     */
    private MiddlewareMonitorDTO.PrometheusSample parseSample(JsonNode item) {
        MiddlewareMonitorDTO.PrometheusSample sample = new MiddlewareMonitorDTO.PrometheusSample();
        sample.setMetric(parseMetric(item.path("metric")));
        JsonNode valueNode = item.path("value");
        if (valueNode.isArray() && valueNode.size() >= 2) {
            sample.setTimestamp(valueNode.get(0).asDouble());
            sample.setValue(valueNode.get(1).asText());
        }
        JsonNode valuesNode = item.path("values");
        if (valuesNode.isArray()) {
            for (JsonNode pointNode : valuesNode) {
                if (pointNode.isArray() && pointNode.size() >= 2) {
                    MiddlewareMonitorDTO.PrometheusPoint point = new MiddlewareMonitorDTO.PrometheusPoint();
                    point.setTimestamp(pointNode.get(0).asDouble());
                    point.setValue(pointNode.get(1).asText());
                    sample.getValues().add(point);
                }
            }
        }
        return sample;
    }

    /**
     * A LinkedHashMap keeps labels in the order Jackson gives them. A non-object node gives an
     * empty map, and label values are read with asText.
     */
    private Map<String, String> parseMetric(JsonNode metricNode) {
        Map<String, String> metric = new LinkedHashMap<>();
        if (metricNode == null || !metricNode.isObject()) {
            return metric;
        }
        Iterator<Map.Entry<String, JsonNode>> fields = metricNode.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            metric.put(field.getKey(), field.getValue().asText());
        }
        return metric;
    }

    /**
     * Auth type defaults to NONE and is matched ignoring case; any type other than BEARER or BASIC
     * sends no header. A Bearer header is added only for a non-blank token, which is trimmed. For
     * Basic, absent username or password keys become "", so username "a" and password "b" give
     * "Basic YTpi".
     */
    private void applyAuth(HttpRequest.Builder builder, PrometheusDatasourceDTO datasource) {
        String authType = datasource == null || datasource.getAuthType() == null ? "NONE" : datasource.getAuthType();
        Map<String, Object> auth = datasource == null || datasource.getAuth() == null ? Map.of() : datasource.getAuth();
        if ("BEARER".equalsIgnoreCase(authType)) {
            Object token = auth.get("token");
            if (token != null && !String.valueOf(token).trim().isEmpty()) {
                builder.header("Authorization", "Bearer " + String.valueOf(token).trim());
            }
        } else if ("BASIC".equalsIgnoreCase(authType)) {
            String username = String.valueOf(auth.getOrDefault("username", ""));
            String password = String.valueOf(auth.getOrDefault("password", ""));
            String token = Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
            builder.header("Authorization", "Basic " + token);
        }
    }

    /**
     * All trailing slashes are stripped before the path is appended, so "base//" plus
     * "/api/v1/query" gives "base/api/v1/query".
     */
    private String endpoint(PrometheusDatasourceDTO datasource, String path) {
        if (datasource == null || datasource.getBaseUrl() == null || datasource.getBaseUrl().trim().isEmpty()) {
            throw new IllegalArgumentException("Prometheus baseUrl不能为空");
        }
        String baseUrl = datasource.getBaseUrl().trim();
        while (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        return baseUrl + path;
    }

    private int timeout(PrometheusDatasourceDTO datasource) {
        // A null datasource, null timeout or a value below 1 falls back to 10 seconds; 0 gives 10,
        // 30 gives 30.
        if (datasource == null || datasource.getTimeoutSec() == null || datasource.getTimeoutSec() < 1) {
            return 10;
        }
        return datasource.getTimeoutSec();
    }

    private String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Missing and JSON-null nodes read as "", so status checks and error messages never see null.
     */
    private String text(JsonNode node) {
        return node == null || node.isMissingNode() || node.isNull() ? "" : node.asText();
    }

    /**
     * When the cache is full, expired entries are dropped first. If 512 live entries remain, the
     * whole cache is cleared, so the new entry is then the only one.
     */
    private void putCache(String key, String body, long expiresAtMillis) {
        if (responseCache.size() >= maxCacheEntries) {
            long now = System.currentTimeMillis();
            responseCache.entrySet().removeIf(entry -> entry.getValue().expiresAtMillis() <= now);
            if (responseCache.size() >= maxCacheEntries) {
                responseCache.clear();
            }
        }
        responseCache.put(key, new CachedBody(body, expiresAtMillis));
    }

    /**
     * The key includes id, base URL, auth type and the hash codes of both auth fields, so a
     * datasource with changed credentials or address does not reuse bodies fetched under the old
     * settings. A null datasource gives an empty prefix.
     */
    private String cacheKey(PrometheusDatasourceDTO datasource, String url) {
        String datasourceKey = datasource == null ? "" : String.join("|",
                String.valueOf(datasource.getId()),
                String.valueOf(datasource.getBaseUrl()),
                String.valueOf(datasource.getAuthType()),
                String.valueOf(Objects.hashCode(datasource.getAuthConfig())),
                String.valueOf(Objects.hashCode(datasource.getAuth())));
        return datasourceKey + "|" + url;
    }

    private record CachedBody(String body, long expiresAtMillis) {
    }
}
