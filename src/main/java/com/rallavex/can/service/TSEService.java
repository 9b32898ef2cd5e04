/*
 * Fetches the log text of one task instance over HTTP. fetchTaskInstanceLog fills the configured
 * URL template with the id and appends fixed paging parameters. It then sends a GET through the
 * shared client and joins the returned data.records array into newline-separated text. Missing
 * input or configuration, and any HTTP or parse failure, surface as exceptions rather than an
 * empty result.
 */
package com.rallavex.can.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * TSE 任务实例日志获取服务
 *
 * 约束：
 * - 从全局配置读取 TSE 日志 URL 模板
 */
@Service
public class TSEService {

    /**
     * Every request sends these same paging values: size 100000, start line number 0, page 1.
     */
    private static final int DEFAULT_SIZE = 100000;
    private static final int DEFAULT_START_LINE_NUM = 0;
    private static final int DEFAULT_CURRENT = 1;

    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(5);
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(30);

    @Autowired
    private ConfigService configService;

    @Autowired
    private ObjectMapper objectMapper;

    /**
     * One client is built per service instance and reused. Its 5-second limit covers connecting
     * only, while each request also carries a 30-second overall timeout.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(CONNECT_TIMEOUT)
            .build();

    /**
     * 按 taskInstanceId 获取 TSE 日志文本
     *
     * @param taskInstanceId 任务实例 ID（替换模板中的 {taskInstanceId}）
     * @return 日志文本（由返回 data.records 拼接）
     */
    public String fetchTaskInstanceLog(Long taskInstanceId) {
        if (taskInstanceId == null) {
            throw new IllegalArgumentException("taskInstanceId 不能为空");
        }

        String template = configService.getTseTaskInstanceLogUrlTemplate();
        if (template == null || template.trim().isEmpty()) {
            throw new IllegalStateException("全局配置 tseTaskInstanceLogUrlTemplate 为空");
        }

        // replace substitutes every occurrence of the placeholder; a template without it is used
        // unchanged.
        String baseUrl = template.trim()
                .replace("{taskInstanceId}", String.valueOf(taskInstanceId));

        String url = appendQueryParams(baseUrl, DEFAULT_SIZE, DEFAULT_START_LINE_NUM, DEFAULT_CURRENT);
        String body = httpGet(url);

        return extractRecordsAsText(body);
    }

    private String httpGet(String url) {
        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .timeout(REQUEST_TIMEOUT)
                    .header("Accept", "application/json")
                    .GET()
                    .build();

            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            int status = response.statusCode();
            // Any status outside 200–299 throws with the response body in the message. The catch
            // below also wraps this exception, so its text appears after the outer prefix.
            if (status < 200 || status >= 300) {
                throw new RuntimeException("访问 TSE 失败，HTTP " + status + "，body=" + response.body());
            }
            return response.body();
        } catch (Exception e) {
            throw new RuntimeException("访问 TSE 失败: " + e.getMessage(), e);
        }
    }

    private String extractRecordsAsText(String json) {
        if (json == null || json.isBlank()) {
            return "";
        }

        try {
            JsonNode root = objectMapper.readTree(json);
            JsonNode records = root.path("data").path("records");
            // path never returns null: a missing data or records field yields a missing node,
            // which fails the isArray test and gives an empty string.
            if (records == null || !records.isArray() || records.isEmpty()) {
                return "";
            }

            List<String> lines = new ArrayList<>();
            // Null entries become empty lines so line positions are kept; for example ["a", null,
            // "b"] joins to a, an empty line, then b.
            for (JsonNode line : records) {
                if (line != null && !line.isNull()) {
                    lines.add(line.asText(""));
                } else {
                    lines.add("");
                }
            }

            return String.join("\n", lines);
        } catch (Exception e) {
            throw new RuntimeException("解析 TSE 返回结果失败: " + e.getMessage(), e);
        }
    }

    private String appendQueryParams(String baseUrl, int size, int startLineNum, int current) {
        // Uses & when the template already has a query string, otherwise starts one with ?. For
        // example, a base ending in /log/42 becomes /log/42?size=100000&startLineNum=0&current=1.
        String sep = baseUrl.contains("?") ? "&" : "?";
        return baseUrl + sep
                + "size=" + size
                + "&startLineNum=" + startLineNum
                + "&current=" + current;
    }
}
