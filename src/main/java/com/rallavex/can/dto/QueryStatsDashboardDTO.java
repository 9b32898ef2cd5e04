/*
 * Holds four Lombok @Data classes that serve as plain containers for a query statistics dashboard:
 * two aggregate row shapes, per day and per minute bucket, and two matching stats shapes with the
 * same counters. The outer class has no fields of its own and only groups the nested types, each
 * of which gets generated getters, setters, equals, hashCode and toString.
 */
package com.rallavex.can.dto;

import lombok.Data;

/**
 * 查询统计看板 DTO。
 */
public class QueryStatsDashboardDTO {

    // ── Row 类型 ────────────────────────────────────────────

    /**
     * 逐天聚合行，耗时分布列为累积值。
     */
    @Data
    public static class DailyAggRow {
        /**
         * The day key is a String with no format check here, so its shape is set by whoever fills
         * the row.
         */
        private String dt;
        private long successCount;
        private long failedCount;
        private long cancelledCount;
        private long hitCount;
        private long missCount;
        private long within1sCume;
        private long within2sCume;
        private long within3sCume;
        private long within5sCume;
        private long within10sCume;
        private long over10s;
    }

    /**
     * 按分钟时间桶聚合的行，耗时分布列为累积值。
     */
    @Data
    public static class MinutelyBucketAggRow {
        private String dt;
        /**
         * Each row pairs the day with a bucket key, and both are unchecked Strings.
         */
        private String bucketKey;
        private long successCount;
        private long failedCount;
        private long cancelledCount;
        private long hitCount;
        private long missCount;
        private long within1sCume;
        private long within2sCume;
        private long within3sCume;
        private long within5sCume;
        private long within10sCume;
        private long over10s;
    }

    /**
     * 逐天统计。
     */
    @Data
    public static class DailyStats {
        private String dt;
        private long successCount;
        private long failedCount;
        private long cancelledCount;
        private long hitCount;
        private long missCount;
        /**
         * These fields mirror DailyAggRow's but drop the Cume suffix; all counters are primitive
         * long, so an unset counter reads as zero, never null.
         */
        private long within1s;
        private long within2s;
        private long within3s;
        private long within5s;
        private long within10s;
        private long over10s;
    }

    /**
     * 按分钟时间桶的统计。
     */
    @Data
    public static class MinutelyBucketStats {
        private String dt;
        private String bucketKey;
        private long successCount;
        private long failedCount;
        private long cancelledCount;
        private long hitCount;
        private long missCount;
        private long within1s;
        private long within2s;
        private long within3s;
        private long within5s;
        private long within10s;
        private long over10s;
    }

}
