/*
 * Serves read-only analysis of query and access records, grouped by metric, dimension, acc value
 * and user. Each public method turns its raw string filters into fixed forms, reads the tenant id
 * from UserContextHolder, and passes everything to QueryAccessAnalysisMapper. Dates are yyyyMMdd
 * strings; if either bound is invalid, the pair is replaced by a default window ending today. That
 * window is 30 days for metric, related, user and grain-trend views, 7 days for dimension and acc
 * trends, and one day for dimension and acc lists and exports. List methods clamp paging, run a
 * count query and a page query with the same filters, and then fill derived rates on the rows;
 * export methods apply the same filters without paging. The service holds no mutable state of its
 * own, only the injected mapper and a shared immutable formatter.
 */
package com.rallavex.can.service;

import com.rallavex.can.context.UserContextHolder;
import com.rallavex.can.dto.QueryAccessAnalysisDTO;
import com.rallavex.can.mapper.QueryAccessAnalysisMapper;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 查询与访问分析 Service
 */
@Service
public class QueryAccessAnalysisService {

    /**
     * The single date format for every bound, every generated trend key and every parse in this
     * class. Bounds sent to the mapper and keys matched against mapper rows must use this same
     * compact eight-digit form.
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd");

    /**
     * Spring injects this through the field, and every query in the class goes through it. There
     * is no constructor, so a test must set the field itself before calling any method.
     */
    @Autowired
    private QueryAccessAnalysisMapper queryAccessAnalysisMapper;

    /**
     * Lists the distinct origin types for the current tenant, for use as choices in the originType
     * filter.
     */
    public List<String> listOriginTypes() {
        String tenantId = UserContextHolder.optionalTenantId();
        List<String> rows = queryAccessAnalysisMapper.selectDistinctOriginTypes(tenantId);
        // A null result from the mapper becomes an empty list, so callers never need a null check.
        if (rows == null) return List.of();
        // Trimming happens before the blank filter and before distinct, so " A" and "A" merge into
        // one entry and whitespace-only values are dropped. First-seen order is kept, and the
        // result from toList cannot be modified.
        return rows.stream()
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(s -> !s.isBlank())
                .distinct()
                .toList();
    }

    /**
     * Returns one page of per-metric statistics. The page size is clamped to 1..200, the page
     * number is at least 1, and the total comes from a separate count query that uses the same
     * filters.
     */
    public QueryAccessAnalysisDTO.PagedResponse<QueryAccessAnalysisDTO.MetricStatsRow> listMetrics(
            String startDt,
            String endDt,
            String keyword,
            String originType,
            String hitAcc,
            String statuses,
            String sortBy,
            String sortDir,
            int page,
            int pageSize
    ) {
        // If either bound is missing or malformed, both bounds are replaced by the 30 days ending
        // today, so one valid bound on its own is discarded.
        String[] range = normalizeRange(startDt, endDt, 30);
        startDt = range[0];
        endDt = range[1];
        String tenantId = UserContextHolder.optionalTenantId();
        String origin = normalizeOriginType(originType);
        String hitAccMode = normalizeHitAcc(hitAcc);
        // A null or blank statuses value becomes SUCCESS and FAIL, so the mapper always receives a
        // list rather than null.
        List<String> statusList = parseStatuses(statuses);
        // The size is clamped before the offset is computed, so the offset matches the page size
        // actually used. For example, pageSize 500 and page 3 become size 200 and offset 400;
        // pageSize 0 becomes 1.
        pageSize = Math.max(1, Math.min(pageSize, 200));
        page = Math.max(1, page);
        int offset = (page - 1) * pageSize;

        // The count uses the same seven filters as the page query but no sort, so total describes
        // the whole filtered set, not just this page.
        long total = queryAccessAnalysisMapper.countMetrics(startDt, endDt, tenantId, keyword, origin, hitAccMode, statusList);
        // Sort field and direction reach the mapper only as whitelisted values: one of eight field
        // names, and "asc" or "desc".
        List<QueryAccessAnalysisDTO.MetricStatsRow> items = queryAccessAnalysisMapper.selectMetricsPage(
                startDt,
                endDt,
                tenantId,
                keyword,
                origin,
                hitAccMode,
                statusList,
                normalizeSortBy(sortBy),
                normalizeSortDir(sortDir),
                pageSize,
                offset
        );
        // Fills failRate and hitRate on the fetched rows in place, after the query, because the
        // mapper returns only raw counts.
        enrichMetricStats(items);

        QueryAccessAnalysisDTO.PagedResponse<QueryAccessAnalysisDTO.MetricStatsRow> resp =
                new QueryAccessAnalysisDTO.PagedResponse<>();
        resp.setPage(page);
        resp.setPageSize(pageSize);
        resp.setTotal(total);
        // items is enriched before this null check; enrichMetricStats itself returns early on
        // null, so the order is harmless.
        resp.setItems(items == null ? List.of() : items);
        return resp;
    }

