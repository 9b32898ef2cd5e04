/*
 * Delivers alert and test messages to one configured channel, either by SMTP email or by an HTTP
 * POST to a robot webhook or a custom endpoint. sendTest and sendAlert choose the path from the
 * channel type: EMAIL_SMTP goes through sendEmail, and every other type goes through
 * buildHttpRequest, the shared HttpClient and verifyHttpResponse. All settings are read from the
 * channel's config map through config and asString, so a missing key reads as an empty string.
 * sendTest and sendAlert rethrow any failure as IllegalStateException, with the channel's URLs,
 * secrets, passwords and URL query values masked and the text cut to 200 characters.
 */
package com.rallavex.can.service;

import com.rallavex.can.dto.AlertChannelDTO;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.mail.internet.MimeMessage;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class AlertDeliveryService {
    private static final String TEST_TITLE = "CAN Admin Dashboard 告警渠道测试";
    private static final String TEST_CONTENT = "这是一条测试消息，用于验证告警渠道配置是否可用。";
    /**
     * Limits each whole request/response exchange and is applied in buildJsonPost and
     * buildCustomHttpRequest; the 10 second connect timeout set in the default constructor is
     * separate.
     */
    private static final Duration HTTP_TIMEOUT = Duration.ofSeconds(15);
    private static final TypeReference<Map<String, Object>> MAP_TYPE = new TypeReference<>() {};
    /**
     * Lower-case names compared after lower-casing; headersJson may never set them, and
     * authHeaderName may set none of them except Authorization.
     */
    private static final Set<String> DISALLOWED_CUSTOM_HEADER_NAMES = Set.of(
            "authorization",
            "proxy-authorization",
            "cookie",
            "set-cookie",
            "content-type",
            "content-length",
            "host",
            "connection",
            "transfer-encoding",
            "upgrade",
            "expect"
    );

    private final HttpClient httpClient;
    private final ObjectMapper objectMapper;
    private final MailSenderFactory mailSenderFactory;

    /**
     * Default wiring: 10 second connect timeout, a plain ObjectMapper, and JavaMailSenderImpl::new
     * as the mail sender source.
     */
    public AlertDeliveryService() {
        this(HttpClient.newBuilder()
                        .connectTimeout(Duration.ofSeconds(10))
                        .build(),
                new ObjectMapper());
    }

    AlertDeliveryService(HttpClient httpClient, ObjectMapper objectMapper) {
        this(httpClient, objectMapper, JavaMailSenderImpl::new);
    }

    /**
     * Package-private constructors let the HTTP client, JSON mapper and mail sender source be
     * supplied in place of the defaults.
     */
    AlertDeliveryService(HttpClient httpClient, ObjectMapper objectMapper, MailSenderFactory mailSenderFactory) {
        this.httpClient = httpClient;
        this.objectMapper = objectMapper;
        this.mailSenderFactory = mailSenderFactory;
    }

    /**
     * Supplies a new sender on each sendEmail call, because host, port, credentials and properties
     * are set on the sender per channel.
     */
    @FunctionalInterface
    interface MailSenderFactory {
        JavaMailSenderImpl create();
    }

    /**
     * Fields are free text; normalizeMessage trims them and fills blank ones with defaults before
     * any payload is built.
     */
    public record AlertMessage(String title, String content, String level, String source, String eventTime) {}

    /**
     * Uses a fixed, fully filled test message; the EMAIL_SMTP check runs first, so email channels
     * never reach buildHttpRequest, whose default branch rejects unknown types.
     */
    public String sendTest(AlertChannelDTO channel) {
        AlertMessage message = new AlertMessage(TEST_TITLE, TEST_CONTENT, "INFO", "can-admin-dashboard", OffsetDateTime.now().toString());
        try {
            if ("EMAIL_SMTP".equals(channelType(channel))) {
                sendEmail(channel, message);
                return "测试邮件发送成功";
            }
            HttpRequest request = buildHttpRequest(channel, message);
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            verifyHttpResponse(response.statusCode(), response.body(), channel);
            return "测试消息发送成功";
        } catch (Exception e) {
            // Every exception, including IllegalArgumentException for an unsupported type, is
            // wrapped so callers see one exception type with masked, shortened text.
            throw new IllegalStateException("告警渠道测试失败: " + conciseMessage(e, channel), e);
        }
    }

    public String sendAlert(AlertChannelDTO channel, AlertMessage message) {
        // Normalized here so the email path also gets defaults; buildHttpRequest normalizes again,
        // which leaves already normalized values unchanged.
        AlertMessage normalizedMessage = normalizeMessage(message);
        try {
            if ("EMAIL_SMTP".equals(channelType(channel))) {
                sendEmail(channel, normalizedMessage);
                return "告警消息发送成功";
            }
            HttpRequest request = buildHttpRequest(channel, normalizedMessage);
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            verifyHttpResponse(response.statusCode(), response.body(), channel);
            return "告警消息发送成功";
        } catch (Exception e) {
            throw new IllegalStateException("告警消息发送失败: " + conciseMessage(e, channel), e);
        }
    }

    /**
     * Builds exactly the request sendTest would send, without sending it.
     */
    HttpRequest buildHttpRequestForTest(AlertChannelDTO channel) throws Exception {
        return buildHttpRequest(channel, new AlertMessage(TEST_TITLE, TEST_CONTENT, "INFO", "can-admin-dashboard", OffsetDateTime.now().toString()));
    }

    HttpRequest buildHttpRequest(AlertChannelDTO channel, AlertMessage message) throws Exception {
        AlertMessage normalizedMessage = normalizeMessage(message);
        // Matches the trimmed type case-sensitively; a null channel gives an empty type and lands
        // in the default branch.
        return switch (channelType(channel)) {
            case "FEISHU_ROBOT" -> buildJsonPost(webhookUrl(channel), feishuPayload(channel, normalizedMessage));
            case "WECOM_ROBOT" -> buildJsonPost(webhookUrl(channel), weComPayload(normalizedMessage));
            case "DINGTALK_ROBOT" -> buildJsonPost(resolveDingTalkRobotUrl(channel), dingTalkPayload(normalizedMessage));
            case "CUSTOM_HTTP" -> buildCustomHttpRequest(channel, normalizedMessage);
            default -> throw new IllegalArgumentException("不支持的测试渠道类型: " + channelType(channel));
        };
    }

    /**
     * With no channel the type is empty, so the robot body check is skipped, and config(null) is
     * empty, so nothing is masked in the error text.
     */
    void verifyHttpResponse(int statusCode, String body) {
        verifyHttpResponse(statusCode, body, null);
    }

    void verifyHttpResponse(int statusCode, String body, AlertChannelDTO channel) {
        // Only 2xx passes; e.g. status 404 with body "not  found" throws "HTTP 404: not found"
        // after masking and whitespace collapsing.
        if (statusCode < 200 || statusCode >= 300) {
            throw new IllegalStateException("HTTP " + statusCode + ": " + shortBody(sanitizeSensitiveValues(body, channel)));
        }
        verifyRobotResponseBody(body, channel);
    }

    /**
     * Robots can answer 2xx with an error code in the JSON body, so only the three robot types are
     * checked here; CUSTOM_HTTP relies on the status code alone.
     */
    private void verifyRobotResponseBody(String body, AlertChannelDTO channel) {
        String type = channelType(channel);
        if (!"FEISHU_ROBOT".equals(type) && !"WECOM_ROBOT".equals(type) && !"DINGTALK_ROBOT".equals(type)) {
            return;
        }
        // Empty bodies and bodies not starting with an object brace are accepted without parsing.
        if (!StringUtils.hasText(body) || !body.trim().startsWith("{")) {
            return;
        }
        try {
            JsonNode root = objectMapper.readTree(body);
            // code wins over StatusCode when both exist; asInt yields 0 for non-numeric values,
            // which counts as success.
            JsonNode codeNode = root.has("code") ? root.get("code") : root.get("StatusCode");
            JsonNode errCodeNode = root.get("errcode");
            // Both fields are checked in turn: {"code":0,"errcode":5,"errmsg":"bad"} passes the
            // first test and throws "errcode=5: bad" at the second.
            if (codeNode != null && codeNode.asInt() != 0) {
                throw new IllegalStateException("机器人响应失败 code=" + codeNode.asInt() + ": " + firstText(root, "msg", "message", "StatusMessage"));
            }
            if (errCodeNode != null && errCodeNode.asInt() != 0) {
                throw new IllegalStateException("机器人响应失败 errcode=" + errCodeNode.asInt() + ": " + firstText(root, "errmsg", "msg", "message"));
            }
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception ignored) {
            // 响应体无法解析为 JSON 时按成功处理。
        }
    }

    /**
     * Returns the first listed field that is a non-blank scalar, else an empty string, so the
     * error text never shows an object or array.
     */
    private String firstText(JsonNode root, String... names) {
        for (String name : names) {
            JsonNode node = root.get(name);
            if (node != null && node.isValueNode() && StringUtils.hasText(node.asText())) {
                return node.asText();
            }
        }
        return "";
    }

    /**
     * Content-Type is set here and cannot be replaced, since addSafeHeaders rejects that name;
     * URI, header and auth errors propagate to the caller's wrapper.
     */
    private HttpRequest buildCustomHttpRequest(AlertChannelDTO channel, AlertMessage message) throws Exception {
        Map<String, Object> cfg = config(channel);
        String body = renderCustomBody(cfg.get("bodyTemplate"), message);
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(asString(cfg.get("url"))))
                .timeout(HTTP_TIMEOUT)
                .header("Content-Type", "application/json; charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
        addSafeHeaders(builder, cfg.get("headersJson"));
        addCustomAuth(builder, cfg);
        return builder.build();
    }

    private HttpRequest buildJsonPost(String url, Map<String, Object> payload) throws Exception {
        return HttpRequest.newBuilder(URI.create(url))
                .timeout(HTTP_TIMEOUT)
                .header("Content-Type", "application/json; charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(payload), StandardCharsets.UTF_8))
                .build();
    }

    /**
     * One disallowed name fails the whole request instead of being dropped; values go through
     * String.valueOf, so a JSON number 5 becomes the header text "5".
     */
    private void addSafeHeaders(HttpRequest.Builder builder, Object headersValue) throws Exception {
        if (isBlank(headersValue)) {
            return;
        }
        Map<String, Object> headers = readHeaders(headersValue);
        for (Map.Entry<String, Object> entry : headers.entrySet()) {
            String headerName = asString(entry.getKey());
            if (!isAllowedCustomHeaderName(headerName)) {
                throw new IllegalArgumentException("headersJson仅允许安全请求头");
            }
            builder.header(headerName, String.valueOf(entry.getValue()));
        }
    }

    /**
     * headersJson may already be a Map or may be a JSON object string; map keys are turned into
     * strings, and a JSON literal null yields an empty map.
     */
    private Map<String, Object> readHeaders(Object headersValue) throws Exception {
        if (headersValue instanceof Map<?, ?> rawHeaders) {
            Map<String, Object> headers = new LinkedHashMap<>();
            rawHeaders.forEach((key, value) -> headers.put(String.valueOf(key), value));
            return headers;
        }
        Map<String, Object> headers = objectMapper.readValue(asString(headersValue), MAP_TYPE);
        return headers == null ? Map.of() : headers;
    }

    /**
     * Adds nothing when authValue is blank or authType is neither BEARER nor CUSTOM_HEADER; type
     * matching ignores case, so "bearer" also works.
     */
    private void addCustomAuth(HttpRequest.Builder builder, Map<String, Object> cfg) {
        String authType = asString(cfg.get("authType")).toUpperCase(Locale.ROOT);
        String authValue = asString(cfg.get("authValue"));
        if (!StringUtils.hasText(authValue)) {
            return;
        }
        if ("BEARER".equals(authType)) {
            builder.header("Authorization", "Bearer " + authValue);
        } else if ("CUSTOM_HEADER".equals(authType)) {
            // The default applies only when the key is absent; a key present with a null value
            // gives an empty name, which isAllowedAuthHeaderName rejects.
            String headerName = asString(cfg.getOrDefault("authHeaderName", "Authorization"));
            if (!isAllowedAuthHeaderName(headerName)) {
                throw new IllegalArgumentException("authHeaderName不允许使用该请求头");
            }
            builder.header(headerName, authValue);
        }
    }

    /**
     * With no secret the URL is used unchanged; with one, the timestamp is in milliseconds and the
     * HMAC key is the secret itself.
     */
    private String resolveDingTalkRobotUrl(AlertChannelDTO channel) throws Exception {
        Map<String, Object> cfg = config(channel);
        String url = asString(cfg.get("webhookUrl"));
        String secret = asString(cfg.get("secret"));
        if (!StringUtils.hasText(secret)) {
            return url;
        }
        long timestamp = System.currentTimeMillis();
        // The Base64 sign can contain +, / and =, hence URL-encoding; a URL that already has a
        // query gets "&timestamp=..." appended, a bare one "?timestamp=...".
        String sign = hmacSha256Base64(timestamp + "\n" + secret, secret);
        return url + (url.contains("?") ? "&" : "?") + "timestamp=" + timestamp + "&sign=" + URLEncoder.encode(sign, StandardCharsets.UTF_8);
    }

    /**
     * Unlike the DINGTALK_ROBOT signing, the timestamp here is in seconds and travels in the body,
     * and the HMAC runs over an empty string keyed by timestamp, newline and secret.
     */
    private Map<String, Object> feishuPayload(AlertChannelDTO channel, AlertMessage message) throws Exception {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("msg_type", "text");
        payload.put("content", Map.of("text", messageText(message)));
        String secret = asString(config(channel).get("secret"));
        if (StringUtils.hasText(secret)) {
            long timestamp = System.currentTimeMillis() / 1000;
            payload.put("timestamp", String.valueOf(timestamp));
            payload.put("sign", hmacSha256Base64("", timestamp + "\n" + secret));
        }
        return payload;
    }

    /**
     * Same text payload shape as dingTalkPayload; title and content are joined by a newline.
     */
    private Map<String, Object> weComPayload(AlertMessage message) {
        return Map.of("msgtype", "text", "text", Map.of("content", messageText(message)));
    }

    private Map<String, Object> dingTalkPayload(AlertMessage message) {
        return Map.of("msgtype", "text", "text", Map.of("content", messageText(message)));
    }

    /**
     * A blank template sends the five fields as a JSON object. A Map template is serialized first,
     * then each ${title}, ${content}, ${level}, ${source} and ${eventTime} is replaced by the
     * field text as is; e.g. {"t":"${title}"} with title Disk becomes {"t":"Disk"}.
     */
    private String renderCustomBody(Object bodyTemplateValue, AlertMessage message) throws Exception {
        Map<String, Object> payload = defaultPayload(message);
        if (isBlank(bodyTemplateValue)) {
            return objectMapper.writeValueAsString(payload);
        }
        String body = bodyTemplateValue instanceof Map
                ? objectMapper.writeValueAsString(bodyTemplateValue)
                : asString(bodyTemplateValue);
        for (Map.Entry<String, Object> entry : payload.entrySet()) {
            body = body.replace("${" + entry.getKey() + "}", String.valueOf(entry.getValue()));
        }
        return body;
    }

    /**
     * Insertion order fixes the key order of the default JSON body.
     */
    private Map<String, Object> defaultPayload(AlertMessage message) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("title", message.title());
        payload.put("content", message.content());
        payload.put("level", message.level());
        payload.put("source", message.source());
        payload.put("eventTime", message.eventTime());
        return payload;
    }

    /**
     * A blank or non-numeric port throws NumberFormatException, which the caller wraps.
     */
    private void sendEmail(AlertChannelDTO channel, AlertMessage messagePayload) throws Exception {
        Map<String, Object> cfg = config(channel);
        JavaMailSenderImpl sender = mailSenderFactory.create();
        sender.setHost(asString(cfg.get("host")));
        sender.setPort(Integer.parseInt(asString(cfg.get("port"))));
        sender.setUsername(asString(cfg.get("username")));
        sender.setPassword(asString(cfg.get("password")));
        Properties props = sender.getJavaMailProperties();
        // Defaults to STARTTLS when the key is absent; any value other than SSL or STARTTLS
        // enables neither.
        String mode = asString(cfg.getOrDefault("securityMode", "STARTTLS")).toUpperCase(Locale.ROOT);
        if ("SSL".equals(mode)) {
            props.put("mail.smtp.ssl.enable", "true");
        } else if ("STARTTLS".equals(mode)) {
            props.put("mail.smtp.starttls.enable", "true");
        }
        // SMTP auth is switched on only when a username is set.
        boolean useAuth = StringUtils.hasText(asString(cfg.get("username")));
        props.put("mail.smtp.auth", useAuth ? "true" : "false");
        // Values are in milliseconds, defaulting to 10000 for connect and 15000 for read and
        // write, and are stored as strings.
        props.put("mail.smtp.connectiontimeout", asString(timeoutMillis(cfg, "connectionTimeoutMillis", 10000)));
        props.put("mail.smtp.timeout", asString(timeoutMillis(cfg, "timeoutMillis", 15000)));
        props.put("mail.smtp.writetimeout", asString(timeoutMillis(cfg, "writeTimeoutMillis", 15000)));
        MimeMessage message = sender.createMimeMessage();
        MimeMessageHelper helper = new MimeMessageHelper(message, false, StandardCharsets.UTF_8.name());
        helper.setFrom(asString(cfg.get("from")));
        // Recipients are comma separated with optional spaces around each comma, so "a , b" gives
        // two recipients, a and b.
        helper.setTo(asString(cfg.get("recipients")).split("\\s*,\\s*"));
        helper.setSubject(messagePayload.title());
        // Plain text body; the title is used as the subject.
        helper.setText(messagePayload.content(), false);
        sender.send(message);
    }

    /**
     * A blank value uses the default; a non-numeric one throws NumberFormatException.
     */
    private int timeoutMillis(Map<String, Object> cfg, String key, int defaultValue) {
        if (isBlank(cfg.get(key))) {
            return defaultValue;
        }
        return Integer.parseInt(asString(cfg.get(key)));
    }

    /**
     * Returns the Base64 form of HMAC-SHA256 over content keyed with key, both encoded as UTF-8.
     */
    private String hmacSha256Base64(String content, String key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(content.getBytes(StandardCharsets.UTF_8)));
    }

    private String webhookUrl(AlertChannelDTO channel) {
        return asString(config(channel).get("webhookUrl"));
    }

    /**
     * A missing channel or config yields an empty immutable map, so every lookup returns null and
     * asString turns it into an empty string.
     */
    private Map<String, Object> config(AlertChannelDTO channel) {
        return channel == null || channel.getConfig() == null ? Map.of() : channel.getConfig();
    }

    private String channelType(AlertChannelDTO channel) {
        return channel == null ? "" : asString(channel.getChannelType());
    }

    private String messageText(AlertMessage message) {
        return message.title() + "\n" + message.content();
    }

    /**
     * Trims each field and replaces blank ones with defaults; content may stay empty, and a
     * missing eventTime gets the current time with its offset.
     */
    private AlertMessage normalizeMessage(AlertMessage message) {
        if (message == null) {
            return new AlertMessage("CAN Admin Dashboard 告警", "", "INFO", "can-admin-dashboard", OffsetDateTime.now().toString());
        }
        return new AlertMessage(
                defaultText(message.title(), "CAN Admin Dashboard 告警"),
                defaultText(message.content(), ""),
                defaultText(message.level(), "INFO"),
                defaultText(message.source(), "can-admin-dashboard"),
                defaultText(message.eventTime(), OffsetDateTime.now().toString())
        );
    }

    private String defaultText(String value, String defaultValue) {
        return StringUtils.hasText(value) ? value.trim() : defaultValue;
    }

    /**
     * Collapses whitespace runs into single spaces and keeps at most 200 characters, so a
     * 500-character body shows only its first 200.
     */
    private String shortBody(String body) {
        if (body == null) {
            return "";
        }
        String compact = body.replaceAll("\\s+", " ").trim();
        return compact.length() > 200 ? compact.substring(0, 200) : compact;
    }

    /**
     * Falls back to the exception's simple class name, e.g. NullPointerException, when it has no
     * message text.
     */
    private String conciseMessage(Exception e, AlertChannelDTO channel) {
        String message = e.getMessage();
        return StringUtils.hasText(message) ? shortBody(sanitizeSensitiveValues(message, channel)) : e.getClass().getSimpleName();
    }

    /**
     * Longest values are replaced first so a value containing another is masked whole: with "abc"
     * and "abcdef", replacing "abc" first would leave "******def" from "abcdef", while this order
     * gives "******".
     */
    private String sanitizeSensitiveValues(String message, AlertChannelDTO channel) {
        if (!StringUtils.hasText(message)) {
            return message;
        }
        List<String> secrets = collectSensitiveValues(channel);
        secrets.sort(Comparator.comparingInt(String::length).reversed());
        String sanitized = message;
        for (String secret : secrets) {
            if (StringUtils.hasText(secret)) {
                sanitized = sanitized.replace(secret, "******");
            }
        }
        return sanitized;
    }

    /**
     * Collects the whole webhookUrl and url as well as each of their query values, so text that
     * shows only part of a URL still has its values masked; duplicates are skipped.
     */
    private List<String> collectSensitiveValues(AlertChannelDTO channel) {
        List<String> values = new ArrayList<>();
        Map<String, Object> cfg = config(channel);
        addSensitiveValue(values, asString(cfg.get("webhookUrl")));
        addSensitiveValue(values, asString(cfg.get("url")));
        addSensitiveValue(values, asString(cfg.get("secret")));
        addSensitiveValue(values, asString(cfg.get("authValue")));
        addSensitiveValue(values, asString(cfg.get("password")));
        addUriQueryValues(values, asString(cfg.get("webhookUrl")));
        addUriQueryValues(values, asString(cfg.get("url")));
        return values;
    }

    private void addSensitiveValue(List<String> values, String value) {
        if (StringUtils.hasText(value) && !values.contains(value)) {
            values.add(value);
        }
    }

    /**
     * Uses the raw query, so values are matched in their encoded form; pairs with no value, such
     * as "x=" or "flag", add nothing, so "?k=v1&x=" adds only v1.
     */
    private void addUriQueryValues(List<String> values, String url) {
        if (!StringUtils.hasText(url)) {
            return;
        }
        try {
            String query = URI.create(url).getRawQuery();
            if (!StringUtils.hasText(query)) {
                return;
            }
            for (String pair : query.split("&")) {
                int idx = pair.indexOf('=');
                if (idx >= 0 && idx < pair.length() - 1) {
                    addSensitiveValue(values, pair.substring(idx + 1));
                }
            }
        } catch (IllegalArgumentException ignored) {
            // URL 格式异常时无法提取查询参数值，直接跳过。
        }
    }

    /**
     * Besides the fixed list, names containing secret, token, api-key or authorization, or equal
     * to apikey, are rejected: X-Api-Key fails, X-Trace-Id passes.
     */
    private boolean isAllowedCustomHeaderName(String headerName) {
        String normalized = asString(headerName).toLowerCase(Locale.ROOT);
        return !normalized.isEmpty()
                && !DISALLOWED_CUSTOM_HEADER_NAMES.contains(normalized)
                && !normalized.contains("secret")
                && !normalized.contains("token")
                && !normalized.contains("api-key")
                && !normalized.equals("apikey")
                && !normalized.contains("authorization");
    }

    /**
     * Looser than the custom-header rule: Authorization is allowed and names such as X-Token pass,
     * but other listed names such as Cookie or Host are rejected.
     */
    private boolean isAllowedAuthHeaderName(String headerName) {
        String normalized = asString(headerName).toLowerCase(Locale.ROOT);
        if ("authorization".equals(normalized)) {
            return true;
        }
        return !normalized.isEmpty() && !DISALLOWED_CUSTOM_HEADER_NAMES.contains(normalized);
    }

    /**
     * Null, empty and whitespace-only values, and objects whose text is blank, count as blank.
     */
    private boolean isBlank(Object value) {
        return !StringUtils.hasText(asString(value));
    }

    /**
     * Trims every value; null becomes an empty string, so the result is never null.
     */
    private String asString(Object value) {
        return value == null ? "" : String.valueOf(value).trim();
    }
}
