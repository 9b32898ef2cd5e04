/*
 * Exposes a REST API under /api/middleware-monitor for managing Prometheus datasources, middleware
 * targets, metric templates, sections, charts and built-in templates, and for live queries: PromQL
 * preview, label values, panel, trend and chart data. Each handler hands one call on an injected
 * service to success as a lambda. success runs the lambda, catches any exception and builds a map
 * with a success flag, an optional message and optional data. Write endpoints pass a fixed
 * confirmation message and read endpoints pass none. The controller holds no state beyond the
 * eight service references set once in the constructor.
 */
package com.rallavex.can.controller;

import com.rallavex.can.dto.BuiltinMonitorTemplateDTO;
import com.rallavex.can.dto.MiddlewareChartDTO;
import com.rallavex.can.dto.MiddlewareLabelValuesRequestDTO;
import com.rallavex.can.dto.MiddlewareMetricTemplateDTO;
import com.rallavex.can.dto.MiddlewareSectionDTO;
import com.rallavex.can.dto.MiddlewareTargetDTO;
import com.rallavex.can.dto.PrometheusDatasourceDTO;
import com.rallavex.can.dto.PrometheusQueryDTO;
import com.rallavex.can.service.BuiltinMonitorTemplateService;
import com.rallavex.can.service.MiddlewareChartService;
import com.rallavex.can.service.MiddlewareLabelValuesService;
import com.rallavex.can.service.MiddlewareMetricTemplateService;
import com.rallavex.can.service.MiddlewareMonitorService;
import com.rallavex.can.service.MiddlewareSectionService;
import com.rallavex.can.service.MiddlewareTargetService;
import com.rallavex.can.service.PrometheusDatasourceService;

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
@RequestMapping("/api/middleware-monitor")
public class MiddlewareMonitorController {
    /**
     * All eight services are final and set only in the constructor, so every request shares the
     * same instances and no handler can swap them.
     */
    private final PrometheusDatasourceService datasourceService;
    private final MiddlewareTargetService targetService;
    private final MiddlewareMetricTemplateService templateService;
    private final MiddlewareMonitorService monitorService;
    private final MiddlewareChartService chartService;
    private final MiddlewareSectionService sectionService;
    private final MiddlewareLabelValuesService labelValuesService;
    private final BuiltinMonitorTemplateService builtinTemplateService;

    /**
     * Spring uses this single constructor for injection, so each service must be available as a
     * bean when the controller is created.
     */
    public MiddlewareMonitorController(PrometheusDatasourceService datasourceService,
                                       MiddlewareTargetService targetService,
                                       MiddlewareMetricTemplateService templateService,
                                       MiddlewareMonitorService monitorService,
                                       MiddlewareChartService chartService,
                                       MiddlewareSectionService sectionService,
                                       MiddlewareLabelValuesService labelValuesService,
                                       BuiltinMonitorTemplateService builtinTemplateService) {
        this.datasourceService = datasourceService;
        this.targetService = targetService;
        this.templateService = templateService;
        this.monitorService = monitorService;
        this.chartService = chartService;
        this.sectionService = sectionService;
        this.labelValuesService = labelValuesService;
        this.builtinTemplateService = builtinTemplateService;
    }

    @GetMapping("/datasources")
    public Map<String, Object> datasources() {
        // Read endpoints use the one-argument success, so a successful response holds only success
        // and data and never a message key.
        return success(() -> datasourceService.list());
    }

    @PostMapping("/datasources")
    public Map<String, Object> createDatasource(@RequestBody PrometheusDatasourceDTO input) {
        // The service's return value becomes data. The confirmation message is added only if
        // create returns without throwing, so a failed create reports the exception message
        // instead.
        return success("Prometheus数据源创建成功", () -> datasourceService.create(input));
    }

    @PutMapping("/datasources/{id}")
    public Map<String, Object> updateDatasource(@PathVariable Long id, @RequestBody PrometheusDatasourceDTO input) {
        return success("Prometheus数据源保存成功", () -> datasourceService.update(id, input));
    }