    /**
     * Returns the same filtered and sorted metric rows as listMetrics but without paging, so the
     * whole result set is loaded into memory at once.
     */
    public List<QueryAccessAnalysisDTO.MetricStatsRow> exportMetrics(
            String startDt,
            String endDt,
            String keyword,
            String originType,
            String hitAcc,
            String statuses,
            String sortBy,
            String sortDir
    ) {
        String[] range = normalizeRange(startDt, endDt, 30);
        startDt = range[0];
        endDt = range[1];
        String tenantId = UserContextHolder.optionalTenantId();
        String origin = normalizeOriginType(originType);
        String hitAccMode = normalizeHitAcc(hitAcc);
        List<String> statusList = parseStatuses(statuses);
        // There is no count query here, because the export carries no total; the list length is
        // the total.
        List<QueryAccessAnalysisDTO.MetricStatsRow> items = queryAccessAnalysisMapper.selectMetricsAll(
                startDt,
                endDt,
                tenantId,
                keyword,
                origin,
                hitAccMode,
                statusList,
                normalizeSortBy(sortBy),
                normalizeSortDir(sortDir)
        );
        enrichMetricStats(items);
        return items == null ? List.of() : items;
    }

    /**
     * 指标按日趋势（区间内逐日），并计算每日失败率。
     */
    public List<QueryAccessAnalysisDTO.MetricTrendPoint> metricTrend(
            String metric,
            String startDt,
            String endDt,
            String originType,
            String hitAcc,
            String statuses
    ) {
        // A null or blank metric returns an empty list before any date handling or query runs.
        if (metric == null || metric.isBlank()) return List.of();
        String[] range = normalizeRange(startDt, endDt, 30);
        startDt = range[0];
        endDt = range[1];

        String tenantId = UserContextHolder.optionalTenantId();
        String origin = normalizeOriginType(originType);
        String hitAccMode = normalizeHitAcc(hitAcc);
        List<String> statusList = parseStatuses(statuses);

        // The metric is trimmed before it is sent, so padded input matches stored names.
        List<QueryAccessAnalysisDTO.MetricTrendPoint> points =
                queryAccessAnalysisMapper.selectMetricTrend(
                        metric.trim(),
                        startDt,
                        endDt,
                        tenantId,
                        origin,
                        hitAccMode,
                        statusList
                );
        if (points == null) return List.of();
        for (QueryAccessAnalysisDTO.MetricTrendPoint p : points) {
            long usage = p.getUsageCount();
            long failed = p.getFailedCount();
            // Each day's fail rate is failed divided by usage, and 0 when usage is zero or
            // negative. For example, 2 failures in 8 uses gives 0.25.
            p.setFailRate(usage <= 0 ? 0D : (failed * 1D) / (usage * 1D));
        }
        return points;
    }

    /**
     * 指标相关指标（按 user_id 归因）。
     */
    public List<QueryAccessAnalysisDTO.RelatedMetricRow> relatedMetricsByUsers(
            String metric,
            String startDt,
            String endDt,
            int topN
    ) {
        // Attribution here filters only by metric, date range and tenant. Unlike the trend
        // methods, it takes no origin, hit or status filters.
        if (metric == null || metric.isBlank()) return List.of();
        String[] range = normalizeRange(startDt, endDt, 30);
        startDt = range[0];
        endDt = range[1];
        String tenantId = UserContextHolder.optionalTenantId();
        // topN is clamped to 1..200, so 0 or a negative value asks for one row and 1000 asks for
        // 200.
        topN = Math.max(1, Math.min(topN, 200));
        List<QueryAccessAnalysisDTO.RelatedMetricRow> rows =
                queryAccessAnalysisMapper.selectRelatedMetricsByUsers(metric.trim(), startDt, endDt, tenantId, topN);
        return rows == null ? List.of() : rows;
    }

