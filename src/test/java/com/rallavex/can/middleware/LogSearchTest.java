/*
 * Starts one HttpServer per class answering on /loki/api/v1/, and saves its URL through the
 * settings API before each test, because one test blanks it. Each test calls the /api/logs
 * endpoints, then reads seen to see which parameters reached the server. The server returns the
 * same data for every query, so differences in count come from the service's own handling of the
 * lines.
 */
package com.rallavex.can.middleware;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Log search through LogController; a JDK HttpServer plays Loki: it records each request's
 * parameters and, like Loki, refuses a LogQL string holding an escape Go cannot unquote.
 */
class LogSearchTest extends MiddlewareApiTestBase {
    /**
     * Matches a backslash and the character after it; each match is one escape pair.
     */
    private static final Pattern ESCAPE = Pattern.compile("\\\\(.)");
    /**
     * Start and end in epoch milliseconds, ten minutes apart.
     */
    private static final String RANGE = "start=1700000000000&end=1700000600000";

    HttpServer loki;
    /**
     * A concurrent map, since the handler runs on server threads while tests read it. Each key is
     * the path after /loki/api/v1/ and holds only the latest request's parameters.
     */
    final Map<String, Map<String, String>> seen = new ConcurrentHashMap<>();

    @BeforeAll
    void startLoki() throws Exception {
        loki = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        loki.createContext("/loki/api/v1/", ex -> {
            Map<String, String> q = new HashMap<>();
            // Pairs are split on the raw query before decoding, so an encoded & or = inside a
            // value stays in that value. Every request must carry a query string whose pairs all
            // have an =.
            for (String pair : ex.getRequestURI().getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            String path = ex.getRequestURI().getPath().substring("/loki/api/v1/".length());
            seen.put(path, q);
            int code = 200;
            // The replies are shaped to test the service. Labels include __name__, values come
            // unsorted with a repeat, and series includes one stream without job. Any other path
            // answers four stream lines, newest first, of levels ERROR, WARN, none and [I].
            Object data = switch (path) {
                case "labels" -> List.of("__name__", "app", "job");
                case "label/app/values" -> List.of("b", "a", "a");
                case "series" -> List.of(Map.of("app", "can", "job", "j2"), Map.of("app", "can", "job", "j1"), Map.of("app", "can"));
                default -> Map.of("resultType", "streams", "result", List.of(Map.of("stream", Map.of("app", "can"), "values", List.of(
                        List.of("1700000300000000000", "2023-11-14 ERROR boom"),
                        List.of("1700000200000000000", "WARN careful"),
                        List.of("1700000100000000000", "plain line"),
                        List.of("1700000000000000000", "[I] started")))));
            };
            // A query that fails goUnquotable gets a plain-text error; since that body does not
            // start with {, the reply status becomes 400.
            byte[] bytes = !goUnquotable(q.getOrDefault("query", ""))
                    ? "parse error: invalid char escape".getBytes(StandardCharsets.UTF_8)
                    : om.writeValueAsBytes(Map.of("status", "success", "data", data));
            if (bytes[0] != '{') code = 400;
            ex.sendResponseHeaders(code, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        loki.start();
    }

    @AfterAll
    void stopLoki() {
        loki.stop(0);
    }

    @BeforeEach
    void pointAtLoki() throws Exception {
        saveLokiUrl("http://127.0.0.1:" + loki.getAddress().getPort());
    }

    @Test
    void labelsValuesAndQueryThroughLoki() throws Exception {
        assertThat(ok(get("/api/logs/status"), null).path("configured").asBoolean()).isTrue();
        // __name__ is dropped from the labels list.
        assertThat(ok(get("/api/logs/labels?" + RANGE), null).toString()).isEqualTo("[\"app\",\"job\"]");
        // Label values come back sorted and deduplicated: b, a, a gives a, b.
        assertThat(ok(get("/api/logs/label-values?label=app&" + RANGE), null).toString()).isEqualTo("[\"a\",\"b\"]");
        // With a selector, job values are read from the series endpoint. The stream without job is
        // left out and j2, j1 comes back as j1, j2.
        JsonNode jobs = ok(get("/api/logs/label-values?label=job&" + RANGE).param("selector", "{\"app\":\"can\"}"), null);
        assertThat(jobs.toString()).isEqualTo("[\"j1\",\"j2\"]");
        assertThat(seen.get("series").get("match[]")).isEqualTo("{app=\"can\"}");

        JsonNode result = ok(post("/api/logs/query"), Map.of("start", "1700000000000", "end", "1700000600000",
                "labels", Map.of("app", "can"), "filters", List.of("boom|careful"), "levels", List.of("ERROR"),
                "limit", 3, "direction", "forward"));
        Map<String, String> sent = seen.get("query_range");
        // The LogQL is the label selector, then each filter as |~, then the ERROR level as a
        // case-insensitive word-or-[E] pattern.
        assertThat(sent.get("query")).isEqualTo(result.path("logql").asText())
                .isEqualTo("{app=\"can\"} |~ \"boom|careful\" |~ \"(?i)(\\\\bERROR\\\\b|\\\\[E\\\\])\"");
        // Millisecond times are sent to Loki as nanoseconds, six zeros appended.
        assertThat(sent).containsEntry("limit", "3").containsEntry("direction", "forward")
                .containsEntry("start", "1700000000000000000").containsEntry("end", "1700000600000000000");
        // Only the ERROR line is kept, so the service also filters lines by level. limitReached is
        // true because Loki sent four lines against a limit of 3, even though one item remains.
        assertThat(result.path("count").asInt()).isEqualTo(1);
        assertThat(result.path("limitReached").asBoolean()).isTrue();
        assertThat(result.path("items").path(0).path("level").asText()).isEqualTo("ERROR");
        assertThat(result.path("items").path(0).path("stream").path("app").asText()).isEqualTo("can");
    }

    @Test
    void blankLokiUrlAnswersNotConfigured() throws Exception {
        saveLokiUrl("");
        assertThat(ok(get("/api/logs/status"), null).path("configured").asBoolean()).isFalse();
        // fail reads the message of a refused reply; with no Loki URL both the labels and query
        // calls are refused before any request is sent.
        assertThat(fail(get("/api/logs/labels?" + RANGE), null)).isEqualTo("请先在 设置 -> 基础监控 配置 Loki 地址");
        assertThat(fail(post("/api/logs/query"), Map.of("start", "1", "end", "2", "labels", Map.of("app", "can"))))
                .contains("Loki 地址");
    }

    /** Selector keys sorted, values and filters escaped for a Go string, level regexes escaped too. */
    @ParameterizedTest
    @CsvSource(delimiter = ';', quoteCharacter = '\'', value = {
            "{\"b\":\"2\",\"a\":\"x\\\"y\"} ; [] ; [] ; {a=\"x\\\"y\",b=\"2\"} ; 4",
            "{\"app\":\"can\"} ; [\"a\\\\d+\\\"q\"] ; [] ; {app=\"can\"} |~ \"a\\\\d+\\\"q\" ; 4",
            "{\"app\":\"can\"} ; [] ; [\"info\",\"WARN\"] ; {app=\"can\"} |~ \"(?i)(\\\\bWARN\\\\b|\\\\bWARNING\\\\b|\\\\[W\\\\]|\\\\bINFO\\\\b|\\\\[I\\\\])\" ; 2",
            "{\"app\":\"can\"} ; [] ; [\"UNKNOWN\"] ; {app=\"can\"} !~ \"(?i)(\\\\bERROR\\\\b|\\\\[E\\\\]|\\\\bWARN\\\\b|\\\\bWARNING\\\\b|\\\\[W\\\\]|\\\\bINFO\\\\b|\\\\[I\\\\]|\\\\bDEBUG\\\\b|\\\\[D\\\\])\" ; 1",
            "{\"app\":\"can\"} ; [] ; [\"UNKNOWN\",\"ERROR\",\"ALL\"] ; {app=\"can\"} ; 2"})
    void logqlIsBuiltAndEscaped(String labels, String filters, String levels, String logql, int count) throws Exception {
        // The body is raw JSON so each row can place labels, filters and levels exactly as given.
        JsonNode result = ok(post("/api/logs/query"), "{\"start\":\"1700000000000\",\"end\":\"1700000600000\",\"labels\":"
                + labels + ",\"filters\":" + filters + ",\"levels\":" + levels + "}");
        assertThat(result.path("logql").asText()).isEqualTo(logql);
        assertThat(seen.get("query_range").get("query")).isEqualTo(logql);
        assertThat(result.path("count").asInt()).isEqualTo(count);
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', quoteCharacter = '\'', value = {
            "\"levels\":[\"FATAL\"]                           | 日志级别不合法",
            "\"filters\":[\"a\",\"b\",\"c\",\"d\",\"e\",\"f\"]  | 最多支持 5",
            "\"filters\":[\"(\"]                              | 过滤正则不合法",
            "\"direction\":\"UP\"                             | 排序方向",
            "\"limit\":5,\"labels\":{\"1a\":\"x\"}            | 标签名不合法",
            "\"labels\":{}                                    | 请至少选择一个标签条件"})
    void badQueriesAreRefused(String extra, String message) throws Exception {
        // The base body is valid, so each refusal comes from the extra fields alone.
        String body = "{\"start\":\"1700000000000\",\"end\":\"1700000600000\",\"labels\":{\"app\":\"can\"}," + extra + "}";
        assertThat(fail(post("/api/logs/query"), body)).contains(message);
    }

    /** epoch ms (< 16 digits), epoch ns (>= 16), ISO with offset, ISO local in the server zone. */
    @ParameterizedTest
    @CsvSource({
            "1700000000000, 1700000000000000000",
            "1700000000000000001, 1700000000000000001",
            "2023-11-14T23:13:20.5+01:00, 1700000000500000000",
            "LOCAL, LOCAL"})
    void timesAreParsed(String start, String expectedNanos) throws Exception {
        // The local-time expectation is computed here from the JVM default zone, which the service
        // in the same JVM also sees.
        if ("LOCAL".equals(start)) {
            start = "2023-11-14T22:13:22";
            expectedNanos = LocalDateTime.parse(start).atZone(ZoneId.systemDefault()).toEpochSecond() + "000000000";
        }
        ok(get("/api/logs/labels").param("start", start).param("end", "1800000000000"), null);
        assertThat(seen.get("labels").get("start")).isEqualTo(expectedNanos);
        assertThat(seen.get("labels").get("end")).isEqualTo("1800000000000000000");
    }

    @ParameterizedTest
    @CsvSource({"1700000000000, 1700000000000, 开始时间必须早于结束时间", ", 1700000000000, 开始时间不能为空",
            "1700000000000, , 结束时间不能为空", "yesterday, 1700000000000, yesterday"})
    void badTimesAreRefused(String start, String end, String message) throws Exception {
        MockHttpServletRequestBuilder request = get("/api/logs/labels");
        if (start != null) request.param("start", start);
        if (end != null) request.param("end", end);
        assertThat(fail(request, null)).contains(message);
    }

    /**
     * Accepts only escape pairs whose second character is one of a, b, f, n, r, t, v, backslash or
     * double quote. For example, a doubled backslash before d passes, but a lone backslash before
     * d fails.
     */
    private static boolean goUnquotable(String logql) {
        Matcher m = ESCAPE.matcher(logql);
        while (m.find()) if ("abfnrtv\\\"".indexOf(m.group(1).charAt(0)) < 0) return false;
        return true;
    }

    private void saveLokiUrl(String url) throws Exception {
        ok(put("/api/settings/loki"), Map.of("baseUrl", url));
    }
}
