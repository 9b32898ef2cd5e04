/*
 * Serves the query access analysis screens. Each JSON endpoint passes its request parameters
 * unchanged to QueryAccessAnalysisService and wraps the returned value through respond. The export
 * endpoints instead build a CSV in memory and send it through TaskController.csv. Filters such as
 * keyword, originType, hitAcc and statuses arrive as optional strings and reach the service as
 * null when absent. The four kinds (metric, dimension, user, acceleration table) share the same
 * list, trend and export shape, except that every acceleration-table variant takes no hitAcc
 * filter.
 */
package com.rallavex.can.controller;

import com.rallavex.can.dto.QueryAccessAnalysisDTO;
import com.rallavex.can.service.QueryAccessAnalysisService;
import com.rallavex.can.util.CsvUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 查询访问分析 API：指标/维度/用户/加速表的列表、趋势、关联与 TopN，以及 CSV 导出；X-Tenant 限定租户。
 * 日期为 yyyyMMdd，空或非法时由服务取默认范围。
 */
@Controller
@RequestMapping("/api/query-access-analysis")
public class QueryAccessAnalysisController {

    @Autowired
    private QueryAccessAnalysisService service;

    /**
     * The only endpoint with no parameters; its result goes out unchanged as data.
     */
    @GetMapping("/origin-types")
    @ResponseBody
    public Map<String, Object> listOriginTypes() {
        return respond(() -> service.listOriginTypes());
    }

    /**
     * page and pageSize default to 1 and 20. Unlike in TaskController, they are passed on without
     * clamping, so a zero or negative value reaches the service as given. statuses is a single
     * string, so any splitting into several statuses is left to the service.
     */
    @GetMapping("/metrics")
    @ResponseBody
    public Map<String, Object> listMetrics(@RequestParam(required = false) String startDt,
                                           @RequestParam(required = false) String endDt,
                                           @RequestParam(required = false) String keyword,
                                           @RequestParam(required = false) String originType,
                                           @RequestParam(required = false) String hitAcc,
                                           @RequestParam(required = false) String statuses,
                                           @RequestParam(required = false) String sortBy,
                                           @RequestParam(required = false) String sortDir,
                                           @RequestParam(defaultValue = "1") int page,
                                           @RequestParam(defaultValue = "20") int pageSize) {
        return respond(() -> service.listMetrics(startDt, endDt, keyword, originType, hitAcc, statuses, sortBy,
                sortDir, page, pageSize));
    }

    /**
     * Same parameters and defaults as listMetrics, passed to the dimension listing in the same
     * order.
     */
    @GetMapping("/dimensions")
    @ResponseBody
    public Map<String, Object> listDimensions(@RequestParam(required = false) String startDt,
                                              @RequestParam(required = false) String endDt,
                                              @RequestParam(required = false) String keyword,
                                              @RequestParam(required = false) String originType,
                                              @RequestParam(required = false) String hitAcc,
                                              @RequestParam(required = false) String statuses,
                                              @RequestParam(required = false) String sortBy,
                                              @RequestParam(required = false) String sortDir,
                                              @RequestParam(defaultValue = "1") int page,
                                              @RequestParam(defaultValue = "20") int pageSize) {
        return respond(() -> service.listDimensions(startDt, endDt, keyword, originType, hitAcc, statuses, sortBy,
                sortDir, page, pageSize));
    }

    /**
     * Same shape again, applied to the user listing.
     */
    @GetMapping("/users")
    @ResponseBody
    public Map<String, Object> listUsers(@RequestParam(required = false) String startDt,
                                         @RequestParam(required = false) String endDt,
                                         @RequestParam(required = false) String keyword,
                                         @RequestParam(required = false) String originType,
                                         @RequestParam(required = false) String hitAcc,
                                         @RequestParam(required = false) String statuses,
                                         @RequestParam(required = false) String sortBy,
                                         @RequestParam(required = false) String sortDir,
                                         @RequestParam(defaultValue = "1") int page,
                                         @RequestParam(defaultValue = "20") int pageSize) {
        return respond(() -> service.listUsers(startDt, endDt, keyword, originType, hitAcc, statuses, sortBy,
                sortDir, page, pageSize));
    }

    /**
     * Acceleration tables take no hitAcc filter, so this service call has one argument fewer than
     * the other listings.
     */
    @GetMapping("/acc")
    @ResponseBody
    public Map<String, Object> listAcc(@RequestParam(required = false) String startDt,
                                       @RequestParam(required = false) String endDt,
                                       @RequestParam(required = false) String keyword,
                                       @RequestParam(required = false) String originType,
                                       @RequestParam(required = false) String statuses,
                                       @RequestParam(required = false) String sortBy,
                                       @RequestParam(required = false) String sortDir,
                                       @RequestParam(defaultValue = "1") int page,
                                       @RequestParam(defaultValue = "20") int pageSize) {
        return respond(() -> service.listAcc(startDt, endDt, keyword, originType, statuses, sortBy, sortDir, page,
                pageSize));
    }