    /**
     * 指标关联维度。
     */
    public List<QueryAccessAnalysisDTO.MetricRelatedDimensionRow> relatedDimensionsByMetric(
            String metric,
            String startDt,
            String endDt,
            int topN
    ) {
        // A blank metric short-circuits to an empty list, just as it does in
        // relatedMetricsByUsers.
        if (metric == null || metric.isBlank()) return List.of();
        String[] range = normalizeRange(startDt, endDt, 30);
        startDt = range[0];
        endDt = range[1];
        String tenantId = UserContextHolder.optionalTenantId();
        topN = Math.max(1, Math.min(topN, 200));
        List<QueryAccessAnalysisDTO.MetricRelatedDimensionRow> rows =
                queryAccessAnalysisMapper.selectRelatedDimensionsByMetric(metric.trim(), startDt, endDt, tenantId, topN);
        return rows == null ? List.of() : rows;
    }

    /**
     * 维度反查相关指标。
     */
    public List<QueryAccessAnalysisDTO.DimensionRelatedMetricRow> relatedMetricsByDimension(
            String dimension,
            String startDt,
            String endDt,
            int topN
    ) {
        // The dimension value is checked for blank here and trimmed when it is passed to the
        // mapper, the same way metric names are handled.
        if (dimension == null || dimension.isBlank()) return List.of();
        String[] range = normalizeRange(startDt, endDt, 30);
        startDt = range[0];
        endDt = range[1];
        String tenantId = UserContextHolder.optionalTenantId();
        topN = Math.max(1, Math.min(topN, 200));
        List<QueryAccessAnalysisDTO.DimensionRelatedMetricRow> rows =
                queryAccessAnalysisMapper.selectRelatedMetricsByDimension(dimension.trim(), startDt, endDt, tenantId, topN);
        return rows == null ? List.of() : rows;
    }

    /**
     * 维度统计（分页）。
     */
    public QueryAccessAnalysisDTO.PagedResponse<QueryAccessAnalysisDTO.DimensionStatsRow> listDimensions(
            String startDt,
            String endDt,
            String keyword,
            String originType,
            String hitAcc,
            String statuses,
            String sortBy,
            String sortDir,
            int page,
            int pageSize
    ) {
        // With no valid bounds, the default window is today alone, because defaultDays 1 gives a
        // start offset of zero days.
        String[] range = normalizeRange(startDt, endDt, 1); // 单日优先
        startDt = range[0];
        endDt = range[1];

        String tenantId = UserContextHolder.optionalTenantId();
        String origin = normalizeOriginType(originType);
        String hitAccMode = normalizeHitAcc(hitAcc);
        List<String> statusList = parseStatuses(statuses);

        pageSize = Math.max(1, Math.min(pageSize, 200));
        page = Math.max(1, page);
        int offset = (page - 1) * pageSize;

        // The count and the page use the same filters, so the total lines up with the pages the
        // client steps through.
        long total = queryAccessAnalysisMapper.countDimensions(startDt, endDt, tenantId, keyword, origin, hitAccMode, statusList);
        List<QueryAccessAnalysisDTO.DimensionStatsRow> items = queryAccessAnalysisMapper.selectDimensionsPage(
                startDt,
                endDt,
                tenantId,
                keyword,
                origin,
                hitAccMode,
                statusList,
                normalizeSortBy(sortBy),
                normalizeSortDir(sortDir),
                pageSize,
                offset
        );
        // Dimension rows get both failRate and hitRate, the same way metric rows do.
        enrichDimensionStats(items);

        QueryAccessAnalysisDTO.PagedResponse<QueryAccessAnalysisDTO.DimensionStatsRow> resp =
                new QueryAccessAnalysisDTO.PagedResponse<>();
        resp.setPage(page);
        resp.setPageSize(pageSize);
        resp.setTotal(total);
        resp.setItems(items == null ? List.of() : items);
        return resp;
    }

    /**
     * Same filters and one-day default window as listDimensions, but with no paging and no total.
     */
    public List<QueryAccessAnalysisDTO.DimensionStatsRow> exportDimensions(
            String startDt,
            String endDt,
            String keyword,
            String originType,
            String hitAcc,
            String statuses,
            String sortBy,
            String sortDir
    ) {
        String[] range = normalizeRange(startDt, endDt, 1);
        startDt = range[0];
        endDt = range[1];
        String tenantId = UserContextHolder.optionalTenantId();
        String origin = normalizeOriginType(originType);
        String hitAccMode = normalizeHitAcc(hitAcc);
        List<String> statusList = parseStatuses(statuses);
        List<QueryAccessAnalysisDTO.DimensionStatsRow> items = queryAccessAnalysisMapper.selectDimensionsAll(
                startDt,
                endDt,
                tenantId,
                keyword,
                origin,
                hitAccMode,
                statusList,
                normalizeSortBy(sortBy),
                normalizeSortDir(sortDir)
        );
        enrichDimensionStats(items);
        return items == null ? List.of() : items;
    }

