/*
 * Supplies annotation-bound SQL for each QueryLogMapper query, plus a ping. Every query reads
 * semantic_query_record, keeps only SUCCESS and FAIL rows inside a start_time window, and computes
 * count, cost and latency-bucket columns per group. The queries differ in their grouping keys and
 * in which array column, if any, is exploded into one row per element before grouping. Values
 * reach the SQL through the @Param names, so a renamed parameter must keep its #{} placeholder in
 * step.
 */
package com.rallavex.can.mapper.querylog;

import com.rallavex.can.dto.QueryLogDailyAccAgg;
import com.rallavex.can.dto.QueryLogDailyAgg;
import com.rallavex.can.dto.QueryLogDailyAnalysisViewAgg;
import com.rallavex.can.dto.QueryLogDailyDimensionAgg;
import com.rallavex.can.dto.QueryLogDailyMetricAgg;
import com.rallavex.can.dto.QueryLogDailyMetricDimCo;
import com.rallavex.can.dto.QueryLogMinutelyAgg;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

public interface QueryLogMySqlMapper extends QueryLogMapper {

    /**
     * Returns 1 without touching any table, so it only checks that a statement can run on the
     * connection.
     */
    @Select("SELECT 1")
    Integer ping();

    /**
     * Rows are grouped per user, with no dt column, over a closed window where both ends are kept.
     * The within_* buckets are cumulative: a total_cost of 1500 adds to within_2s, within_3s,
     * within_5s and within_10s but not within_1s. Only over_10s is disjoint from within_10s, so
     * the two add up to usage_count for rows whose total_cost is not null. Groups come back
     * busiest first.
     */
    @Override
    @Select("""
        SELECT
            tenant_id,
            user_id,
            query_origin_type,
            status,
            hit_acc,
            COUNT(*) AS usage_count,
            AVG(total_cost) AS avg_cost,
            SUM(total_cost) AS total_cost,
            MAX(total_cost) AS max_cost,
            MIN(total_cost) AS min_cost,
            SUM(CASE WHEN total_cost <= 1000 THEN 1 ELSE 0 END) AS within_1s,
            SUM(CASE WHEN total_cost <= 2000 THEN 1 ELSE 0 END) AS within_2s,
            SUM(CASE WHEN total_cost <= 3000 THEN 1 ELSE 0 END) AS within_3s,
            SUM(CASE WHEN total_cost <= 5000 THEN 1 ELSE 0 END) AS within_5s,
            SUM(CASE WHEN total_cost <= 10000 THEN 1 ELSE 0 END) AS within_10s,
            SUM(CASE WHEN total_cost > 10000 THEN 1 ELSE 0 END) AS over_10s
        FROM semantic_query_record
        WHERE start_time >= #{startTimeInclusive}
          AND start_time <= #{endTimeInclusive}
          AND status in ('SUCCESS', 'FAIL')
        GROUP BY tenant_id, user_id, query_origin_type, status, hit_acc
        ORDER BY usage_count DESC
        """)
    List<QueryLogDailyAgg> selectDailyAgg(@Param("startTimeInclusive") String startTimeInclusive,
                                          @Param("endTimeInclusive") String endTimeInclusive);


    /**
     * dt and minute_key are both cut from start_time, so a row at 09:05:37 lands in minute_key
     * '0905' of its day. The window is half-open, so adjacent windows never count a row twice.
     * Unlike the daily queries, user_id is not a key, and with no ORDER BY the row order is
     * whatever the engine yields.
     */
    @Override
    @Select("""
        SELECT
            DATE_FORMAT(start_time, '%Y%m%d') AS dt,
            DATE_FORMAT(start_time, '%H%i') AS minute_key,
            tenant_id,
            query_origin_type,
            status,
            hit_acc,
            COUNT(*) AS usage_count,
            AVG(total_cost) AS avg_cost,
            SUM(total_cost) AS total_cost,
            MAX(total_cost) AS max_cost,
            MIN(total_cost) AS min_cost,
            SUM(CASE WHEN total_cost <= 1000 THEN 1 ELSE 0 END) AS within_1s,
            SUM(CASE WHEN total_cost <= 2000 THEN 1 ELSE 0 END) AS within_2s,
            SUM(CASE WHEN total_cost <= 3000 THEN 1 ELSE 0 END) AS within_3s,
            SUM(CASE WHEN total_cost <= 5000 THEN 1 ELSE 0 END) AS within_5s,
            SUM(CASE WHEN total_cost <= 10000 THEN 1 ELSE 0 END) AS within_10s,
            SUM(CASE WHEN total_cost > 10000 THEN 1 ELSE 0 END) AS over_10s
        FROM semantic_query_record
        WHERE start_time >= #{startTimeInclusive}
          AND start_time < #{endTimeExclusive}
          AND status in ('SUCCESS', 'FAIL')
        GROUP BY dt, minute_key, tenant_id, query_origin_type, status, hit_acc
        """)
    List<QueryLogMinutelyAgg> selectMinutelyAgg(@Param("startTimeInclusive") String startTimeInclusive,
                                                @Param("endTimeExclusive") String endTimeExclusive);

