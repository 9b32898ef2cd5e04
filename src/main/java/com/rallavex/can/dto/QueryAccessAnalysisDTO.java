/*
 * Defines the result shapes for query access analysis. There are statistic rows keyed by metric,
 * dimension, acc or user, dated trend points, related-item rows, per-day metric counts, a
 * chart-style trend response and a generic page wrapper. Each nested class is a static Lombok
 * @Data bean, so it gets getters, setters, equals, hashCode, toString and a no-argument
 * constructor; the outer class only groups them. The only links between them are
 * MetricGrainTrendResponse holding MetricSeries and PagedResponse carrying any type as its items.
 */
package com.rallavex.can.dto;

import java.util.List;

import lombok.Data;

public class QueryAccessAnalysisDTO {

    /**
     * Counts are primitive long and read 0 when never set. Cost, percentile, hit and rate fields
     * are boxed, so they stay null when no value was filled in, which keeps "absent" distinct from
     * zero.
     */
    @Data
    public static class MetricStatsRow {
        private String metric;
        private String displayName;
        private long usageCount;
        private long successCount;
        private long failedCount;
        private Double avgCost;
        private Double maxCost;
        private Double minCost;
        private Double p90Ms;
        private Double p95Ms;
        private Double p99Ms;
        /**
         * These are boxed Long, so unboxing them from an unset row throws NullPointerException;
         * check for null before arithmetic such as hitCount + missCount.
         */
        private Long hitCount;
        private Long missCount;
        private Double hitRate;
        private Double failRate;
    }

    /**
     * T lets one wrapper page any row class here. total is a long while page and pageSize are
     * ints, so the overall count may exceed the int range.
     */
    @Data
    public static class PagedResponse<T> {
        private int page;
        private int pageSize;
        private long total;
        private List<T> items;
    }

    /**
     * dt is a String, so its format and sort order are whatever the producer writes. This point
     * has failRate and hitRate but no hit or miss counts.
     */
    @Data
    public static class MetricTrendPoint {
        private String dt;
        private long usageCount;
        private long successCount;
        private long failedCount;
        private Double avgCost;
        private Double p95Ms;
        private Double p99Ms;
        private Double failRate;
        private Double hitRate;
    }

    @Data
    public static class RelatedMetricRow {
        private String metric;
        private long sharedUserCount;
        private long usageCount;
    }

    @Data
    public static class DimensionStatsRow {
        private String dimension;
        private String displayName;
        private long usageCount;
        private long successCount;
        private long failedCount;
        private Double avgCost;
        private Double maxCost;
        private Double minCost;
        private Double p90Ms;
        private Double p95Ms;
        private Double p99Ms;
        private Long hitCount;
        private Long missCount;
        private Double hitRate;
        private Double failRate;
    }

    /**
     * Unlike MetricTrendPoint, this point carries raw hit and miss counts but no rate fields.
     */
    @Data
    public static class DimensionTrendPoint {
        private String dt;
        private long usageCount;
        private long successCount;
        private long failedCount;
        private Double avgCost;
        private Double p95Ms;
        private Double p99Ms;
        private Long hitCount;
        private Long missCount;
    }

    /**
     * Has no hit or miss fields at all; failRate is its only rate.
     */
    @Data
    public static class AccStatsRow {
        private String acc;
        private String displayName;
        private long usageCount;
        private long successCount;
        private long failedCount;
        private Double avgCost;
        private Double maxCost;
        private Double minCost;
        private Double p90Ms;
        private Double p95Ms;
        private Double p99Ms;
        private Double failRate;
    }

    @Data
    public static class AccTrendPoint {
        private String dt;
        private long usageCount;
        private long successCount;
        private long failedCount;
        private Double avgCost;
        private Double p95Ms;
        private Double p99Ms;
    }

    @Data
    public static class UserStatsRow {
        private String userId;
        private String displayName;
        private long usageCount;
        private long successCount;
        private long failedCount;
        private Double avgCost;
        private Double maxCost;
        private Double minCost;
        private Double p90Ms;
        private Double p95Ms;
        private Double p99Ms;
        private Long hitCount;
        private Long missCount;
        private Double hitRate;
        private Double failRate;
    }

    @Data
    public static class UserTrendPoint {
        private String dt;
        private long usageCount;
        private long successCount;
        private long failedCount;
        private Double avgCost;
        private Double p95Ms;
        private Double p99Ms;
        private Long hitCount;
        private Long missCount;
    }

    /**
     * Gives, per metric, usage, failures and p95 latency, with no success count or other
     * percentiles.
     */
    @Data
    public static class UserTopMetricRow {
        private String metric;
        private long usageCount;
        private long failedCount;
        private Double p95Ms;
    }

    @Data
    public static class MetricDailyCountRow {
        private String dt;
        private String metric;
        private long usageCount;
    }

    /**
     * data is a list of boxed Long, so individual entries may be null.
     */
    @Data
    public static class MetricSeries {
        private String name;
        private List<Long> data;
    }

    /**
     * Each MetricSeries is expected to line up with dates by position, but no field or check here
     * enforces equal list lengths.
     */
    @Data
    public static class MetricGrainTrendResponse {
        private List<String> dates;
        private List<MetricSeries> series;
    }

    /**
     * coQueryCount is a primitive long, so a row built without setting it reports 0.
     */
    @Data
    public static class MetricRelatedDimensionRow {
        private String dimension;
        private String displayName;
        private long coQueryCount;
    }

    @Data
    public static class DimensionRelatedMetricRow {
        private String metric;
        private String displayName;
        private long coQueryCount;
    }
}