    @DeleteMapping("/datasources/{id}")
    public Map<String, Object> deleteDatasource(@PathVariable Long id) {
        // Delete returns nothing, so the lambda returns null. The response then holds success and
        // the message but no data key, which success omits for null.
        return success("Prometheus数据源删除成功", () -> {
            datasourceService.delete(id);
            return null;
        });
    }

    @GetMapping("/targets")
    public Map<String, Object> targets() {
        return success(() -> targetService.list());
    }

    @GetMapping("/charts")
    public Map<String, Object> charts() {
        return success(() -> chartService.list());
    }

    @GetMapping("/sections")
    public Map<String, Object> sections() {
        return success(() -> sectionService.list());
    }

    @PostMapping("/sections")
    public Map<String, Object> createSection(@RequestBody MiddlewareSectionDTO input) {
        return success("中间件区块创建成功", () -> sectionService.create(input));
    }

    /**
     * Sections are addressed by the middlewareType path string, not a numeric id like the other
     * resources.
     */
    @PutMapping("/sections/{middlewareType}")
    public Map<String, Object> updateSection(@PathVariable String middlewareType, @RequestBody MiddlewareSectionDTO input) {
        return success("中间件区块标签保存成功", () -> sectionService.update(middlewareType, input));
    }

    @DeleteMapping("/sections/{middlewareType}")
    public Map<String, Object> deleteSection(@PathVariable String middlewareType) {
        return success("中间件区块删除成功", () -> {
            sectionService.delete(middlewareType);
            return null;
        });
    }

    /**
     * This read uses POST because its input is a request body DTO. The service result is returned
     * as data with no message.
     */
    @PostMapping("/label-values")
    public Map<String, Object> labelValues(@RequestBody MiddlewareLabelValuesRequestDTO input) {
        return success(() -> labelValuesService.labelValues(input));
    }

    @PostMapping("/charts")
    public Map<String, Object> createChart(@RequestBody MiddlewareChartDTO input) {
        return success("中间件图表创建成功", () -> chartService.create(input));
    }

    @PutMapping("/charts/{id}")
    public Map<String, Object> updateChart(@PathVariable Long id, @RequestBody MiddlewareChartDTO input) {
        return success("中间件图表保存成功", () -> chartService.update(id, input));
    }

    @DeleteMapping("/charts/{id}")
    public Map<String, Object> deleteChart(@PathVariable Long id) {
        return success("中间件图表删除成功", () -> {
            chartService.delete(id);
            return null;
        });
    }

    /**
     * rangeMinutes is optional. When the query parameter is absent, null goes to chartService.data
     * unchanged, and this controller applies no default.
     */
    @GetMapping("/charts/{id}/data")
    public Map<String, Object> chartData(@PathVariable Long id, @RequestParam(value = "rangeMinutes", required = false) Integer rangeMinutes) {
        return success(() -> chartService.data(id, rangeMinutes));
    }

    /**
     * Builds chart data from the posted DTO through chartService.preview, with no message attached
     * to the result.
     */
    @PostMapping("/charts/preview")
    public Map<String, Object> chartPreview(@RequestBody MiddlewareChartDTO input) {
        return success(() -> chartService.preview(input));
    }

    @PostMapping("/targets")
    public Map<String, Object> createTarget(@RequestBody MiddlewareTargetDTO input) {
        return success("中间件监控目标创建成功", () -> targetService.create(input));
    }

    @PutMapping("/targets/{id}")
    public Map<String, Object> updateTarget(@PathVariable Long id, @RequestBody MiddlewareTargetDTO input) {
        return success("中间件监控目标保存成功", () -> targetService.update(id, input));
    }

    @DeleteMapping("/targets/{id}")
    public Map<String, Object> deleteTarget(@PathVariable Long id) {
        return success("中间件监控目标删除成功", () -> {
            targetService.delete(id);
            return null;
        });
    }

    @GetMapping("/templates")
    public Map<String, Object> templates() {
        return success(() -> templateService.list());
    }

    @PostMapping("/templates")
    public Map<String, Object> createTemplate(@RequestBody MiddlewareMetricTemplateDTO input) {
        return success("中间件指标模板创建成功", () -> templateService.create(input));
    }

    @PutMapping("/templates/{id}")
    public Map<String, Object> updateTemplate(@PathVariable Long id, @RequestBody MiddlewareMetricTemplateDTO input) {
        return success("中间件指标模板保存成功", () -> templateService.update(id, input));
    }

