/*
 * Runs a stored recovery action for one recovery execution record and writes the outcome back to
 * that record. execute loads the execution and its action, marks the record RUNNING, fills the
 * action's JSON config with the alert event's labels, then sends an HTTP request or runs a command
 * through the local ssh client. Both kinds of run return an ExecutionResult, whose successBy and
 * failureMessage set the final status and error text from the action's success-criteria JSON. An
 * exception thrown after the RUNNING mark, including bad JSON or bad numbers, is handed to
 * markFailed, which records ACTION_FAILED with a finished time.
 */
package com.rallavex.can.service;

import com.rallavex.can.dto.AlertEventDTO;
import com.rallavex.can.dto.AlertRecoveryActionDTO;
import com.rallavex.can.dto.AlertRecoveryExecutionDTO;
import com.rallavex.can.mapper.AlertEventMapper;
import com.rallavex.can.mapper.AlertRecoveryActionMapper;
import com.rallavex.can.mapper.AlertRecoveryExecutionMapper;
import com.rallavex.can.util.LabelTemplateRenderer;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class AlertRecoveryExecutor {

    /**
     * Maximum number of characters kept from stdout and stderr; limit cuts longer text to this
     * length.
     */
    private static final int OUTPUT_LIMIT = 16384;
    /**
     * Jackson type token so readMap parses a JSON object into a String-keyed map.
     */
    private static final TypeReference<Map<String, Object>> MAP_TYPE = new TypeReference<>() {};

    private final AlertRecoveryActionMapper actionMapper;
    private final AlertRecoveryExecutionMapper executionMapper;
    private final AlertEventMapper eventMapper;
    private final ObjectMapper objectMapper;
    /**
     * The public constructor builds this client with a 10-second connect timeout, and the
     * package-private one lets a caller supply its own.
     */
    private final HttpClient httpClient;

    @Autowired
    public AlertRecoveryExecutor(AlertRecoveryActionMapper actionMapper,
                                 AlertRecoveryExecutionMapper executionMapper,
                                 AlertEventMapper eventMapper,
                                 ObjectMapper objectMapper) {
        this(actionMapper, executionMapper, eventMapper, objectMapper,
                HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build());
    }

    AlertRecoveryExecutor(AlertRecoveryActionMapper actionMapper,
                          AlertRecoveryExecutionMapper executionMapper,
                          AlertEventMapper eventMapper,
                          ObjectMapper objectMapper,
                          HttpClient httpClient) {
        this.actionMapper = actionMapper;
        this.executionMapper = executionMapper;
        this.eventMapper = eventMapper;
        this.objectMapper = objectMapper;
        this.httpClient = httpClient;
    }

    public void executeAsync(Long executionId) {
        // Nothing runs when there is no id or a mapper is absent. runAsync is given no executor,
        // so the work runs on the common fork-join pool, and the returned future is dropped, so
        // the caller sees no result or error.
        if (executionId == null || executionMapper == null || actionMapper == null) {
            return;
        }
        CompletableFuture.runAsync(() -> execute(executionId));
    }

    public void execute(Long executionId) {
        AlertRecoveryExecutionDTO execution = executionMapper.findById(executionId);
        // A missing execution record is ignored, since there is nothing to update.
        if (execution == null) {
            return;
        }
        AlertRecoveryActionDTO action = actionMapper.findById(execution.getActionId());
        // A missing action fails the record before it is marked RUNNING, so no started time is
        // written for it.
        if (action == null) {
            markFailed(execution, "恢复动作不存在");
            return;
        }
        Timestamp startedTime = Timestamp.from(Instant.now());
        // The database row and the DTO get the same start time, so the DTO later passed to
        // updateResult carries it too.
        executionMapper.updateRunning(executionId, "RUNNING", startedTime);
        execution.setStartedTime(startedTime);
        try {
            Map<String, Object> config = readMap(action.getConfigJson());
            // The rendered map, not the stored config, is what executeAction receives.
            config = renderConfigByEventLabels(config, execution.getAlertEventId());
            // Blank criteria JSON gives an empty map, which selects the default success rule in
            // successBy.
            Map<String, Object> criteria = readMap(action.getSuccessCriteriaJson());
            ExecutionResult result = executeAction(action, config);
            boolean success = result.successBy(criteria);
            execution.setStatus(success ? "ACTION_SUCCESS" : "ACTION_FAILED");
            execution.setFinishedTime(Timestamp.from(Instant.now()));
            // Output is cut to OUTPUT_LIMIT characters before storing; a null value passes
            // through.
            execution.setStdout(limit(result.stdout()));
            execution.setStderr(limit(result.stderr()));
            execution.setExitCode(result.exitCode());
            execution.setErrorMessage(success ? null : result.failureMessage(criteria));
            executionMapper.updateResult(execution);
        } catch (Exception e) {
            // The exception message, which may be null, becomes the stored error message.
            markFailed(execution, e.getMessage());
        }
    }

    private ExecutionResult executeAction(AlertRecoveryActionDTO action, Map<String, Object> config) throws Exception {
        // The stored type is trimmed and upper-cased before it is compared with the two constants;
        // any other value is rejected with the original text in the message.
        String type = normalize(action.getActionType());
        if (AlertRecoveryActionService.HTTP_REQUEST.equals(type)) {
            return executeHttp(action, config);
        }
        if (AlertRecoveryActionService.SSH_COMMAND.equals(type)) {
            return executeSsh(action, config);
        }
        throw new IllegalArgumentException("不支持的恢复动作类型: " + action.getActionType());
    }

    private ExecutionResult executeHttp(AlertRecoveryActionDTO action, Map<String, Object> config) throws Exception {
        // A null timeout means 60 seconds; it bounds the whole request, while the client's limit
        // covers only connecting.
        int timeout = defaultInt(action.getTimeoutSeconds(), 60);
        // Method defaults to POST and is upper-cased, so get is treated as GET.
        String method = text(config.getOrDefault("method", "POST")).toUpperCase(Locale.ROOT);
        String url = text(config.get("url"));
        if (!StringUtils.hasText(url)) {
            throw new IllegalArgumentException("HTTP恢复动作url不能为空");
        }
        // URI.create throws on a malformed url, which execute records as a failure.
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(timeout));
        Object headers = config.get("headers");
        // Only a JSON object of headers is used; entries with blank names are skipped and null
        // values become empty strings.
        if (headers instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                String name = text(entry.getKey());
                if (StringUtils.hasText(name)) {
                    builder.header(name, text(entry.getValue()));
                }
            }
        }
        // The body value is serialised as JSON, so a string body such as ok is sent with its
        // quotes; with no body key an empty body is sent.
        String body = config.containsKey("body") ? objectMapper.writeValueAsString(config.get("body")) : "";
        // GET sends no body even when one is configured; every other method gets the body.
        if ("GET".equals(method)) {
            builder.GET();
        } else {
            builder.method(method, HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
        }
        HttpResponse<String> response = httpClient.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // The HTTP status fills both statusCode and exitCode, so a 503 gives exitCode 503 and
        // fails the default rule, while a 204 passes it.
        return new ExecutionResult(response.statusCode(), response.body(), "", response.statusCode());
    }

    private ExecutionResult executeSsh(AlertRecoveryActionDTO action, Map<String, Object> config) throws Exception {
        int timeout = defaultInt(action.getTimeoutSeconds(), 60);
        String host = text(config.get("host"));
        String username = text(config.get("username"));
        String command = text(config.get("command"));
        String workingDirectory = text(config.get("workingDirectory"));
        // A blank port means 22; a non-numeric port throws NumberFormatException, which execute
        // records as a failure.
        int port = defaultInt(asInteger(config.get("port")), 22);
        if (!StringUtils.hasText(host) || !StringUtils.hasText(username) || !StringUtils.hasText(command)) {
            throw new IllegalArgumentException("SSH恢复动作host/username/command不能为空");
        }
        // Only the working directory is quoted here, and with && the command runs only if cd
        // succeeds.
        String remoteCommand = StringUtils.hasText(workingDirectory)
                ? "cd " + shellQuote(workingDirectory) + " && " + command
                : command;
        List<String> args = new ArrayList<>();
        args.add("ssh");
        args.add("-o");
        args.add("BatchMode=yes");
        args.add("-o");
        // BatchMode stops ssh from prompting for a password; accept-new stores the key of a host
        // seen for the first time but still refuses a changed key.
        args.add("StrictHostKeyChecking=accept-new");
        args.add("-p");
        args.add(String.valueOf(port));
        // "--" ends ssh's options, so a host or username that begins with a dash is never read as one.
        args.add("--");
        args.add(username + "@" + host);
        // ProcessBuilder starts ssh directly, so no local shell parses the command; the remote
        // side still runs it as shell text.
        args.add(remoteCommand);
        Process process = new ProcessBuilder(args).start();
        ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        ByteArrayOutputStream stderr = new ByteArrayOutputStream();
        // Output is read while the process runs, so a full pipe never stalls it.
        Thread stdoutReader = drain(process.getInputStream(), stdout);
        Thread stderrReader = drain(process.getErrorStream(), stderr);
        boolean finished = process.waitFor(timeout, TimeUnit.SECONDS);
        if (!finished) {
            process.destroyForcibly();
            // On timeout the process is killed and 124 fills both codes, which fails the default
            // rule; output read so far is not returned.
            return new ExecutionResult(124, "", "执行超时", 124);
        }
        // Joining both readers after exit ensures the buffers hold all output before they are
        // turned into strings.
        stdoutReader.join();
        stderrReader.join();
        int exitCode = process.exitValue();
        // An SSH run has no HTTP status (0), so it succeeds by its exit code alone.
        return new ExecutionResult(0, stdout.toString(StandardCharsets.UTF_8), stderr.toString(StandardCharsets.UTF_8), exitCode);
    }

    /**
     * Copies a stream into a buffer on its own thread and returns the started thread so the caller
     * can join it.
     */
    private Thread drain(InputStream stream, ByteArrayOutputStream target) {
        Thread reader = new Thread(() -> {
            try {
                stream.transferTo(target);
            } catch (IOException ignored) {
                // The stream closes when the process is killed; what was read so far is kept.
            }
        });
        reader.start();
        return reader;
    }

    /**
     * Only status, finished time and error message are changed; any output or exit code already on
     * the DTO is written as it stands.
     */
    private void markFailed(AlertRecoveryExecutionDTO execution, String message) {
        execution.setStatus("ACTION_FAILED");
        execution.setFinishedTime(Timestamp.from(Instant.now()));
        execution.setErrorMessage(message);
        executionMapper.updateResult(execution);
    }

    /**
     * Blank text and a JSON null both yield an empty immutable map; malformed JSON or a JSON value
     * that is not an object throws.
     */
    private Map<String, Object> readMap(String json) throws Exception {
        if (!StringUtils.hasText(json)) {
            return Map.of();
        }
        Map<String, Object> parsed = objectMapper.readValue(json, MAP_TYPE);
        return parsed != null ? parsed : Map.of();
    }

    /**
     * 执行前用告警事件标签渲染恢复配置。
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> renderConfigByEventLabels(Map<String, Object> config, Long alertEventId) throws Exception {
        if (config == null || config.isEmpty() || alertEventId == null || eventMapper == null) {
            return config;
        }
        AlertEventDTO event = eventMapper.findById(alertEventId);
        if (event == null) {
            return config;
        }
        Map<String, Object> labels = readMap(event.getLabelJson());
        if (labels.isEmpty()) {
            return config;
        }
        // The whole config is rendered with the raw labels first, and the result is copied into a
        // LinkedHashMap so the command entry can be replaced.
        Map<String, Object> rendered = new LinkedHashMap<>((Map<String, Object>) LabelTemplateRenderer.renderDeep(config, labels));
        Object command = config.get("command");
        // The command is rendered again from the original template with scalar labels
        // shell-quoted, so each substituted label value lands in single quotes; a non-string
        // command keeps the first rendering.
        if (command instanceof String template) {
            rendered.put("command", LabelTemplateRenderer.renderDeep(template, shellQuotedLabels(labels)));
        }
        return rendered;
    }

    private Map<String, Object> shellQuotedLabels(Map<String, Object> labels) {
        Map<String, Object> quoted = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : labels.entrySet()) {
            Object value = entry.getValue();
            // Null, map and list values are left unquoted; every other value is turned into text
            // and quoted.
            quoted.put(entry.getKey(), value == null || value instanceof Map<?, ?> || value instanceof List<?>
                    ? value : shellQuote(String.valueOf(value)));
        }
        return quoted;
    }

    private String normalize(String value) {
        return value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
    }

    private String shellQuote(String value) {
        // Each embedded quote becomes '\'' (close, escaped quote, reopen), so a'b becomes
        // 'a'\''b'.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    private String limit(String value) {
        // Length is counted in Java chars, not bytes.
        if (value == null || value.length() <= OUTPUT_LIMIT) {
            return value;
        }
        return value.substring(0, OUTPUT_LIMIT);
    }

    private Integer asInteger(Object value) {
        // Null or blank gives null so defaultInt can supply the fallback; spaces are trimmed, so "
        // 2222 " gives 2222.
        if (value == null || String.valueOf(value).trim().isEmpty()) {
            return null;
        }
        return Integer.parseInt(String.valueOf(value).trim());
    }

    private int defaultInt(Integer value, int defaultValue) {
        return value == null ? defaultValue : value;
    }

    private String text(Object value) {
        return value == null ? "" : String.valueOf(value).trim();
    }

    /**
     * An HTTP run puts the status in both codes; an SSH run puts 0 in statusCode and the process
     * code in exitCode.
     */
    record ExecutionResult(int statusCode, String stdout, String stderr, int exitCode) {

        /**
         * With no criteria, either exitCode 0 or a 2xx status counts as success. An HTTP result
         * carries the status in both fields, so 2xx passes. A matched exitCode criterion without
         * statusCodes is a success.
         */
        boolean successBy(Map<String, Object> criteria) {
            if (criteria == null || criteria.isEmpty()) {
                return exitCode == 0 || (statusCode >= 200 && statusCode < 300);
            }
            Object expectedExitCode = criteria.get("exitCode");
            // A non-numeric exitCode criterion throws NumberFormatException, which execute records
            // as a failure; criterion 0 against exitCode 1 fails here at once.
            if (expectedExitCode != null && exitCode != Integer.parseInt(String.valueOf(expectedExitCode))) {
                return false;
            }
            Object statusCodes = criteria.get("statusCodes");
            // A non-empty statusCodes list decides alone, compared as text: [200, 204] accepts
            // 204, and an SSH result with statusCode 0 fails any list without 0.
            if (statusCodes instanceof List<?> list && !list.isEmpty()) {
                return list.stream().map(String::valueOf).anyMatch(v -> v.equals(String.valueOf(statusCode)));
            }
            return expectedExitCode != null || exitCode == 0 || (statusCode >= 200 && statusCode < 300);
        }

        String failureMessage(Map<String, Object> criteria) {
            // The criteria are not used; the message reports both codes.
            return "恢复动作执行未满足成功条件，exitCode=" + exitCode + ", statusCode=" + statusCode;
        }
    }
}