    /**
     * metric is required, so a request without it is rejected by Spring with a 400 before the
     * handler runs, and no {success} map is returned. The filters match the listings, but there is
     * no sorting or paging.
     */
    @GetMapping("/metrics/trend")
    @ResponseBody
    public Map<String, Object> metricTrend(@RequestParam String metric,
                                           @RequestParam(required = false) String startDt,
                                           @RequestParam(required = false) String endDt,
                                           @RequestParam(required = false) String originType,
                                           @RequestParam(required = false) String hitAcc,
                                           @RequestParam(required = false) String statuses) {
        return respond(() -> service.metricTrend(metric, startDt, endDt, originType, hitAcc, statuses));
    }

    /**
     * The dimension counterpart of metricTrend, with the same required-parameter behaviour.
     */
    @GetMapping("/dimensions/trend")
    @ResponseBody
    public Map<String, Object> dimensionTrend(@RequestParam String dimension,
                                              @RequestParam(required = false) String startDt,
                                              @RequestParam(required = false) String endDt,
                                              @RequestParam(required = false) String originType,
                                              @RequestParam(required = false) String hitAcc,
                                              @RequestParam(required = false) String statuses) {
        return respond(() -> service.dimensionTrend(dimension, startDt, endDt, originType, hitAcc, statuses));
    }

    /**
     * userId is required; the remaining filters are optional and passed on as null when absent.
     */
    @GetMapping("/users/trend")
    @ResponseBody
    public Map<String, Object> userTrend(@RequestParam String userId,
                                         @RequestParam(required = false) String startDt,
                                         @RequestParam(required = false) String endDt,
                                         @RequestParam(required = false) String originType,
                                         @RequestParam(required = false) String hitAcc,
                                         @RequestParam(required = false) String statuses) {
        return respond(() -> service.userTrend(userId, startDt, endDt, originType, hitAcc, statuses));
    }

    /**
     * Like the other trend endpoints but without hitAcc, matching the acceleration-table listing.
     */
    @GetMapping("/acc/trend")
    @ResponseBody
    public Map<String, Object> accTrend(@RequestParam String acc,
                                        @RequestParam(required = false) String startDt,
                                        @RequestParam(required = false) String endDt,
                                        @RequestParam(required = false) String originType,
                                        @RequestParam(required = false) String statuses) {
        return respond(() -> service.accTrend(acc, startDt, endDt, originType, statuses));
    }

    /**
     * topN defaults to 10 and is not bounded here. Besides the key, these relation endpoints take
     * only the date range, with no origin, hit or status filter.
     */
    @GetMapping("/metrics/related-metrics")
    @ResponseBody
    public Map<String, Object> relatedMetricsByUsers(@RequestParam String metric,
                                                     @RequestParam(required = false) String startDt,
                                                     @RequestParam(required = false) String endDt,
                                                     @RequestParam(defaultValue = "10") int topN) {
        return respond(() -> service.relatedMetricsByUsers(metric, startDt, endDt, topN));
    }

    /**
     * Same parameters as relatedMetricsByUsers, starting from a metric and asking the service for
     * dimensions instead.
     */
    @GetMapping("/metrics/related-dimensions")
    @ResponseBody
    public Map<String, Object> relatedDimensionsByMetric(@RequestParam String metric,
                                                         @RequestParam(required = false) String startDt,
                                                         @RequestParam(required = false) String endDt,
                                                         @RequestParam(defaultValue = "10") int topN) {
        return respond(() -> service.relatedDimensionsByMetric(metric, startDt, endDt, topN));
    }

    /**
     * Starts from a dimension and asks for metrics, with the same topN default of 10.
     */
    @GetMapping("/dimensions/related-metrics")
    @ResponseBody
    public Map<String, Object> relatedMetricsByDimension(@RequestParam String dimension,
                                                         @RequestParam(required = false) String startDt,
                                                         @RequestParam(required = false) String endDt,
                                                         @RequestParam(defaultValue = "10") int topN) {
        return respond(() -> service.relatedMetricsByDimension(dimension, startDt, endDt, topN));
    }

