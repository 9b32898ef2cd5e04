/*
 * Exports and imports dashboard configuration bundles and saves a middleware monitoring layout
 * through DashboardConfigBundleService. Export serializes the bundle with an indenting mapper and
 * returns it as a JSON file download. Import gathers query flags into ImportOptions before
 * delegating. Import and layout save share a success envelope.
 */
package com.rallavex.can.controller;

import com.rallavex.can.dto.DashboardConfigBundleDTO;
import com.rallavex.can.service.DashboardConfigBundleService;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/config-bundle")
public class DashboardConfigBundleController {

    private final DashboardConfigBundleService service;
    private final ObjectMapper objectMapper;

    public DashboardConfigBundleController(DashboardConfigBundleService service, ObjectMapper objectMapper) {
        this.service = service;
        // The injected mapper is copied before indentation is enabled, so pretty printing applies
        // only to this controller's export and not to the shared mapper.
        this.objectMapper = objectMapper.copy().enable(SerializationFeature.INDENT_OUTPUT);
    }

    @GetMapping(value = "/export", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<byte[]> exportBundle() throws Exception {
        // Export is not wrapped in the success envelope, so any serialization or service exception
        // propagates out of the handler.
        byte[] body = objectMapper.writeValueAsBytes(service.exportBundle());
        // The attachment filename is encoded with UTF-8 in the Content-Disposition header, so the
        // browser saves the body as a file under that name.
        ContentDisposition disposition = ContentDisposition.attachment()
                .filename("can_admin_config_bundle.json", StandardCharsets.UTF_8)
                .build();
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, disposition.toString())
                .contentType(MediaType.APPLICATION_JSON)
                .body(body);
    }

    @PostMapping("/import")
    public Map<String, Object> importBundle(
            @RequestBody DashboardConfigBundleDTO bundle,
            @RequestParam(required = false) Long datasourceId,
            @RequestParam(defaultValue = "false") boolean enableAlertRules,
            @RequestParam(defaultValue = "false") boolean enforceChannels) {
        // A missing datasourceId leaves the target datasource null, while both flags default to
        // false unless set in the query.
        DashboardConfigBundleDTO.ImportOptions options = new DashboardConfigBundleDTO.ImportOptions();
        options.setTargetDatasourceId(datasourceId);
        options.setEnableAlertRules(enableAlertRules);
        options.setEnforceChannels(enforceChannels);
        return success("初始化配置包导入完成", () -> service.importBundle(bundle, options));
    }

    /**
     * 将前端中间件监控布局保存到服务端配置。
     */
    @PostMapping("/middleware-layout")
    public Map<String, Object> saveMiddlewareLayout(@RequestBody DashboardConfigBundleDTO.MiddlewareLayout layout) {
        return success("中间件监控布局已保存到服务端配置", () -> service.saveMiddlewareLayout(layout));
    }

    private Map<String, Object> success(String message, Action action) {
        Map<String, Object> resp = new HashMap<>();
        try {
            // Unlike the other controllers, success and message are set before the action runs, so
            // message is present even when it is null. If the action throws, both keys are
            // overwritten with false and the exception's message.
            resp.put("success", true);
            resp.put("message", message);
            Object data = action.run();
            if (data != null) {
                resp.put("data", data);
            }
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