    /**
     * The lateral view emits one row per element of metrics, so a query naming three metrics
     * counts once in each of three metric groups. Summing usage_count across metrics therefore
     * counts such queries more than once. Under LATERAL VIEW without OUTER, a record whose metrics
     * array is empty produces no rows and drops out of this result.
     */
    @Override
    @Select("""
        SELECT
            DATE_FORMAT(start_time, '%Y%m%d') AS dt,
            tenant_id,
            user_id,
            metric,
            query_origin_type,
            status,
            hit_acc,
            COUNT(*) AS usage_count,
            AVG(total_cost) AS avg_cost,
            SUM(total_cost) AS total_cost,
            MAX(total_cost) AS max_cost,
            MIN(total_cost) AS min_cost,
            SUM(CASE WHEN total_cost <= 1000 THEN 1 ELSE 0 END) AS within_1s,
            SUM(CASE WHEN total_cost <= 2000 THEN 1 ELSE 0 END) AS within_2s,
            SUM(CASE WHEN total_cost <= 3000 THEN 1 ELSE 0 END) AS within_3s,
            SUM(CASE WHEN total_cost <= 5000 THEN 1 ELSE 0 END) AS within_5s,
            SUM(CASE WHEN total_cost <= 10000 THEN 1 ELSE 0 END) AS within_10s,
            SUM(CASE WHEN total_cost > 10000 THEN 1 ELSE 0 END) AS over_10s
        FROM semantic_query_record
        LATERAL VIEW explode(metrics) tmp_table AS metric
        WHERE start_time >= #{startTimeInclusive}
          AND start_time < #{endTimeExclusive}
          AND status in ('SUCCESS', 'FAIL')
        GROUP BY dt, tenant_id, user_id, metric, query_origin_type, status, hit_acc
        ORDER BY usage_count DESC
        """)
    List<QueryLogDailyMetricAgg> selectDailyMetricAgg(@Param("startTimeInclusive") String startTimeInclusive,
                                                      @Param("endTimeExclusive") String endTimeExclusive);

    /**
     * Same shape as the metric query, but it explodes dimensions, so each query counts once per
     * dimension it names, and its cost figures repeat in every one of those groups.
     */
    @Override
    @Select("""
        SELECT
            DATE_FORMAT(start_time, '%Y%m%d') AS dt,
            tenant_id,
            user_id,
            dimension,
            query_origin_type,
            status,
            hit_acc,
            COUNT(*) AS usage_count,
            AVG(total_cost) AS avg_cost,
            SUM(total_cost) AS total_cost,
            MAX(total_cost) AS max_cost,
            MIN(total_cost) AS min_cost,
            SUM(CASE WHEN total_cost <= 1000 THEN 1 ELSE 0 END) AS within_1s,
            SUM(CASE WHEN total_cost <= 2000 THEN 1 ELSE 0 END) AS within_2s,
            SUM(CASE WHEN total_cost <= 3000 THEN 1 ELSE 0 END) AS within_3s,
            SUM(CASE WHEN total_cost <= 5000 THEN 1 ELSE 0 END) AS within_5s,
            SUM(CASE WHEN total_cost <= 10000 THEN 1 ELSE 0 END) AS within_10s,
            SUM(CASE WHEN total_cost > 10000 THEN 1 ELSE 0 END) AS over_10s
        FROM semantic_query_record
        LATERAL VIEW explode(dimensions) tmp_table AS dimension
        WHERE start_time >= #{startTimeInclusive}
          AND start_time < #{endTimeExclusive}
          AND status in ('SUCCESS', 'FAIL')
        GROUP BY dt, tenant_id, user_id, dimension, query_origin_type, status, hit_acc
        ORDER BY usage_count DESC
        """)
    List<QueryLogDailyDimensionAgg> selectDailyDimensionAgg(@Param("startTimeInclusive") String startTimeInclusive,
                                                            @Param("endTimeExclusive") String endTimeExclusive);