    /**
     * Unlike the relation endpoints, this one also accepts originType and statuses, but still no
     * hitAcc.
     */
    @GetMapping("/users/top-metrics")
    @ResponseBody
    public Map<String, Object> userTopMetrics(@RequestParam String userId,
                                              @RequestParam(required = false) String startDt,
                                              @RequestParam(required = false) String endDt,
                                              @RequestParam(required = false) String originType,
                                              @RequestParam(required = false) String statuses,
                                              @RequestParam(defaultValue = "10") int topN) {
        return respond(() -> service.userTopMetrics(userId, startDt, endDt, originType, statuses, topN));
    }

    /**
     * Takes the listing filters without sort or paging, plus topN (default 10), and hands them to
     * metricGrainTrend.
     */
    @GetMapping("/metrics/grain-trend")
    @ResponseBody
    public Map<String, Object> metricGrainTrend(@RequestParam(required = false) String startDt,
                                                @RequestParam(required = false) String endDt,
                                                @RequestParam(required = false) String keyword,
                                                @RequestParam(required = false) String originType,
                                                @RequestParam(required = false) String hitAcc,
                                                @RequestParam(required = false) String statuses,
                                                @RequestParam(defaultValue = "10") int topN) {
        return respond(() -> service.metricGrainTrend(startDt, endDt, keyword, originType, hitAcc, statuses, topN));
    }

    /**
     * Takes the listing filters and sort parameters but no page or pageSize; the rows come from
     * service.exportMetrics. The result is not wrapped by respond, so a service or writer
     * exception propagates out of the handler instead of becoming a success false map.
     */
    @GetMapping("/metrics/export")
    public ResponseEntity<byte[]> exportMetrics(@RequestParam(required = false) String startDt,
                                                @RequestParam(required = false) String endDt,
                                                @RequestParam(required = false) String keyword,
                                                @RequestParam(required = false) String originType,
                                                @RequestParam(required = false) String hitAcc,
                                                @RequestParam(required = false) String statuses,
                                                @RequestParam(required = false) String sortBy,
                                                @RequestParam(required = false) String sortDir) throws IOException {
        StringWriter w = new StringWriter();
        // The header has fifteen columns, and the cells call below lists the getters in the same
        // order. Adding or moving a column means changing both together.
        CsvUtils.writeRow(w, Arrays.asList("指标", "显示名", "使用次数", "成功次数", "失败次数", "平均耗时(ms)",
                "最大耗时(ms)", "最小耗时(ms)", "P90(ms)", "P95(ms)", "P99(ms)", "命中加速次数", "未命中次数", "命中率", "失败率"));
        for (QueryAccessAnalysisDTO.MetricStatsRow r : service.exportMetrics(startDt, endDt, keyword, originType,
                hitAcc, statuses, sortBy, sortDir)) {
            // cells turns null values into empty strings, so a row with missing statistics still
            // has fifteen fields and stays aligned with the header.
            CsvUtils.writeRow(w, cells(r.getMetric(), r.getDisplayName(), r.getUsageCount(), r.getSuccessCount(),
                    r.getFailedCount(), r.getAvgCost(), r.getMaxCost(), r.getMinCost(), r.getP90Ms(), r.getP95Ms(),
                    r.getP99Ms(), r.getHitCount(), r.getMissCount(), r.getHitRate(), r.getFailRate()));
        }
        // The helper sets the attachment header with this fixed ASCII filename and sends the text
        // encoded as UTF-8.
        return TaskController.csv(w.toString(), "metrics.csv");
    }

    /**
     * Mirrors exportMetrics: the columns are the same apart from the first, and exceptions behave
     * the same way.
     */
    @GetMapping("/dimensions/export")
    public ResponseEntity<byte[]> exportDimensions(@RequestParam(required = false) String startDt,
                                                   @RequestParam(required = false) String endDt,
                                                   @RequestParam(required = false) String keyword,
                                                   @RequestParam(required = false) String originType,
                                                   @RequestParam(required = false) String hitAcc,
                                                   @RequestParam(required = false) String statuses,
                                                   @RequestParam(required = false) String sortBy,
                                                   @RequestParam(required = false) String sortDir) throws IOException {
        StringWriter w = new StringWriter();
        CsvUtils.writeRow(w, Arrays.asList("维度", "显示名", "使用次数", "成功次数", "失败次数", "平均耗时(ms)",
                "最大耗时(ms)", "最小耗时(ms)", "P90(ms)", "P95(ms)", "P99(ms)", "命中加速次数", "未命中次数", "命中率", "失败率"));
        for (QueryAccessAnalysisDTO.DimensionStatsRow r : service.exportDimensions(startDt, endDt, keyword,
                originType, hitAcc, statuses, sortBy, sortDir)) {
            CsvUtils.writeRow(w, cells(r.getDimension(), r.getDisplayName(), r.getUsageCount(), r.getSuccessCount(),
                    r.getFailedCount(), r.getAvgCost(), r.getMaxCost(), r.getMinCost(), r.getP90Ms(), r.getP95Ms(),
                    r.getP99Ms(), r.getHitCount(), r.getMissCount(), r.getHitRate(), r.getFailRate()));
        }
        return TaskController.csv(w.toString(), "dimensions.csv");
    }

