/*
 * Exposes create, read, update, delete and a test action for alert channels, each handed to
 * AlertChannelService. Every handler runs its service call through success, which turns the result
 * or any thrown exception into a {success, message?, data?} map. A failure therefore still comes
 * back as an ordinary response body rather than an error status.
 */
package com.rallavex.can.controller;

import com.rallavex.can.dto.AlertChannelDTO;
import com.rallavex.can.service.AlertChannelService;

import java.util.HashMap;
import java.util.Map;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/alert-channels")
public class AlertChannelController {

    private final AlertChannelService service;

    public AlertChannelController(AlertChannelService service) {
        this.service = service;
    }

    @GetMapping
    public Map<String, Object> list() {
        return success(() -> service.list());
    }

    @PostMapping
    public Map<String, Object> create(@RequestBody AlertChannelDTO input) {
        return success("告警渠道创建成功", () -> service.create(input));
    }

    @PutMapping("/{id}")
    public Map<String, Object> update(@PathVariable Long id, @RequestBody AlertChannelDTO input) {
        return success("告警渠道保存成功", () -> service.update(id, input));
    }

    @DeleteMapping("/{id}")
    public Map<String, Object> delete(@PathVariable Long id) {
        // Deleting yields no result, so the lambda returns null and the reply carries only success
        // and the message.
        return success("告警渠道删除成功", () -> {
            service.delete(id);
            return null;
        });
    }

    @PostMapping("/{id}/test")
    public Map<String, Object> test(@PathVariable Long id) {
        // Like list, the test passes no message, so the reply is success plus whatever the service
        // returns as data.
        return success(() -> service.test(id));
    }

    private Map<String, Object> success(Action action) {
        return success(null, action);
    }

    /**
     * The fixed message is added only when the action succeeds; on failure the message key holds
     * the exception's message instead, which may be null.
     */
    private Map<String, Object> success(String message, Action action) {
        Map<String, Object> resp = new HashMap<>();
        try {
            Object data = action.run();
            resp.put("success", true);
            if (message != null) resp.put("message", message);
            // A null result, as from delete, leaves the data key out entirely rather than sending
            // null.
            if (data != null) resp.put("data", data);
        } catch (Exception e) {
            resp.put("success", false);
            resp.put("message", e.getMessage());
        }
        return resp;
    }

    /**
     * run declares no checked exceptions, so only unchecked ones can reach the catch in success.
     */
    @FunctionalInterface
    private interface Action {
        Object run();
    }
}