    /**
     * Explodes analysis_views the same way, giving per-view usage for each user and day, with
     * per-query costs repeated across every view the query touched.
     */
    @Override
    @Select("""
        SELECT
            DATE_FORMAT(start_time, '%Y%m%d') AS dt,
            tenant_id,
            user_id,
            analysis_view,
            query_origin_type,
            status,
            hit_acc,
            COUNT(*) AS usage_count,
            AVG(total_cost) AS avg_cost,
            SUM(total_cost) AS total_cost,
            MAX(total_cost) AS max_cost,
            MIN(total_cost) AS min_cost,
            SUM(CASE WHEN total_cost <= 1000 THEN 1 ELSE 0 END) AS within_1s,
            SUM(CASE WHEN total_cost <= 2000 THEN 1 ELSE 0 END) AS within_2s,
            SUM(CASE WHEN total_cost <= 3000 THEN 1 ELSE 0 END) AS within_3s,
            SUM(CASE WHEN total_cost <= 5000 THEN 1 ELSE 0 END) AS within_5s,
            SUM(CASE WHEN total_cost <= 10000 THEN 1 ELSE 0 END) AS within_10s,
            SUM(CASE WHEN total_cost > 10000 THEN 1 ELSE 0 END) AS over_10s
        FROM semantic_query_record
        LATERAL VIEW explode(analysis_views) tmp_table AS analysis_view
        WHERE start_time >= #{startTimeInclusive}
          AND start_time < #{endTimeExclusive}
          AND status in ('SUCCESS', 'FAIL')
        GROUP BY dt, tenant_id, user_id, analysis_view, query_origin_type, status, hit_acc
        ORDER BY usage_count DESC
        """)
    List<QueryLogDailyAnalysisViewAgg> selectDailyAnalysisViewAgg(@Param("startTimeInclusive") String startTimeInclusive,
                                                                   @Param("endTimeExclusive") String endTimeExclusive);

    /**
     * Explodes hit_acc_list into acc and groups by that element instead of the hit_acc column the
     * other queries use. user_id is not a key, so each row covers all users of a tenant for one
     * acc value per day.
     */
    @Override
    @Select("""
        SELECT
            DATE_FORMAT(start_time, '%Y%m%d') AS dt,
            tenant_id,
            query_origin_type,
            acc,
            status,
            COUNT(*) AS usage_count,
            AVG(total_cost) AS avg_cost,
            SUM(total_cost) AS total_cost,
            MAX(total_cost) AS max_cost,
            MIN(total_cost) AS min_cost,
            SUM(CASE WHEN total_cost <= 1000 THEN 1 ELSE 0 END) AS within_1s,
            SUM(CASE WHEN total_cost <= 2000 THEN 1 ELSE 0 END) AS within_2s,
            SUM(CASE WHEN total_cost <= 3000 THEN 1 ELSE 0 END) AS within_3s,
            SUM(CASE WHEN total_cost <= 5000 THEN 1 ELSE 0 END) AS within_5s,
            SUM(CASE WHEN total_cost <= 10000 THEN 1 ELSE 0 END) AS within_10s,
            SUM(CASE WHEN total_cost > 10000 THEN 1 ELSE 0 END) AS over_10s
        FROM semantic_query_record
        LATERAL VIEW explode(hit_acc_list) tmp_table AS acc
        WHERE start_time >= #{startTimeInclusive}
          AND start_time < #{endTimeExclusive}
          AND status in ('SUCCESS', 'FAIL')
        GROUP BY dt, tenant_id, query_origin_type, acc, status
        ORDER BY usage_count DESC
        """)
    List<QueryLogDailyAccAgg> selectDailyAccAgg(@Param("startTimeInclusive") String startTimeInclusive,
                                                @Param("endTimeExclusive") String endTimeExclusive);

    /**
     * Two lateral views form the cross product of each record's metrics and dimensions: a query
     * with 2 metrics and 3 dimensions gives 6 pairs, and each pair adds 1 to co_query_count. A
     * record with either array empty adds no pairs. No cost columns are computed here.
     */
    @Override
    @Select("""
        SELECT
            DATE_FORMAT(start_time, '%Y%m%d') AS dt,
            tenant_id,
            metric,
            dimension,
            COUNT(*) AS co_query_count
        FROM semantic_query_record
        LATERAL VIEW explode(metrics) m_table AS metric
        LATERAL VIEW explode(dimensions) d_table AS dimension
        WHERE start_time >= #{startTimeInclusive}
          AND start_time < #{endTimeExclusive}
          AND status IN ('SUCCESS', 'FAIL')
        GROUP BY dt, tenant_id, metric, dimension
        ORDER BY co_query_count DESC
        """)
    List<QueryLogDailyMetricDimCo> selectDailyMetricDimCo(@Param("startTimeInclusive") String startTimeInclusive,
                                                           @Param("endTimeExclusive") String endTimeExclusive);
}