    /**
     * 维度使用趋势（区间内逐日）。
     */
    public List<QueryAccessAnalysisDTO.DimensionTrendPoint> dimensionTrend(
            String dimension,
            String startDt,
            String endDt,
            String originType,
            String hitAcc,
            String statuses
    ) {
        // A blank dimension returns an empty list before any query runs.
        if (dimension == null || dimension.isBlank()) return List.of();
        // Dimension trends default to the 7 days ending today, shorter than the 30-day default
        // used by metric and user trends.
        String[] range = normalizeRange(startDt, endDt, 7);
        startDt = range[0];
        endDt = range[1];

        String tenantId = UserContextHolder.optionalTenantId();
        String origin = normalizeOriginType(originType);
        String hitAccMode = normalizeHitAcc(hitAcc);
        List<String> statusList = parseStatuses(statuses);

        List<QueryAccessAnalysisDTO.DimensionTrendPoint> points =
                queryAccessAnalysisMapper.selectDimensionTrend(
                        dimension.trim(),
                        startDt,
                        endDt,
                        tenantId,
                        origin,
                        hitAccMode,
                        statusList
                );
        return points == null ? List.of() : points;
    }

    /**
     * The acc list has no hitAcc filter, because acc statistics are grouped by acc itself; rows
     * get only a fail rate.
     */
    public QueryAccessAnalysisDTO.PagedResponse<QueryAccessAnalysisDTO.AccStatsRow> listAcc(
            String startDt,
            String endDt,
            String keyword,
            String originType,
            String statuses,
            String sortBy,
            String sortDir,
            int page,
            int pageSize
    ) {
        // By default this covers one day, the same as the dimension list.
        String[] range = normalizeRange(startDt, endDt, 1); // 单日优先
        startDt = range[0];
        endDt = range[1];

        String tenantId = UserContextHolder.optionalTenantId();
        String origin = normalizeOriginType(originType);
        List<String> statusList = parseStatuses(statuses);

        pageSize = Math.max(1, Math.min(pageSize, 200));
        page = Math.max(1, page);
        int offset = (page - 1) * pageSize;

        // The count uses six filters, one fewer than the metric, dimension and user counts,
        // because hitAcc is absent.
        long total = queryAccessAnalysisMapper.countAcc(startDt, endDt, tenantId, keyword, origin, statusList);
        List<QueryAccessAnalysisDTO.AccStatsRow> items =
                queryAccessAnalysisMapper.selectAccPage(
                        startDt,
                        endDt,
                        tenantId,
                        keyword,
                        origin,
                        statusList,
                        normalizeSortBy(sortBy),
                        normalizeSortDir(sortDir),
                        pageSize,
                        offset
                );
        // Only failRate is derived here; acc rows get no hit rate.
        enrichAccStats(items);

        QueryAccessAnalysisDTO.PagedResponse<QueryAccessAnalysisDTO.AccStatsRow> resp = new QueryAccessAnalysisDTO.PagedResponse<>();
        resp.setPage(page);
        resp.setPageSize(pageSize);
        resp.setTotal(total);
        resp.setItems(items == null ? List.of() : items);
        return resp;
    }

    /**
     * The unpaged counterpart of listAcc, with the same filters, the same one-day default and the
     * same enrichment.
     */
    public List<QueryAccessAnalysisDTO.AccStatsRow> exportAcc(
            String startDt,
            String endDt,
            String keyword,
            String originType,
            String statuses,
            String sortBy,
            String sortDir
    ) {
        String[] range = normalizeRange(startDt, endDt, 1);
        startDt = range[0];
        endDt = range[1];
        String tenantId = UserContextHolder.optionalTenantId();
        String origin = normalizeOriginType(originType);
        List<String> statusList = parseStatuses(statuses);

        List<QueryAccessAnalysisDTO.AccStatsRow> items =
                queryAccessAnalysisMapper.selectAccAll(
                        startDt,
                        endDt,
                        tenantId,
                        keyword,
                        origin,
                        statusList,
                        normalizeSortBy(sortBy),
                        normalizeSortDir(sortDir)
                );
        enrichAccStats(items);
        return items == null ? List.of() : items;
    }

