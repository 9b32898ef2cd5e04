/*
 * Maps the /api/alert-rules endpoints onto AlertRuleService: listing, metadata, active alerts,
 * create, batch update, update, delete, and testing a saved or unsaved rule. Every handler routes
 * its service call through the private success helper. That helper returns success true with an
 * optional fixed message and any non-null data, or success false carrying the exception's message.
 */
package com.rallavex.can.controller;

import com.rallavex.can.dto.AlertRuleBatchUpdateDTO;
import com.rallavex.can.dto.AlertRuleDTO;
import com.rallavex.can.service.AlertRuleService;

import java.util.HashMap;
import java.util.Map;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/alert-rules")
public class AlertRuleController {

    private final AlertRuleService service;

    public AlertRuleController(AlertRuleService service) {
        this.service = service;
    }

    @GetMapping
    public Map<String, Object> list() {
        return success(() -> service.list());
    }

    @GetMapping("/metadata")
    public Map<String, Object> metadata() {
        return success(() -> service.metadata());
    }

    @GetMapping("/active")
    public Map<String, Object> activeAlerts(@RequestParam(value = "status", required = false) String status) {
        // Status is optional and reaches the service as null when the parameter is absent.
        return success(() -> service.activeAlerts(status));
    }

    @PostMapping
    public Map<String, Object> create(@RequestBody AlertRuleDTO input) {
        return success("告警规则创建成功", () -> service.create(input));
    }

    @PostMapping("/batch")
    public Map<String, Object> batchUpdate(@RequestBody AlertRuleBatchUpdateDTO input) {
        return success("告警规则批量更新完成", () -> service.batchUpdate(input));
    }

    @PutMapping("/{id}")
    public Map<String, Object> update(@PathVariable Long id, @RequestBody AlertRuleDTO input) {
        return success("告警规则保存成功", () -> service.update(id, input));
    }

    @DeleteMapping("/{id}")
    public Map<String, Object> delete(@PathVariable Long id) {
        // Delete has no result, so the lambda returns null and the response carries only success
        // and message.
        return success("告警规则删除成功", () -> {
            service.delete(id);
            return null;
        });
    }

    @PostMapping("/test")
    public Map<String, Object> testUnsaved(@RequestBody AlertRuleDTO input) {
        // Tests a rule from the request body without saving it, using the testRule overload that
        // takes a DTO.
        return success(() -> service.testRule(input));
    }

    @PostMapping("/{id}/test")
    public Map<String, Object> testSaved(@PathVariable Long id) {
        // Uses the testRule overload that takes an id, so the stored rule is what gets tested.
        return success(() -> service.testRule(id));
    }

    private Map<String, Object> success(Action action) {
        return success(null, action);
    }

    private Map<String, Object> success(String message, Action action) {
        Map<String, Object> resp = new HashMap<>();
        try {
            // The data is produced before success is recorded, so a thrown exception yields only
            // the failure keys.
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
