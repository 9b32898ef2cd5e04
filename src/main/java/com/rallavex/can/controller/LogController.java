/*
 * Passes log requests to LokiService: connection status, label names, label values, and a log
 * query posted as JSON. Query parameters are handed over as raw strings, with absent optional ones
 * arriving as null. Each call goes through success, which wraps the result or the exception
 * message into the reply map.
 */
package com.rallavex.can.controller;

import com.rallavex.can.dto.LokiLogQueryRequestDTO;
import com.rallavex.can.service.LokiService;

import java.util.HashMap;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Log search of the /logs page through Loki; replies {success, message?, data?}.
 */
@RestController
@RequestMapping("/api/logs")
public class LogController {
    private final LokiService lokiService;

    public LogController(LokiService lokiService) {
        this.lokiService = lokiService;
    }

    @GetMapping("/status")
    public Map<String, Object> status() {
        return success(lokiService::status);
    }

    @GetMapping("/labels")
    public Map<String, Object> labels(@RequestParam(value = "start", required = false) String start,
                                      @RequestParam(value = "end", required = false) String end) {
        // start and end are not parsed here; any format check is left to the service.
        return success(() -> lokiService.labels(start, end));
    }

    /**
     * selector is a JSON object of label to value that narrows the values to matching streams.
     */
    @GetMapping("/label-values")
    public Map<String, Object> labelValues(@RequestParam(value = "label", required = false) String label,
                                           @RequestParam(value = "selector", required = false) String selector,
                                           @RequestParam(value = "start", required = false) String start,
                                           @RequestParam(value = "end", required = false) String end) {
        // Every parameter is optional, so a request without label still reaches the service, with
        // label set to null.
        return success(() -> lokiService.labelValues(label, selector, start, end));
    }

    @PostMapping("/query")
    public Map<String, Object> query(@RequestBody LokiLogQueryRequestDTO input) {
        return success(() -> lokiService.query(input));
    }

    /**
     * Unlike the helper in AlertChannelController, this one never sets a message on success; the
     * message key appears only on failure and holds the exception's message.
     */
    private Map<String, Object> success(Action action) {
        Map<String, Object> resp = new HashMap<>();
        try {
            Object data = action.run();
            resp.put("success", true);
            // A null result leaves out the data key, so the caller sees just success set to true.
            if (data != null) resp.put("data", data);
        } catch (Exception e) {
            resp.put("success", false);
            resp.put("message", e.getMessage());
        }
        return resp;
    }

    /**
     * run declares no checked exceptions, so the catch in success only ever sees unchecked ones.
     */
    @FunctionalInterface
    private interface Action {
        Object run();
    }
}
