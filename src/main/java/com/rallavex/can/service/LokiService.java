/*
 * Runs Loki label lookups and log queries from raw time strings, label maps and filter lists. Each
 * public entry first resolves the configured base URL with requireBaseUrl and turns start/end into
 * epoch-nanosecond strings with parseRange. It then hands the HTTP work to LokiClient with a fixed
 * 10-second timeout. Label-name and label-value lookups are memoized in a shared map that keeps
 * each entry for 30 seconds. query validates and normalizes the request and assembles a LogQL
 * string from a selector, line filters and an optional level stage. It then tags each returned
 * line with a detected level and a formatted timestamp and filters again by level locally.
 */
package com.rallavex.can.service;

import com.rallavex.can.dto.LokiConfigDTO;
import com.rallavex.can.dto.LokiLogLineDTO;
import com.rallavex.can.dto.LokiLogQueryRequestDTO;
import com.rallavex.can.dto.LokiLogQueryResponseDTO;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.springframework.stereotype.Service;

@Service
public class LokiService {

    /**
     * Cap on how many names or values labels and labelValues return; it is applied after sorting
     * in sortedLimited.
     */
    private static final int MAX_LABELS = 500;
    /**
     * Used when the request limit is null or below 1.
     */
    private static final int DEFAULT_LIMIT = 1000;
    /**
     * Counted after blank entries are dropped, so blanks never use up a slot.
     */
    private static final int MAX_FILTERS = 5;
    private static final int MAX_FILTER_LENGTH = 200;
    private static final int LOKI_TIMEOUT_SECONDS = 10;
    /**
     * 30 seconds, i.e. 30000 ms added to the load time to get each entry's expiry.
     */
    private static final long CACHE_TTL_MILLIS = Duration.ofSeconds(30).toMillis();
    /**
     * Once the cache holds this many keys, cached() first drops expired entries and clears
     * everything if that is not enough.
     */
    private static final int MAX_CACHE_ENTRIES = 128;
    /**
     * Label names must match this, because buildSelector writes keys unescaped and unquoted into
     * the selector.
     */
    private static final Pattern LABEL_NAME = Pattern.compile("[a-zA-Z_][a-zA-Z0-9_]*");
    /**
     * detectLevel checks these four patterns in the order ERROR, WARN, INFO, DEBUG, and the first
     * match wins; levelRegexForLoki repeats the same alternatives as string literals, so the two
     * must change together.
     */
    private static final Pattern ERROR_LEVEL = Pattern.compile("(?i)(\\bERROR\\b|\\[E\\])");
    private static final Pattern WARN_LEVEL = Pattern.compile("(?i)(\\bWARN\\b|\\bWARNING\\b|\\[W\\])");
    private static final Pattern INFO_LEVEL = Pattern.compile("(?i)(\\bINFO\\b|\\[I\\])");
    private static final Pattern DEBUG_LEVEL = Pattern.compile("(?i)(\\bDEBUG\\b|\\[D\\])");
    /**
     * Applied by renderLine in the system default zone.
     */
    private static final DateTimeFormatter DISPLAY_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    private static final TypeReference<Map<String, String>> STRING_MAP_TYPE = new TypeReference<>() {
    };

    private final ConfigService configService;
    private final LokiClient lokiClient;
    private final ObjectMapper objectMapper;
    /**
     * Shared by all callers; two callers that miss the same key at once may both load it, and the
     * later put wins.
     */
    private final Map<String, CacheEntry<List<String>>> cache = new ConcurrentHashMap<>();

    public LokiService(ConfigService configService, LokiClient lokiClient, ObjectMapper objectMapper) {
        this.configService = configService;
        this.lokiClient = lokiClient;
        this.objectMapper = objectMapper;
    }

    /**
     * Reports configuration only and does not contact Loki.
     */
    public LokiConfigDTO status() {
        LokiConfigDTO dto = new LokiConfigDTO();
        dto.setBaseUrl(configService.getLokiBaseUrl());
        dto.setConfigured(configService.isLokiConfigured());
        return dto;
    }