    /**
     * 按 acc 的使用趋势（区间内逐日）。
     */
    public List<QueryAccessAnalysisDTO.AccTrendPoint> accTrend(
            String acc,
            String startDt,
            String endDt,
            String originType,
            String statuses
    ) {
        // A blank acc returns an empty list before any query runs; the value is trimmed before it
        // is used.
        if (acc == null || acc.isBlank()) return List.of();
        // The default window is the 7 days ending today, matching dimensionTrend.
        String[] range = normalizeRange(startDt, endDt, 7);
        startDt = range[0];
        endDt = range[1];

        String tenantId = UserContextHolder.optionalTenantId();
        String origin = normalizeOriginType(originType);
        List<String> statusList = parseStatuses(statuses);

        List<QueryAccessAnalysisDTO.AccTrendPoint> points =
                queryAccessAnalysisMapper.selectAccTrend(
                        acc.trim(),
                        startDt,
                        endDt,
                        tenantId,
                        origin,
                        statusList
                );
        return points == null ? List.of() : points;
    }

    /**
     * Returns one page of per-user statistics, with a 30-day default window and both rates filled
     * in.
     */
    public QueryAccessAnalysisDTO.PagedResponse<QueryAccessAnalysisDTO.UserStatsRow> listUsers(
            String startDt,
            String endDt,
            String keyword,
            String originType,
            String hitAcc,
            String statuses,
            String sortBy,
            String sortDir,
            int page,
            int pageSize
    ) {
        String[] range = normalizeRange(startDt, endDt, 30);
        startDt = range[0];
        endDt = range[1];

        String tenantId = UserContextHolder.optionalTenantId();
        String origin = normalizeOriginType(originType);
        String hitAccMode = normalizeHitAcc(hitAcc);
        List<String> statusList = parseStatuses(statuses);

        pageSize = Math.max(1, Math.min(pageSize, 200));
        page = Math.max(1, page);
        int offset = (page - 1) * pageSize;

        // The total comes from its own count query with the same filters as the page query.
        long total = queryAccessAnalysisMapper.countUsers(startDt, endDt, tenantId, keyword, origin, hitAccMode, statusList);
        List<QueryAccessAnalysisDTO.UserStatsRow> items = queryAccessAnalysisMapper.selectUsersPage(
                startDt,
                endDt,
                tenantId,
                keyword,
                origin,
                hitAccMode,
                statusList,
                normalizeSortBy(sortBy),
                normalizeSortDir(sortDir),
                pageSize,
                offset
        );
        // User rows get failRate and hitRate in place, using the same formulas as the metric rows.
        enrichUserStats(items);

        QueryAccessAnalysisDTO.PagedResponse<QueryAccessAnalysisDTO.UserStatsRow> resp =
                new QueryAccessAnalysisDTO.PagedResponse<>();
        resp.setPage(page);
        resp.setPageSize(pageSize);
        resp.setTotal(total);
        resp.setItems(items == null ? List.of() : items);
        return resp;
    }

    /**
     * The unpaged counterpart of listUsers, with the same filters, sort and enrichment.
     */
    public List<QueryAccessAnalysisDTO.UserStatsRow> exportUsers(
            String startDt,
            String endDt,
            String keyword,
            String originType,
            String hitAcc,
            String statuses,
            String sortBy,
            String sortDir
    ) {
        String[] range = normalizeRange(startDt, endDt, 30);
        startDt = range[0];
        endDt = range[1];
        String tenantId = UserContextHolder.optionalTenantId();
        String origin = normalizeOriginType(originType);
        String hitAccMode = normalizeHitAcc(hitAcc);
        List<String> statusList = parseStatuses(statuses);
        List<QueryAccessAnalysisDTO.UserStatsRow> items = queryAccessAnalysisMapper.selectUsersAll(
                startDt,
                endDt,
                tenantId,
                keyword,
                origin,
                hitAccMode,
                statusList,
                normalizeSortBy(sortBy),
                normalizeSortDir(sortDir)
        );
        enrichUserStats(items);
        return items == null ? List.of() : items;
    }

    /**
     * 用户使用趋势（区间内逐日）。
     */
    public List<QueryAccessAnalysisDTO.UserTrendPoint> userTrend(
            String userId,
            String startDt,
            String endDt,
            String originType,
            String hitAcc,
            String statuses
    ) {
        // A null or blank userId returns an empty list; otherwise the id is trimmed before it
        // reaches the mapper.
        if (userId == null || userId.isBlank()) return List.of();
        String[] range = normalizeRange(startDt, endDt, 30);
        startDt = range[0];
        endDt = range[1];

        String tenantId = UserContextHolder.optionalTenantId();
        String origin = normalizeOriginType(originType);
        String hitAccMode = normalizeHitAcc(hitAcc);
        List<String> statusList = parseStatuses(statuses);

        List<QueryAccessAnalysisDTO.UserTrendPoint> points =
                queryAccessAnalysisMapper.selectUserTrend(
                        userId.trim(),
                        startDt,
                        endDt,
                        tenantId,
                        origin,
                        hitAccMode,
                        statusList
                );
        // The daily points are returned as the mapper produced them, with no derived fields added.
        return points == null ? List.of() : points;
    }