    @DeleteMapping("/templates/{id}")
    public Map<String, Object> deleteTemplate(@PathVariable Long id) {
        return success("中间件指标模板删除成功", () -> {
            templateService.delete(id);
            return null;
        });
    }

    @PostMapping("/promql/preview")
    public Map<String, Object> preview(@RequestBody PrometheusQueryDTO input) {
        // The null guards turn a null body into two null arguments instead of a
        // NullPointerException. Either way, success would report any exception thrown inside the
        // lambda as success=false.
        return success(() -> monitorService.preview(input == null ? null : input.getDatasourceId(), input == null ? null : input.getQuery()));
    }

    @GetMapping("/builtin-templates")
    public Map<String, Object> builtinTemplates() {
        return success(() -> builtinTemplateService.list());
    }

    @PostMapping("/builtin-templates")
    public Map<String, Object> createBuiltinTemplate(@RequestBody BuiltinMonitorTemplateDTO input) {
        return success("内置监控模板创建成功", () -> builtinTemplateService.create(input));
    }

    @PutMapping("/builtin-templates/{id}")
    public Map<String, Object> updateBuiltinTemplate(@PathVariable Long id, @RequestBody BuiltinMonitorTemplateDTO input) {
        return success("内置监控模板保存成功", () -> builtinTemplateService.update(id, input));
    }

    @DeleteMapping("/builtin-templates/{id}")
    public Map<String, Object> deleteBuiltinTemplate(@PathVariable Long id) {
        return success("内置监控模板删除成功", () -> {
            builtinTemplateService.delete(id);
            return null;
        });
    }

    /**
     * The body uses the nested ApplyRequest type rather than the template DTO itself. On success,
     * whatever apply returns is sent back as data with the confirmation message.
     */
    @PostMapping("/builtin-templates/{id}/apply")
    public Map<String, Object> applyBuiltinTemplate(@PathVariable Long id, @RequestBody BuiltinMonitorTemplateDTO.ApplyRequest input) {
        return success("内置监控模板应用成功", () -> builtinTemplateService.apply(id, input));
    }

    @GetMapping("/panel")
    public Map<String, Object> panel(@RequestParam("type") String type) {
        // type is a required query parameter. If it is missing, Spring rejects the request before
        // this method runs, so that error never goes through success and its map shape.
        return success(() -> monitorService.panel(type));
    }


    @GetMapping("/trend")
    public Map<String, Object> trend(@RequestParam("targetId") Long targetId,
                                     @RequestParam("metricKey") String metricKey,
                                     @RequestParam(value = "rangeMinutes", required = false) Integer rangeMinutes) {
        // targetId and metricKey are required, while rangeMinutes may be absent and is passed on
        // as null.
        return success(() -> monitorService.trend(targetId, metricKey, rangeMinutes));
    }

    /**
     * Delegates with a null message, which the two-argument version treats as "add no message
     * key".
     */
    private Map<String, Object> success(Action action) {
        return success(null, action);
    }

    // Wraps the action's result in a response map; any exception becomes success=false with its message.
    private Map<String, Object> success(String message, Action action) {
        // A fresh map per call keeps responses independent across concurrent requests.
        Map<String, Object> resp = new HashMap<>();
        try {
            // The action runs before anything is put, so a throwing action leaves no success=true
            // or data entries behind. The catch block then fills in the failure keys alone.
            Object data = action.run();
            resp.put("success", true);
            // Null message and null data are left out entirely rather than stored as null values.
            // A delete therefore yields {success=true, message=...} and a list that returns null
            // yields just {success=true}.
            if (message != null) resp.put("message", message);
            if (data != null) resp.put("data", data);
        } catch (Exception e) {
            resp.put("success", false);
            // getMessage can be null, for example for a bare NullPointerException. In that case
            // the map holds success=false and a message key mapped to null.
            resp.put("message", e.getMessage());
        }
        return resp;
    }

    /**
     * run declares no checked exceptions, so the service calls inside these lambdas can fail only
     * with unchecked exceptions, and success catches them as Exception.
     */
    @FunctionalInterface
    private interface Action {
        Object run();
    }
}