    /**
     * The same fifteen-column layout, keyed by user ID.
     */
    @GetMapping("/users/export")
    public ResponseEntity<byte[]> exportUsers(@RequestParam(required = false) String startDt,
                                              @RequestParam(required = false) String endDt,
                                              @RequestParam(required = false) String keyword,
                                              @RequestParam(required = false) String originType,
                                              @RequestParam(required = false) String hitAcc,
                                              @RequestParam(required = false) String statuses,
                                              @RequestParam(required = false) String sortBy,
                                              @RequestParam(required = false) String sortDir) throws IOException {
        StringWriter w = new StringWriter();
        CsvUtils.writeRow(w, Arrays.asList("用户ID", "显示名", "使用次数", "成功次数", "失败次数", "平均耗时(ms)",
                "最大耗时(ms)", "最小耗时(ms)", "P90(ms)", "P95(ms)", "P99(ms)", "命中加速次数", "未命中次数", "命中率", "失败率"));
        for (QueryAccessAnalysisDTO.UserStatsRow r : service.exportUsers(startDt, endDt, keyword, originType, hitAcc,
                statuses, sortBy, sortDir)) {
            CsvUtils.writeRow(w, cells(r.getUserId(), r.getDisplayName(), r.getUsageCount(), r.getSuccessCount(),
                    r.getFailedCount(), r.getAvgCost(), r.getMaxCost(), r.getMinCost(), r.getP90Ms(), r.getP95Ms(),
                    r.getP99Ms(), r.getHitCount(), r.getMissCount(), r.getHitRate(), r.getFailRate()));
        }
        return TaskController.csv(w.toString(), "users.csv");
    }

    /**
     * The acceleration-table export drops the hitAcc filter and the hit count, miss count and hit
     * rate columns.
     */
    @GetMapping("/acc/export")
    public ResponseEntity<byte[]> exportAcc(@RequestParam(required = false) String startDt,
                                            @RequestParam(required = false) String endDt,
                                            @RequestParam(required = false) String keyword,
                                            @RequestParam(required = false) String originType,
                                            @RequestParam(required = false) String statuses,
                                            @RequestParam(required = false) String sortBy,
                                            @RequestParam(required = false) String sortDir) throws IOException {
        StringWriter w = new StringWriter();
        // Twelve header columns here, matched by twelve values in the cells call below.
        CsvUtils.writeRow(w, Arrays.asList("加速表", "显示名", "使用次数", "成功次数", "失败次数", "平均耗时(ms)",
                "最大耗时(ms)", "最小耗时(ms)", "P90(ms)", "P95(ms)", "P99(ms)", "失败率"));
        for (QueryAccessAnalysisDTO.AccStatsRow r : service.exportAcc(startDt, endDt, keyword, originType, statuses,
                sortBy, sortDir)) {
            CsvUtils.writeRow(w, cells(r.getAcc(), r.getDisplayName(), r.getUsageCount(), r.getSuccessCount(),
                    r.getFailedCount(), r.getAvgCost(), r.getMaxCost(), r.getMinCost(), r.getP90Ms(), r.getP95Ms(),
                    r.getP99Ms(), r.getFailRate()));
        }
        return TaskController.csv(w.toString(), "acc.csv");
    }

    /**
     * Converts each value with String.valueOf and maps null to an empty cell; for example ("m1",
     * null, 42) becomes ["m1", "", "42"]. The list comes from Stream.toList and cannot be
     * modified.
     */
    private static List<String> cells(Object... values) {
        return Arrays.stream(values).map(v -> v == null ? "" : String.valueOf(v)).toList();
    }

    private static Map<String, Object> respond(Supplier<Object> call) {
        Map<String, Object> result = new HashMap<>();
        try {
            // success is stored before the call and overwritten with false in the catch, so a
            // thrown exception always leaves it false.
            result.put("success", true);
            // If get throws, this put never runs, so a failed reply has no data key. A null result
            // is still stored as data: null, unlike with the helpers in AlertChannelController and
            // LogController.
            result.put("data", call.get());
        } catch (Exception e) {
            result.put("success", false);
            // This is the exception's own message, which is null for exceptions built without one.
            result.put("message", e.getMessage());
        }
        return result;
    }
}
