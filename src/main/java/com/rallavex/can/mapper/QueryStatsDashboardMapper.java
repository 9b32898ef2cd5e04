/*
 * Reads the query statistics behind a dashboard. One day's minutely rows can be summed into
 * half-hour buckets or into single minutes. Daily rows can be summed per day over an inclusive
 * date range. Each query can be limited to one tenant, and each returns the same set of summed
 * columns, aliased to camelCase names for the row DTOs. Results come back ordered by their time
 * key.
 */
package com.rallavex.can.mapper;

import com.rallavex.can.dto.QueryStatsDashboardDTO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * Bucket example: minute_key '1347' gives minute 47, 47/30 floored is 1, and 1*30 is 30, so the
 * bucket is '1330'. Minute '05' gives 0, which pads to '00', so the bucket is '1300'. The GROUP BY
 * repeats the whole expression rather than naming the alias. A tenantId that is null or only
 * whitespace adds no tenant filter. Status 'FAIL', status 'CANCEL' or 'CANCELLED', and hit_acc
 * TRUE or FALSE are counted separately. Rows with any other status, or with a NULL hit_acc, add to
 * neither pair of counters. COALESCE turns an empty sum into 0.
 */
@Mapper
public interface QueryStatsDashboardMapper {
    /**
     * 按 30 分钟分桶聚合某个 dt 的分钟级数据，bucketKey 为 'HHmm'（mm 为 00 或 30）。
     */
    @Select("""
            <script>
            SELECT
              dt AS dt,
              (
                SUBSTRING(minute_key, 1, 2)
                || RIGHT('00' || CAST((FLOOR(CAST(SUBSTRING(minute_key, 3, 2) AS INT) / 30) * 30) AS VARCHAR), 2)
              ) AS bucketKey,
              COALESCE(SUM(CASE WHEN status = 'SUCCESS' THEN usage_count ELSE 0 END), 0) AS successCount,
              COALESCE(SUM(CASE WHEN status = 'FAIL' THEN usage_count ELSE 0 END), 0)    AS failedCount,
              COALESCE(SUM(CASE WHEN status IN ('CANCEL', 'CANCELLED') THEN usage_count ELSE 0 END), 0) AS cancelledCount,
              COALESCE(SUM(CASE WHEN hit_acc = TRUE  THEN usage_count ELSE 0 END), 0) AS hitCount,
              COALESCE(SUM(CASE WHEN hit_acc = FALSE THEN usage_count ELSE 0 END), 0) AS missCount,
              COALESCE(SUM(within_1s), 0)  AS within1sCume,
              COALESCE(SUM(within_2s), 0)  AS within2sCume,
              COALESCE(SUM(within_3s), 0)  AS within3sCume,
              COALESCE(SUM(within_5s), 0)  AS within5sCume,
              COALESCE(SUM(within_10s), 0) AS within10sCume,
              COALESCE(SUM(over_10s), 0)   AS over10s
            FROM query_log_stats_minutely
            WHERE dt = #{dt}
              <if test="tenantId != null and tenantId.trim() != ''">
                AND tenant_id = #{tenantId}
              </if>
            GROUP BY dt,
              (
                SUBSTRING(minute_key, 1, 2)
                || RIGHT('00' || CAST((FLOOR(CAST(SUBSTRING(minute_key, 3, 2) AS INT) / 30) * 30) AS VARCHAR), 2)
              )
            ORDER BY bucketKey
            </script>
            """)
    List<QueryStatsDashboardDTO.MinutelyBucketAggRow> selectMinutelyBucketAgg(
            @Param("dt") String dt,
            @Param("tenantId") String tenantId
    );

    /**
     * Per-minute variant: bucketKey is the raw minute_key, so the result fits the same row type as
     * the half-hour buckets. Only minutes that have rows appear, and missing minutes are not
     * filled in. In selectDailyAgg both ends of the date range are inclusive. The comparison
     * operators are written as &gt; and &lt; because the script body is parsed as XML. dt is
     * compared as a string, so the range works only if lexical order matches date order.
     */
    @Select("""
            <script>
            SELECT
              dt AS dt,
              minute_key AS bucketKey,
              COALESCE(SUM(CASE WHEN status = 'SUCCESS' THEN usage_count ELSE 0 END), 0) AS successCount,
              COALESCE(SUM(CASE WHEN status = 'FAIL' THEN usage_count ELSE 0 END), 0)    AS failedCount,
              COALESCE(SUM(CASE WHEN status IN ('CANCEL', 'CANCELLED') THEN usage_count ELSE 0 END), 0) AS cancelledCount,
              COALESCE(SUM(CASE WHEN hit_acc = TRUE  THEN usage_count ELSE 0 END), 0) AS hitCount,
              COALESCE(SUM(CASE WHEN hit_acc = FALSE THEN usage_count ELSE 0 END), 0) AS missCount,
              COALESCE(SUM(within_1s), 0)  AS within1sCume,
              COALESCE(SUM(within_2s), 0)  AS within2sCume,
              COALESCE(SUM(within_3s), 0)  AS within3sCume,
              COALESCE(SUM(within_5s), 0)  AS within5sCume,
              COALESCE(SUM(within_10s), 0) AS within10sCume,
              COALESCE(SUM(over_10s), 0)   AS over10s
            FROM query_log_stats_minutely
            WHERE dt = #{dt}
              <if test="tenantId != null and tenantId.trim() != ''">
                AND tenant_id = #{tenantId}
              </if>
            GROUP BY dt, minute_key
            ORDER BY minute_key
            </script>
            """)
    List<QueryStatsDashboardDTO.MinutelyBucketAggRow> selectMinutelyAggByMinute(
            @Param("dt") String dt,
            @Param("tenantId") String tenantId
    );

    /**
     * 按天聚合 query_log_stats_daily 表，dt 范围为 [startDt, endDt]。
     */
    @Select("""
            <script>
            SELECT
              dt AS dt,
              COALESCE(SUM(CASE WHEN status = 'SUCCESS' THEN usage_count ELSE 0 END), 0) AS successCount,
              COALESCE(SUM(CASE WHEN status = 'FAIL' THEN usage_count ELSE 0 END), 0)    AS failedCount,
              COALESCE(SUM(CASE WHEN status IN ('CANCEL', 'CANCELLED') THEN usage_count ELSE 0 END), 0) AS cancelledCount,
              COALESCE(SUM(CASE WHEN hit_acc = TRUE  THEN usage_count ELSE 0 END), 0) AS hitCount,
              COALESCE(SUM(CASE WHEN hit_acc = FALSE THEN usage_count ELSE 0 END), 0) AS missCount,
              COALESCE(SUM(within_1s), 0)  AS within1sCume,
              COALESCE(SUM(within_2s), 0)  AS within2sCume,
              COALESCE(SUM(within_3s), 0)  AS within3sCume,
              COALESCE(SUM(within_5s), 0)  AS within5sCume,
              COALESCE(SUM(within_10s), 0) AS within10sCume,
              COALESCE(SUM(over_10s), 0)   AS over10s
            FROM query_log_stats_daily
            WHERE dt &gt;= #{startDt}
              AND dt &lt;= #{endDt}
              <if test="tenantId != null and tenantId.trim() != ''">
                AND tenant_id = #{tenantId}
              </if>
            GROUP BY dt
            ORDER BY dt
            </script>
            """)
    List<QueryStatsDashboardDTO.DailyAggRow> selectDailyAgg(
            @Param("startDt") String startDt,
            @Param("endDt") String endDt,
            @Param("tenantId") String tenantId
    );

}