    /**
     * 用户 TopN 使用指标（区间内汇总）。
     */
    public List<QueryAccessAnalysisDTO.UserTopMetricRow> userTopMetrics(
            String userId,
            String startDt,
            String endDt,
            String originType,
            String statuses,
            int topN
    ) {
        // Returns an empty list without querying when no user is given.
        if (userId == null || userId.isBlank()) return List.of();
        String[] range = normalizeRange(startDt, endDt, 30);
        startDt = range[0];
        endDt = range[1];

        String tenantId = UserContextHolder.optionalTenantId();
        String origin = normalizeOriginType(originType);
        List<String> statusList = parseStatuses(statuses);
        // The same 1..200 clamp as the related-row methods applies, even though the result belongs
        // to a single user.
        topN = Math.max(1, Math.min(topN, 200));

        List<QueryAccessAnalysisDTO.UserTopMetricRow> rows =
                queryAccessAnalysisMapper.selectUserTopMetrics(
                        userId.trim(),
                        startDt,
                        endDt,
                        tenantId,
                        origin,
                        statusList,
                        topN
                );
        return rows == null ? List.of() : rows;
    }

    /**
     * 指标粒度使用趋势（区间内逐日）：查询当前筛选条件下 Top N 指标的每日使用次数。
     * series 的 name 为指标名，dates 与每条 series 的 data 一一对应。
     */
    public QueryAccessAnalysisDTO.MetricGrainTrendResponse metricGrainTrend(
            String startDt,
            String endDt,
            String keyword,
            String originType,
            String hitAcc,
            String statuses,
            int topN
    ) {
        // The default window is the 30 days ending today, so the default chart has 30 date keys.
        String[] range = normalizeRange(startDt, endDt, 30);
        startDt = range[0];
        endDt = range[1];

        String tenantId = UserContextHolder.optionalTenantId();
        String origin = normalizeOriginType(originType);
        String hitAccMode = normalizeHitAcc(hitAcc);
        List<String> statusList = parseStatuses(statuses);
        // Clamped to 1..20, a tighter cap than the 200 used elsewhere, because each chosen metric
        // becomes its own chart series.
        int n = Math.max(1, Math.min(topN, 20));

        // First query: pick the top n metric names under the current filters; their order sets the
        // order of the series.
        List<String> metrics = queryAccessAnalysisMapper.selectTopMetrics(
                startDt, endDt, tenantId, keyword, origin, hitAccMode, statusList, n
        );
        // With no metrics there is nothing to chart, and the daily-count query below is skipped.
        if (metrics == null) metrics = List.of();

        // dates：逐日生成，每天都有一个点
        List<String> dates = generateDateKeys(startDt, endDt);

        // 指标每日使用次数：缺失的日期补 0，与 dates 对齐
        List<QueryAccessAnalysisDTO.MetricDailyCountRow> rows =
                metrics.isEmpty() ? List.of()
                        : queryAccessAnalysisMapper.selectMetricDailyCounts(startDt, endDt, tenantId, origin, hitAccMode, statusList, metrics);

        // Index of metric, then date key, then usage count, so each (metric, date) cell can be
        // looked up as the date keys are walked.
        Map<String, Map<String, Long>> metricToDtCount = new HashMap<>();
        if (rows != null) {
            for (QueryAccessAnalysisDTO.MetricDailyCountRow r : rows) {
                // Rows missing a metric or a date cannot be placed in the grid, so they are
                // skipped.
                if (r == null || r.getMetric() == null || r.getDt() == null) continue;
                // If the mapper returns two rows for the same metric and date, the later one
                // replaces the earlier one.
                metricToDtCount.computeIfAbsent(r.getMetric(), k -> new HashMap<>())
                        .put(r.getDt(), r.getUsageCount());
            }
        }

        // One series per top metric, in the order selectTopMetrics returned them, even when a
        // metric has no daily rows at all.
        List<QueryAccessAnalysisDTO.MetricSeries> series = new ArrayList<>();
        for (String m : metrics) {
            QueryAccessAnalysisDTO.MetricSeries s = new QueryAccessAnalysisDTO.MetricSeries();
            s.setName(m);
            // A metric with no daily rows gets an empty map, so every day in its series becomes 0.
            Map<String, Long> dtMap = metricToDtCount.getOrDefault(m, Map.of());
            List<Long> data = new ArrayList<>(dates.size());
            for (String dt : dates) {
                // A day with no row becomes 0, so every data list is exactly as long as dates. For
                // example, in a three-day range where a metric has counts of 5 and 7 only on the
                // first and third days, its data is [5, 0, 7].
                data.add(dtMap.getOrDefault(dt, 0L));
            }
            s.setData(data);
            series.add(s);
        }

        QueryAccessAnalysisDTO.MetricGrainTrendResponse resp = new QueryAccessAnalysisDTO.MetricGrainTrendResponse();
        resp.setDates(dates);
        resp.setSeries(series);
        return resp;
    }