    /**
     * The key includes baseUrl, so results cached for one configured server are not served after
     * the URL changes. The list is cut to 500 in client order, not sorted.
     */
    public List<String> labels(String start, String end) {
        String baseUrl = requireBaseUrl();
        TimeRange range = parseRange(start, end);
        String key = "labels|" + baseUrl + "|" + range.startNanos() + "|" + range.endNanos();
        return cached(key, () -> limit(lokiClient.labels(
                baseUrl,
                range.startNanos(),
                range.endNanos(),
                LOKI_TIMEOUT_SECONDS
        )));
    }

    /**
     * With no selector this asks Loki for the label's values directly. With a selector it fetches
     * the matching series and collects the label's value from each one. The cache key uses the
     * selector map's toString, which follows JSON key order, so {"a":"1","b":"2"} and
     * {"b":"2","a":"1"} are cached separately even though both build the same LogQL.
     */
    public List<String> labelValues(String label, String selectorJson, String start, String end) {
        validateLabelName(label);
        String baseUrl = requireBaseUrl();
        TimeRange range = parseRange(start, end);
        Map<String, String> selector = parseSelector(selectorJson);
        String key = "values|" + baseUrl + "|" + label + "|" + selector + "|" + range.startNanos() + "|" + range.endNanos();
        return cached(key, () -> {
            if (selector.isEmpty()) {
                return sortedLimited(lokiClient.labelValues(
                        baseUrl,
                        label,
                        range.startNanos(),
                        range.endNanos(),
                        LOKI_TIMEOUT_SECONDS
                ));
            }
            String selectorExpr = buildSelector(selector);
            List<Map<String, String>> series = lokiClient.series(
                    baseUrl,
                    selectorExpr,
                    range.startNanos(),
                    range.endNanos(),
                    LOKI_TIMEOUT_SECONDS
            );
            // The set drops values repeated across series, and missing or blank values are
            // skipped.
            Set<String> values = new LinkedHashSet<>();
            for (Map<String, String> row : series) {
                String value = row.get(label);
                if (value != null && !value.isBlank()) {
                    values.add(value);
                }
            }
            return sortedLimited(new ArrayList<>(values));
        });
    }

    /**
     * Every check runs before any call to Loki, so a bad request never reaches the server.
     */
    public LokiLogQueryResponseDTO query(LokiLogQueryRequestDTO request) {
        if (request == null) {
            throw new IllegalArgumentException("请求不能为空");
        }
        String baseUrl = requireBaseUrl();
        TimeRange range = parseRange(request.getStart(), request.getEnd());
        // A query with no label matcher is rejected here instead of being sent as an empty
        // selector.
        Map<String, String> labels = request.getLabels() == null ? Map.of() : request.getLabels();
        if (labels.isEmpty()) {
            throw new IllegalArgumentException("请至少选择一个标签条件");
        }
        labels.keySet().forEach(this::validateLabelName);
        List<String> filters = validateFilters(request.getFilters());
        int limit = normalizeLimit(request.getLimit());
        String direction = normalizeDirection(request.getDirection());
        List<String> levels = normalizeLevels(request.getLevels());

        // Example: labels {app=api}, filters ["timeout"] and levels [ERROR] give {app="api"} |~
        // "timeout" |~ "(?i)(\\bERROR\\b|\\[E\\])", with backslashes doubled by escapeLogqlString.
        String logql = buildLogql(labels, filters, levelRegexForLoki(levels));
        List<LokiLogLineDTO> lines = lokiClient.queryRange(
                baseUrl,
                logql,
                range.startNanos(),
                range.endNanos(),
                limit,
                direction,
                LOKI_TIMEOUT_SECONDS
        );
        // renderLine sets the level on each DTO before the filter reads getLevel. Filtering
        // locally is what handles mixed selections containing UNKNOWN, where no level stage was
        // sent to Loki.
        List<LokiLogLineDTO> rendered = lines.stream()
                .peek(this::renderLine)
                .filter(line -> levels.isEmpty() || levels.contains(line.getLevel()))
                .limit(limit)
                .toList();

        LokiLogQueryResponseDTO response = new LokiLogQueryResponseDTO();
        response.setLogql(logql);
        response.setItems(new ArrayList<>(rendered));
        response.setCount(rendered.size());
        // This compares the raw Loki line count before local level filtering, so it can be true
        // while fewer items are returned.
        response.setLimitReached(lines.size() >= limit);
        return response;
    }

