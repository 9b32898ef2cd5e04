/*
 * Serves HTTP endpoints for an alert rule's automatic recovery action: reading and saving it,
 * queuing test runs, listing, searching and retrying executions, and two signed-link endpoints
 * that show or manually trigger recovery for one event. Most handlers call
 * AlertRecoveryActionService through the private success helper, which wraps the result in a map
 * with success, an optional message and optional data, and turns any exception into success false
 * with the exception's message. The signed-link handlers call AlertRecoveryLinkService.verify
 * first and reach the action service only when it reports valid. They then use the event id that
 * verify returns rather than the raw event parameter.
 */
package com.rallavex.can.controller;

import com.rallavex.can.dto.AlertRecoveryActionDTO;
import com.rallavex.can.service.AlertRecoveryActionService;
import com.rallavex.can.service.AlertRecoveryLinkService;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.Map;

import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class AlertRecoveryActionController {

    private final AlertRecoveryActionService service;
    private final AlertRecoveryLinkService linkService;

    public AlertRecoveryActionController(AlertRecoveryActionService service, AlertRecoveryLinkService linkService) {
        this.service = service;
        this.linkService = linkService;
    }

    @GetMapping("/api/alert-rules/{ruleId}/recovery-action")
    public Map<String, Object> getAction(@PathVariable Long ruleId) {
        return success(() -> service.findByRuleId(ruleId));
    }

    @PutMapping("/api/alert-rules/{ruleId}/recovery-action")
    public Map<String, Object> saveAction(@PathVariable Long ruleId, @RequestBody AlertRecoveryActionDTO input) {
        return success("自动恢复动作保存成功", () -> service.save(ruleId, input));
    }

    @PostMapping("/api/alert-rules/{ruleId}/recovery-action/test")
    public Map<String, Object> testAction(@PathVariable Long ruleId, @RequestBody(required = false) AlertRecoveryActionDTO input) {
        // The body is optional, so input reaches service.test as null when the request has none.
        return success("自动恢复动作测试已入队", () -> service.test(ruleId, input));
    }

    @GetMapping("/api/alert-rules/{ruleId}/recovery-executions")
    public Map<String, Object> listExecutions(
            @PathVariable Long ruleId,
            @RequestParam(value = "limit", required = false, defaultValue = "20") int limit
    ) {
        // A missing limit becomes 20; the value goes to the service without any bounds check here.
        return success(() -> service.listExecutions(ruleId, limit));
    }

    @PostMapping("/api/alert-recovery-executions/{executionId}/retry")
    public Map<String, Object> retry(@PathVariable Long executionId) {
        return success("自动恢复动作已重新入队", () -> service.retry(executionId));
    }

    @GetMapping("/api/alert-recovery/executions")
    public Map<String, Object> searchExecutions(
            @RequestParam(value = "source", required = false) String source,
            @RequestParam(value = "status", required = false) String status,
            @RequestParam(value = "keyword", required = false) String keyword,
            @RequestParam(value = "from", required = false) String from,
            @RequestParam(value = "to", required = false) String to,
            @RequestParam(value = "page", required = false, defaultValue = "1") int page,
            @RequestParam(value = "size", required = false, defaultValue = "20") int size
    ) {
        // All filters, including the from and to bounds, go to the service as raw strings; page
        // defaults to 1 and size to 20.
        return success(() -> service.searchExecutions(source, status, keyword, from, to, page, size));
    }

    /**
     * 签名链接的状态查询入口。
     * 鉴权仅依靠 event/exp/sig 签名校验，没有登录态依赖。
     */
    @GetMapping("/api/alert-recovery/manual-status")
    public Map<String, Object> manualStatus(
            @RequestParam(value = "event", required = false) String event,
            @RequestParam(value = "exp", required = false) String exp,
            @RequestParam(value = "sig", required = false) String sig
    ) {
        AlertRecoveryLinkService.VerifyResult vr = linkService.verify(event, exp, sig);
        if (!vr.valid()) {
            // The reason from the verifier becomes the response message, and the map has no data
            // key.
            return failure(vr.reason());
        }
        return success(() -> service.buildEventContext(vr.eventId()));
    }

    /**
     * 签名链接的手动触发自动恢复入口。
     * <p>签名校验通过后将恢复动作入队，并记录触发人与来源 IP。
     */
    @PostMapping("/api/alert-recovery/manual-execute")
    public Map<String, Object> manualExecute(
            @RequestParam(value = "event", required = false) String event,
            @RequestParam(value = "exp", required = false) String exp,
            @RequestParam(value = "sig", required = false) String sig,
            HttpServletRequest request
    ) {
        AlertRecoveryLinkService.VerifyResult vr = linkService.verify(event, exp, sig);
        if (!vr.valid()) {
            return failure(vr.reason());
        }
        // The user and IP are resolved only after the link has passed verification.
        String triggeredBy = resolveUser(request);
        String ip = resolveIp(request);
        AlertRecoveryActionService.ManualRecoveryResult result = service.enqueueManual(vr.eventId(), triggeredBy, ip);
        // The response is built by hand rather than through success, so an exception from
        // enqueueManual is not turned into a failure map here. Success is true whenever the call
        // returns, and the status, triggered and executionId fields carry the actual outcome.
        Map<String, Object> resp = new HashMap<>();
        resp.put("success", true);
        resp.put("status", result.status());
        resp.put("message", result.message());
        resp.put("triggered", result.triggered());
        resp.put("executionId", result.executionId());
        return resp;
    }

    /**
     * Tries the X-User header, then X-Username, then the operator request parameter, skipping
     * blank values. It returns the first match trimmed, or null when all three are blank.
     */
    private String resolveUser(HttpServletRequest request) {
        String user = request.getHeader("X-User");
        if (!StringUtils.hasText(user)) {
            user = request.getHeader("X-Username");
        }
        if (!StringUtils.hasText(user)) {
            user = request.getParameter("operator");
        }
        return StringUtils.hasText(user) ? user.trim() : null;
    }

    private String resolveIp(HttpServletRequest request) {
        String forwarded = request.getHeader("X-Forwarded-For");
        if (StringUtils.hasText(forwarded)) {
            // Takes only the first comma-separated entry, so "a, b" yields "a".
            return forwarded.split(",")[0].trim();
        }
        // Without the header, the socket peer address is used.
        return request.getRemoteAddr();
    }

    private Map<String, Object> failure(String message) {
        Map<String, Object> resp = new HashMap<>();
        resp.put("success", false);
        resp.put("message", message);
        return resp;
    }

    private Map<String, Object> success(Action action) {
        return success(null, action);
    }

    /**
     * The action runs before any key is set, so a failure never leaves data in the map. Message
     * and data are added only when non-null, and on failure the message is e.getMessage(), which
     * can itself be null.
     */
    private Map<String, Object> success(String message, Action action) {
        Map<String, Object> resp = new HashMap<>();
        try {
            Object data = action.run();
            resp.put("success", true);
            if (message != null) resp.put("message", message);
            if (data != null) resp.put("data", data);
        } catch (Exception e) {
            resp.put("success", false);
            resp.put("message", e.getMessage());
        }
        return resp;
    }

    @FunctionalInterface
    private interface Action {
        Object run();
    }
}