    /**
     * Builds every yyyyMMdd key from start to end inclusive; equal bounds give one key.
     */
    private List<String> generateDateKeys(String startDt, String endDt) {
        // A bad bound yields no dates, so the trend has empty series data. When start is after end
        // the loop runs zero times.
        if (!isValidDt(startDt) || !isValidDt(endDt)) return List.of();
        LocalDate start = LocalDate.parse(startDt, DATE_FORMATTER);
        LocalDate end = LocalDate.parse(endDt, DATE_FORMATTER);
        List<String> keys = new ArrayList<>();
        // Walking a LocalDate day by day handles month ends and leap days, which adding one to the
        // eight-digit number would not.
        for (LocalDate d = start; !d.isAfter(end); d = d.plusDays(1)) {
            keys.add(d.format(DATE_FORMATTER));
        }
        return keys;
    }

    /**
     * Returns start and end as a two-element array: the inputs unchanged when both are valid,
     * otherwise the defaultDays days ending today.
     */
    private String[] normalizeRange(String startDt, String endDt, int defaultDays) {
        String today = LocalDate.now().format(DATE_FORMATTER);
        // Valid bounds pass through untouched and start is not checked against end; a padded bound
        // or one that is not a real date, such as "20241399", is not valid.
        if (isValidDt(startDt) && isValidDt(endDt)) {
            return new String[]{startDt, endDt};
        }
        // The start lies defaultDays − 1 days back, so the window holds defaultDays days counting
        // today. For example, 30 gives today minus 29, and 1 gives today alone; zero or a negative
        // value is treated like 1.
        long minus = Math.max(0, defaultDays - 1L);
        String start = LocalDate.now().minusDays(minus).format(DATE_FORMATTER);
        return new String[]{start, today};
    }