    /**
     * Null counts as empty and yields UNKNOWN. Word boundaries mean "ERRORS" does not match ERROR.
     * A line holding both WARN and ERROR is classed ERROR.
     */
    public String detectLevel(String message) {
        String text = message == null ? "" : message;
        if (ERROR_LEVEL.matcher(text).find()) {
            return "ERROR";
        }
        if (WARN_LEVEL.matcher(text).find()) {
            return "WARN";
        }
        if (INFO_LEVEL.matcher(text).find()) {
            return "INFO";
        }
        if (DEBUG_LEVEL.matcher(text).find()) {
            return "DEBUG";
        }
        return "UNKNOWN";
    }

    private String requireBaseUrl() {
        String baseUrl = configService.getLokiBaseUrl();
        if (baseUrl == null || baseUrl.isBlank()) {
            throw new IllegalArgumentException("请先在 设置 -> 基础监控 配置 Loki 地址");
        }
        return baseUrl;
    }

    /**
     * Both bounds are required, and equal instants are rejected because start must be strictly
     * earlier.
     */
    private TimeRange parseRange(String start, String end) {
        Instant startInstant = parseInstant(start, "开始时间不能为空");
        Instant endInstant = parseInstant(end, "结束时间不能为空");
        if (!startInstant.isBefore(endInstant)) {
            throw new IllegalArgumentException("开始时间必须早于结束时间");
        }
        return new TimeRange(toNanos(startInstant), toNanos(endInstant));
    }

    private Instant parseInstant(String value, String emptyMessage) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(emptyMessage);
        }
        String trimmed = value.trim();
        // Digit-only input is an epoch number: 1700000000000 (13 digits) is read as milliseconds,
        // and 1700000000000000000 (19 digits) as nanoseconds. Longer input fails in Long.parseLong
        // with NumberFormatException, which is an IllegalArgumentException.
        if (trimmed.matches("\\d+")) {
            long numeric = Long.parseLong(trimmed);
            if (trimmed.length() >= 16) { // 16位及以上按纳秒输入
                return Instant.ofEpochSecond(0, numeric);
            }
            return Instant.ofEpochMilli(numeric);
        }
        // An ISO date-time with an offset is tried first. Without an offset it is read as local
        // time in the server's default zone; if both parses fail, the second
        // DateTimeParseException propagates.
        try {
            return OffsetDateTime.parse(trimmed).toInstant();
        } catch (Exception ignored) {
            return LocalDateTime.parse(trimmed).atZone(ZoneId.systemDefault()).toInstant();
        }
    }

    /**
     * Example: epochSecond 2 and nano 5 give "2000000005".
     */
    private String toNanos(Instant instant) {
        return String.valueOf(instant.getEpochSecond() * 1_000_000_000L + instant.getNano());
    }

    /**
     * Null values become empty strings. Any parse error, and also an invalid key rejected by
     * validateLabelName inside the try, is rethrown as the same generic "must be a JSON object"
     * message.
     */
    private Map<String, String> parseSelector(String selectorJson) {
        if (selectorJson == null || selectorJson.isBlank()) {
            return Map.of();
        }
        try {
            Map<String, String> parsed = objectMapper.readValue(selectorJson, STRING_MAP_TYPE);
            Map<String, String> sanitized = new LinkedHashMap<>();
            if (parsed != null) {
                parsed.forEach((key, value) -> {
                    validateLabelName(key);
                    sanitized.put(key, value == null ? "" : value);
                });
            }
            return sanitized;
        } catch (Exception e) {
            throw new IllegalArgumentException("selector必须是JSON对象");
        }
    }

    private void validateLabelName(String label) {
        if (label == null || !LABEL_NAME.matcher(label).matches()) {
            throw new IllegalArgumentException("标签名不合法: " + label);
        }
    }

    /**
     * Entries are trimmed and blanks dropped before counting, so six entries with one blank pass.
     * Pattern.compile only rejects malformed patterns early; the compiled result is not kept.
     */
    private List<String> validateFilters(List<String> input) {
        List<String> filters = input == null ? List.of() : input.stream()
                .filter(value -> value != null && !value.isBlank())
                .map(String::trim)
                .toList();
        if (filters.size() > MAX_FILTERS) {
            throw new IllegalArgumentException("最多支持 " + MAX_FILTERS + " 个过滤条件");
        }
        for (String filter : filters) {
            if (filter.length() > MAX_FILTER_LENGTH) {
                throw new IllegalArgumentException("单个过滤条件不能超过 " + MAX_FILTER_LENGTH + " 个字符");
            }
            try {
                Pattern.compile(filter);
            } catch (PatternSyntaxException e) {
                throw new IllegalArgumentException("过滤正则不合法，请检查括号或转义字符");
            }
        }
        return filters;
    }

    /**
     * There is no upper cap; a large value is passed to Loki as-is.
     */
    private int normalizeLimit(Integer input) {
        if (input == null || input < 1) {
            return DEFAULT_LIMIT;
        }
        return input;
    }

    /**
     * The direction is case-insensitive and defaults to BACKWARD; the lowercase form is what
     * queryRange receives.
     */
    private String normalizeDirection(String input) {
        String direction = input == null || input.isBlank() ? "BACKWARD" : input.trim().toUpperCase(Locale.ROOT);
        return switch (direction) {
            case "BACKWARD" -> "backward";
            case "FORWARD" -> "forward";
            default -> throw new IllegalArgumentException("排序方向仅支持 FORWARD 或 BACKWARD");
        };
    }

    /**
     * Blanks and "ALL" are skipped, so [ALL] yields an empty list, which means no level filtering.
     * Duplicates are removed keeping first-seen order.
     */
    private List<String> normalizeLevels(List<String> input) {
        if (input == null) {
            return List.of();
        }
        List<String> levels = new ArrayList<>();
        for (String raw : input) {
            if (raw == null || raw.isBlank() || "ALL".equalsIgnoreCase(raw)) {
                continue;
            }
            String level = raw.trim().toUpperCase(Locale.ROOT);
            if (!Set.of("INFO", "DEBUG", "WARN", "ERROR", "UNKNOWN").contains(level)) {
                throw new IllegalArgumentException("日志级别不合法: " + raw);
            }
            levels.add(level);
        }
        return levels.stream().distinct().toList();
    }

    /**
     * Each filter becomes its own |~ stage, so all filters must match a line.
     */
    private String buildLogql(Map<String, String> labels, List<String> filters, String levelRegex) {
        StringBuilder builder = new StringBuilder(buildSelector(labels));
        for (String filter : filters) {
            builder.append(" |~ \"").append(escapeLogqlString(filter)).append("\"");
        }
        if (levelRegex != null && !levelRegex.isBlank()) {
            builder.append(' ').append(levelRegex);
        }
        return builder.toString();
    }

    /**
     * Keys are sorted, so {job=x, app=y} always gives {app="y",job="x"}, which keeps LogQL and
     * cache behaviour stable. Only values are escaped, because keys have already passed
     * LABEL_NAME.
     */
    private String buildSelector(Map<String, String> labels) {
        StringBuilder builder = new StringBuilder("{");
        labels.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    if (builder.length() > 1) {
                        builder.append(',');
                    }
                    builder.append(entry.getKey())
                            .append("=\"")
                            .append(escapeLogqlString(entry.getValue()))
                            .append('"');
                });
        builder.append('}');
        return builder.toString();
    }

    /**
     * Only UNKNOWN gives a negative stage that excludes every level token. UNKNOWN mixed with
     * other levels gives no stage, and query filters locally. Otherwise one positive stage joins
     * the chosen levels. The returned text carries its own operator, and buildLogql appends it
     * verbatim.
     */
    private String levelRegexForLoki(List<String> levels) {
        if (levels.isEmpty()) {
            return "";
        }
        String all = "(?i)(\\bERROR\\b|\\[E\\]|\\bWARN\\b|\\bWARNING\\b|\\[W\\]|\\bINFO\\b|\\[I\\]|\\bDEBUG\\b|\\[D\\])";
        if (levels.size() == 1 && levels.contains("UNKNOWN")) {
            return "!~ \"" + escapeLogqlString(all) + "\"";
        }
        if (levels.contains("UNKNOWN")) {
            // 混合查询交给后端过滤
            return "";
        }
        List<String> parts = new ArrayList<>();
        if (levels.contains("ERROR")) {
            parts.add("\\bERROR\\b|\\[E\\]");
        }
        if (levels.contains("WARN")) {
            parts.add("\\bWARN\\b|\\bWARNING\\b|\\[W\\]");
        }
        if (levels.contains("INFO")) {
            parts.add("\\bINFO\\b|\\[I\\]");
        }
        if (levels.contains("DEBUG")) {
            parts.add("\\bDEBUG\\b|\\[D\\]");
        }
        return "|~ \"" + escapeLogqlString("(?i)(" + String.join("|", parts) + ")") + "\"";
    }

    /**
     * Backslashes are escaped before quotes, so a"b becomes a\"b; reversing the order would double
     * the backslash added for the quote.
     */
    private String escapeLogqlString(String value) {
        return (value == null ? "" : value).replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * A null or non-numeric timestamp makes parseLong throw, and the raw string is then kept as
     * the display timestamp.
     */
    private void renderLine(LokiLogLineDTO line) {
        line.setLevel(detectLevel(line.getMessage()));
        try {
            long nanos = Long.parseLong(line.getTimestampNanos());
            Instant instant = Instant.ofEpochSecond(0, nanos);
            line.setTimestamp(DISPLAY_TIME.format(instant.atZone(ZoneId.systemDefault())));
        } catch (Exception e) {
            line.setTimestamp(line.getTimestampNanos());
        }
    }

    /**
     * Duplicates are removed and the values sorted before the cut, so the result is the first 500
     * in natural string order.
     */
    private List<String> sortedLimited(List<String> values) {
        return limit(values.stream().distinct().sorted(Comparator.naturalOrder()).toList());
    }

    private List<String> limit(List<String> values) {
        if (values == null) {
            return List.of();
        }
        return values.stream().limit(MAX_LABELS).toList();
    }

    /**
     * An unexpired hit returns the stored list. On a miss the loader runs; if it throws, nothing
     * is stored. Eviction happens only when the size reaches 128 before a put.
     */
    private List<String> cached(String key, CacheLoader loader) {
        long now = System.currentTimeMillis();
        CacheEntry<List<String>> current = cache.get(key);
        if (current != null && current.expiresAtMillis() > now) {
            return current.value();
        }
        List<String> value = loader.load();
        if (cache.size() >= MAX_CACHE_ENTRIES) {
            cache.entrySet().removeIf(entry -> entry.getValue().expiresAtMillis() <= now);
            if (cache.size() >= MAX_CACHE_ENTRIES) {
                cache.clear();
            }
        }
        cache.put(key, new CacheEntry<>(value, now + CACHE_TTL_MILLIS));
        return value;
    }

    /**
     * Nanosecond bounds are kept as strings because that is how they go to LokiClient and into
     * cache keys.
     */
    private record TimeRange(String startNanos, String endNanos) {
    }

    private record CacheEntry<T>(T value, long expiresAtMillis) {
    }

    @FunctionalInterface
    private interface CacheLoader {
        List<String> load();
    }
}