    private boolean isValidDt(String dt) {
        // Accepts exactly eight digits, untrimmed, that form a real calendar date, so a bound that
        // passes here always parses.
        try {
            // The length and digit checks run before parsing, so short, long or signed input is
            // rejected without reaching the parser; a parse failure is also treated as invalid.
            return dt != null && dt.length() == 8 && dt.chars().allMatch(Character::isDigit)
                    && LocalDate.parse(dt, DATE_FORMATTER) != null;
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    /**
     * Turns a comma-separated list into trimmed, upper-cased, de-duplicated status codes. For
     * example, "fail, Success,,fail" gives [FAIL, SUCCESS].
     */
    private List<String> parseStatuses(String statuses) {
        // Only null or all-blank input gets the default pair. A string of commas and spaces such
        // as " , " is not blank and gives an empty list.
        if (statuses == null || statuses.isBlank()) {
            return List.of("SUCCESS", "FAIL");
        }
        return Arrays.stream(statuses.split(","))
                .map(s -> s == null ? "" : s.trim())
                .filter(s -> !s.isBlank())
                .map(s -> s.toUpperCase(Locale.ROOT))
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * Maps the hit filter to HIT or MISS, ignoring case and surrounding spaces; any other value,
     * including null, becomes the empty string.
     */
    private String normalizeHitAcc(String hitAcc) {
        if (hitAcc == null || hitAcc.isBlank()) return "";
        String v = hitAcc.trim().toUpperCase(Locale.ROOT);
        if (Objects.equals(v, "HIT")) return "HIT";
        if (Objects.equals(v, "MISS")) return "MISS";
        return "";
    }

    /**
     * The whitelist is case-sensitive and compares the raw value without trimming, so "UsageCount"
     * or " p95Ms" both fall back to usageCount. Only these eight names can reach the mapper.
     */
    private String normalizeSortBy(String sortBy) {
        if (sortBy == null || sortBy.isBlank()) return "usageCount";
        return switch (sortBy) {
            case "usageCount", "failedCount", "avgCost", "maxCost", "minCost", "p90Ms", "p95Ms", "p99Ms" -> sortBy;
            default -> "usageCount";
        };
    }

    private String normalizeSortDir(String sortDir) {
        if (sortDir == null) return "desc";
        String v = sortDir.trim().toLowerCase(Locale.ROOT);
        // Only "asc", ignoring case and surrounding spaces, sorts ascending; blank or unknown
        // values sort descending, the same as null.
        return "asc".equals(v) ? "asc" : "desc";
    }

    /**
     * Null, blank and "ALL" in any case all become the empty string; any other value is trimmed
     * but keeps its case.
     */
    private String normalizeOriginType(String originType) {
        if (originType == null || originType.isBlank()) return "";
        String v = originType.trim();
        if (v.equalsIgnoreCase("ALL")) return "";
        return v;
    }

    /**
     * Fills derived rates on each row in place; a null list or a null row is skipped.
     */
    private void enrichMetricStats(List<QueryAccessAnalysisDTO.MetricStatsRow> items) {
        if (items == null) return;
        for (QueryAccessAnalysisDTO.MetricStatsRow row : items) {
            if (row == null) continue;
            long usage = row.getUsageCount();
            long failed = row.getFailedCount();
            Long hit = row.getHitCount();
            Long miss = row.getMissCount();
            // Fail rate is failed divided by usage, and 0 when usage is not positive, so a row
            // with no uses never divides by zero.
            row.setFailRate(usage <= 0 ? 0D : (failed * 1D) / (usage * 1D));
            // Null hit or miss counts count as 0 when the denominator for the hit rate is formed.
            long hitMissTotal = (hit == null ? 0L : hit) + (miss == null ? 0L : miss);
            // Hit rate is hit divided by (hit + miss), and null rather than 0 when both are zero,
            // so "no hit data" stays distinct from a real 0 rate. For example, 9 hits and 3 misses
            // give 0.75.
            row.setHitRate(hitMissTotal <= 0 ? null : ((hit == null ? 0L : hit) * 1D) / (hitMissTotal * 1D));
        }
    }

    /**
     * Applies the same fail-rate and hit-rate formulas as enrichMetricStats, for dimension rows.
     */
    private void enrichDimensionStats(List<QueryAccessAnalysisDTO.DimensionStatsRow> items) {
        if (items == null) return;
        for (QueryAccessAnalysisDTO.DimensionStatsRow row : items) {
            if (row == null) continue;
            long usage = row.getUsageCount();
            long failed = row.getFailedCount();
            row.setFailRate(usage <= 0 ? 0D : (failed * 1D) / (usage * 1D));
            Long hit = row.getHitCount();
            Long miss = row.getMissCount();
            long hitMissTotal = (hit == null ? 0L : hit) + (miss == null ? 0L : miss);
            row.setHitRate(hitMissTotal <= 0 ? null : ((hit == null ? 0L : hit) * 1D) / (hitMissTotal * 1D));
        }
    }

    /**
     * Acc rows get only a fail rate, 0 when usage is not positive, because no hit or miss counts
     * are read from them.
     */
    private void enrichAccStats(List<QueryAccessAnalysisDTO.AccStatsRow> items) {
        if (items == null) return;
        for (QueryAccessAnalysisDTO.AccStatsRow row : items) {
            if (row == null) continue;
            long usage = row.getUsageCount();
            long failed = row.getFailedCount();
            row.setFailRate(usage <= 0 ? 0D : (failed * 1D) / (usage * 1D));
        }
    }

    /**
     * Applies the same fail-rate and hit-rate formulas as enrichMetricStats, for user rows; null
     * rows and a null list are skipped.
     */
    private void enrichUserStats(List<QueryAccessAnalysisDTO.UserStatsRow> items) {
        if (items == null) return;
        for (QueryAccessAnalysisDTO.UserStatsRow row : items) {
            if (row == null) continue;
            long usage = row.getUsageCount();
            long failed = row.getFailedCount();
            row.setFailRate(usage <= 0 ? 0D : (failed * 1D) / (usage * 1D));
            Long hit = row.getHitCount();
            Long miss = row.getMissCount();
            long hitMissTotal = (hit == null ? 0L : hit) + (miss == null ? 0L : miss);
            row.setHitRate(hitMissTotal <= 0 ? null : ((hit == null ? 0L : hit) * 1D) / (hitMissTotal * 1D));
        }
    }
}
