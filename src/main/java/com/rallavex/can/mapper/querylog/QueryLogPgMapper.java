/*
 * A PostgreSQL MyBatis mapper that rolls up rows of semantic_query_record into usage counts and
 * total_cost statistics over a caller-supplied time window. Every method except ping receives the
 * window bounds as strings, which PostgreSQL casts to TIMESTAMP, and keeps only SUCCESS and FAIL
 * records. The metric, dimension, analysis view, acc and co-occurrence queries expand an array
 * column into one row per element with a lateral jsonb_array_elements_text join before grouping.
 * selectDailyAgg treats its end bound as inclusive, while every other query uses a half-open
 * window.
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

public interface QueryLogPgMapper extends QueryLogMapper {

    /**
     * Runs a constant query, so it exercises only the database connection and touches no table.
     */
    @Select("SELECT 1")
    Integer ping();

    /**
     * The end bound here is compared with <=, unlike the exclusive bound in the other queries, so
     * adjacent windows built from the same boundary value would count a record at that instant
     * twice. There is no dt column, so a window spanning several days yields one combined row per
     * tenant, user, origin type, status and hit_acc. The within_ columns are cumulative: a
     * total_cost of 1500 counts in within_2s, within_3s, within_5s and within_10s but not in
     * within_1s. over_10s is the complement of within_10s, except that a NULL total_cost falls
     * into neither.
     */
    @Override
    @Select("SELECT\n" +
            "    tenant_id,\n" +
            "    user_id,\n" +
            "    query_origin_type,\n" +
            "    status,\n" +
            "    hit_acc,\n" +
            "    COUNT(*) AS usage_count,\n" +
            "    AVG(total_cost) AS avg_cost,\n" +
            "    SUM(total_cost) AS total_cost,\n" +
            "    MAX(total_cost) AS max_cost,\n" +
            "    MIN(total_cost) AS min_cost,\n" +
            "    SUM(CASE WHEN total_cost <= 1000 THEN 1 ELSE 0 END) AS within_1s,\n" +
            "    SUM(CASE WHEN total_cost <= 2000 THEN 1 ELSE 0 END) AS within_2s,\n" +
            "    SUM(CASE WHEN total_cost <= 3000 THEN 1 ELSE 0 END) AS within_3s,\n" +
            "    SUM(CASE WHEN total_cost <= 5000 THEN 1 ELSE 0 END) AS within_5s,\n" +
            "    SUM(CASE WHEN total_cost <= 10000 THEN 1 ELSE 0 END) AS within_10s,\n" +
            "    SUM(CASE WHEN total_cost > 10000 THEN 1 ELSE 0 END) AS over_10s\n" +
            "FROM semantic_query_record\n" +
            "WHERE start_time >= CAST(#{startTimeInclusive} AS TIMESTAMP)\n" +
            "  AND start_time <= CAST(#{endTimeInclusive} AS TIMESTAMP)\n" +
            "  AND status in ('SUCCESS', 'FAIL')\n" +
            "GROUP BY tenant_id, user_id, query_origin_type, status, hit_acc\n" +
            "ORDER BY usage_count DESC\n")
    List<QueryLogDailyAgg> selectDailyAgg(@Param("startTimeInclusive") String startTimeInclusive,
                                          @Param("endTimeInclusive") String endTimeInclusive);

    /**
     * Each row covers one minute. date_trunc drops the seconds before formatting, so a start_time
     * of 09:05:42 gives minute_key 0905, and dt carries the day. Unlike the daily queries, user_id
     * is not grouped, so all users of a tenant merge into one row per minute. With no ORDER BY the
     * row order is unspecified. The half-open window lets consecutive windows share a boundary
     * without double counting.
     */
    @Override
    @Select("SELECT\n" +
            "    to_char(start_time, 'YYYYMMDD') AS dt,\n" +
            "    to_char(date_trunc('minute', start_time), 'HH24MI') AS minute_key,\n" +
            "    tenant_id,\n" +
            "    query_origin_type,\n" +
            "    status,\n" +
            "    hit_acc,\n" +
            "    COUNT(*) AS usage_count,\n" +
            "    AVG(total_cost) AS avg_cost,\n" +
            "    SUM(total_cost) AS total_cost,\n" +
            "    MAX(total_cost) AS max_cost,\n" +
            "    MIN(total_cost) AS min_cost,\n" +
            "    SUM(CASE WHEN total_cost <= 1000 THEN 1 ELSE 0 END) AS within_1s,\n" +
            "    SUM(CASE WHEN total_cost <= 2000 THEN 1 ELSE 0 END) AS within_2s,\n" +
            "    SUM(CASE WHEN total_cost <= 3000 THEN 1 ELSE 0 END) AS within_3s,\n" +
            "    SUM(CASE WHEN total_cost <= 5000 THEN 1 ELSE 0 END) AS within_5s,\n" +
            "    SUM(CASE WHEN total_cost <= 10000 THEN 1 ELSE 0 END) AS within_10s,\n" +
            "    SUM(CASE WHEN total_cost > 10000 THEN 1 ELSE 0 END) AS over_10s\n" +
            "FROM semantic_query_record\n" +
            "WHERE start_time >= CAST(#{startTimeInclusive} AS TIMESTAMP)\n" +
            "  AND start_time < CAST(#{endTimeExclusive} AS TIMESTAMP)\n" +
            "  AND status in ('SUCCESS', 'FAIL')\n" +
            "GROUP BY dt, minute_key, tenant_id, query_origin_type, status, hit_acc\n")
    List<QueryLogMinutelyAgg> selectMinutelyAgg(@Param("startTimeInclusive") String startTimeInclusive,
                                                @Param("endTimeExclusive") String endTimeExclusive);

    /**
     * The lateral join emits one row per element of metrics, so a record naming three metrics adds
     * one to usage_count in three groups. Summing usage_count across metrics can therefore exceed
     * the number of records. A record whose metrics is NULL or an empty array produces no joined
     * row and is absent from this result. to_jsonb must turn the column into a JSON array for
     * jsonb_array_elements_text to accept it. dt splits a multi-day window into per-day rows.
     */
    @Override
    @Select("SELECT\n" +
            "    to_char(start_time, 'YYYYMMDD') AS dt,\n" +
            "    tenant_id,\n" +
            "    user_id,\n" +
            "    tmp.metric AS metric,\n" +
            "    query_origin_type,\n" +
            "    status,\n" +
            "    hit_acc,\n" +
            "    COUNT(*) AS usage_count,\n" +
            "    AVG(total_cost) AS avg_cost,\n" +
            "    SUM(total_cost) AS total_cost,\n" +
            "    MAX(total_cost) AS max_cost,\n" +
            "    MIN(total_cost) AS min_cost,\n" +
            "    SUM(CASE WHEN total_cost <= 1000 THEN 1 ELSE 0 END) AS within_1s,\n" +
            "    SUM(CASE WHEN total_cost <= 2000 THEN 1 ELSE 0 END) AS within_2s,\n" +
            "    SUM(CASE WHEN total_cost <= 3000 THEN 1 ELSE 0 END) AS within_3s,\n" +
            "    SUM(CASE WHEN total_cost <= 5000 THEN 1 ELSE 0 END) AS within_5s,\n" +
            "    SUM(CASE WHEN total_cost <= 10000 THEN 1 ELSE 0 END) AS within_10s,\n" +
            "    SUM(CASE WHEN total_cost > 10000 THEN 1 ELSE 0 END) AS over_10s\n" +
            "FROM semantic_query_record\n" +
            "CROSS JOIN LATERAL jsonb_array_elements_text(to_jsonb(metrics)) AS tmp(metric)\n" +
            "WHERE start_time >= CAST(#{startTimeInclusive} AS TIMESTAMP)\n" +
            "  AND start_time < CAST(#{endTimeExclusive} AS TIMESTAMP)\n" +
            "  AND status in ('SUCCESS', 'FAIL')\n" +
            "GROUP BY dt, tenant_id, user_id, tmp.metric, query_origin_type, status, hit_acc\n" +
            "ORDER BY usage_count DESC\n")
    List<QueryLogDailyMetricAgg> selectDailyMetricAgg(@Param("startTimeInclusive") String startTimeInclusive,
                                                      @Param("endTimeExclusive") String endTimeExclusive);

    /**
     * Follows the same per-element expansion as the metric query but over dimensions. A record
     * with no dimensions drops out, and one with several dimensions is counted once under each.
     * Rows are grouped per day, tenant and user, then sorted by usage_count descending.
     */
    @Override
    @Select("SELECT\n" +
            "    to_char(start_time, 'YYYYMMDD') AS dt,\n" +
            "    tenant_id,\n" +
            "    user_id,\n" +
            "    tmp.dimension AS dimension,\n" +
            "    query_origin_type,\n" +
            "    status,\n" +
            "    hit_acc,\n" +
            "    COUNT(*) AS usage_count,\n" +
            "    AVG(total_cost) AS avg_cost,\n" +
            "    SUM(total_cost) AS total_cost,\n" +
            "    MAX(total_cost) AS max_cost,\n" +
            "    MIN(total_cost) AS min_cost,\n" +
            "    SUM(CASE WHEN total_cost <= 1000 THEN 1 ELSE 0 END) AS within_1s,\n" +
            "    SUM(CASE WHEN total_cost <= 2000 THEN 1 ELSE 0 END) AS within_2s,\n" +
            "    SUM(CASE WHEN total_cost <= 3000 THEN 1 ELSE 0 END) AS within_3s,\n" +
            "    SUM(CASE WHEN total_cost <= 5000 THEN 1 ELSE 0 END) AS within_5s,\n" +
            "    SUM(CASE WHEN total_cost <= 10000 THEN 1 ELSE 0 END) AS within_10s,\n" +
            "    SUM(CASE WHEN total_cost > 10000 THEN 1 ELSE 0 END) AS over_10s\n" +
            "FROM semantic_query_record\n" +
            "CROSS JOIN LATERAL jsonb_array_elements_text(to_jsonb(dimensions)) AS tmp(dimension)\n" +
            "WHERE start_time >= CAST(#{startTimeInclusive} AS TIMESTAMP)\n" +
            "  AND start_time < CAST(#{endTimeExclusive} AS TIMESTAMP)\n" +
            "  AND status in ('SUCCESS', 'FAIL')\n" +
            "GROUP BY dt, tenant_id, user_id, tmp.dimension, query_origin_type, status, hit_acc\n" +
            "ORDER BY usage_count DESC\n")
    List<QueryLogDailyDimensionAgg> selectDailyDimensionAgg(@Param("startTimeInclusive") String startTimeInclusive,
                                                            @Param("endTimeExclusive") String endTimeExclusive);

    /**
     * Expands analysis_views one element per row, so per-view counts and cost statistics describe
     * every record that references that view. A record listing the same view twice is counted
     * twice in that group, because the array elements are not de-duplicated.
     */
    @Override
    @Select("SELECT\n" +
            "    to_char(start_time, 'YYYYMMDD') AS dt,\n" +
            "    tenant_id,\n" +
            "    user_id,\n" +
            "    tmp.analysis_view AS analysis_view,\n" +
            "    query_origin_type,\n" +
            "    status,\n" +
            "    hit_acc,\n" +
            "    COUNT(*) AS usage_count,\n" +
            "    AVG(total_cost) AS avg_cost,\n" +
            "    SUM(total_cost) AS total_cost,\n" +
            "    MAX(total_cost) AS max_cost,\n" +
            "    MIN(total_cost) AS min_cost,\n" +
            "    SUM(CASE WHEN total_cost <= 1000 THEN 1 ELSE 0 END) AS within_1s,\n" +
            "    SUM(CASE WHEN total_cost <= 2000 THEN 1 ELSE 0 END) AS within_2s,\n" +
            "    SUM(CASE WHEN total_cost <= 3000 THEN 1 ELSE 0 END) AS within_3s,\n" +
            "    SUM(CASE WHEN total_cost <= 5000 THEN 1 ELSE 0 END) AS within_5s,\n" +
            "    SUM(CASE WHEN total_cost <= 10000 THEN 1 ELSE 0 END) AS within_10s,\n" +
            "    SUM(CASE WHEN total_cost > 10000 THEN 1 ELSE 0 END) AS over_10s\n" +
            "FROM semantic_query_record\n" +
            "CROSS JOIN LATERAL jsonb_array_elements_text(to_jsonb(analysis_views)) AS tmp(analysis_view)\n" +
            "WHERE start_time >= CAST(#{startTimeInclusive} AS TIMESTAMP)\n" +
            "  AND start_time < CAST(#{endTimeExclusive} AS TIMESTAMP)\n" +
            "  AND status in ('SUCCESS', 'FAIL')\n" +
            "GROUP BY dt, tenant_id, user_id, tmp.analysis_view, query_origin_type, status, hit_acc\n" +
            "ORDER BY usage_count DESC\n")
    List<QueryLogDailyAnalysisViewAgg> selectDailyAnalysisViewAgg(@Param("startTimeInclusive") String startTimeInclusive,
                                                                  @Param("endTimeExclusive") String endTimeExclusive);

    /**
     * Unnests hit_acc_list and, unlike the other queries, groups by neither user_id nor hit_acc.
     * Each row is therefore per day, tenant, origin type, acc element and status. A record listing
     * two accs contributes its total_cost to both groups, and records with an empty or NULL list
     * are excluded.
     */
    @Override
    @Select("SELECT\n" +
            "    to_char(start_time, 'YYYYMMDD') AS dt,\n" +
            "    tenant_id,\n" +
            "    query_origin_type,\n" +
            "    tmp.acc AS acc,\n" +
            "    status,\n" +
            "    COUNT(*) AS usage_count,\n" +
            "    AVG(total_cost) AS avg_cost,\n" +
            "    SUM(total_cost) AS total_cost,\n" +
            "    MAX(total_cost) AS max_cost,\n" +
            "    MIN(total_cost) AS min_cost,\n" +
            "    SUM(CASE WHEN total_cost <= 1000 THEN 1 ELSE 0 END) AS within_1s,\n" +
            "    SUM(CASE WHEN total_cost <= 2000 THEN 1 ELSE 0 END) AS within_2s,\n" +
            "    SUM(CASE WHEN total_cost <= 3000 THEN 1 ELSE 0 END) AS within_3s,\n" +
            "    SUM(CASE WHEN total_cost <= 5000 THEN 1 ELSE 0 END) AS within_5s,\n" +
            "    SUM(CASE WHEN total_cost <= 10000 THEN 1 ELSE 0 END) AS within_10s,\n" +
            "    SUM(CASE WHEN total_cost > 10000 THEN 1 ELSE 0 END) AS over_10s\n" +
            "FROM semantic_query_record\n" +
            "CROSS JOIN LATERAL jsonb_array_elements_text(to_jsonb(hit_acc_list)) AS tmp(acc)\n" +
            "WHERE start_time >= CAST(#{startTimeInclusive} AS TIMESTAMP)\n" +
            "  AND start_time < CAST(#{endTimeExclusive} AS TIMESTAMP)\n" +
            "  AND status in ('SUCCESS', 'FAIL')\n" +
            "GROUP BY dt, tenant_id, query_origin_type, tmp.acc, status\n" +
            "ORDER BY usage_count DESC\n")
    List<QueryLogDailyAccAgg> selectDailyAccAgg(@Param("startTimeInclusive") String startTimeInclusive,
                                                @Param("endTimeExclusive") String endTimeExclusive);

    /**
     * The two lateral joins form the cross product of a record's metrics and dimensions. A record
     * with 2 metrics and 3 dimensions yields 6 joined rows, adding 1 to each of 6 metric-dimension
     * pairs. A record lacking either array yields nothing. Status is filtered but not grouped, and
     * no cost statistics are computed, so co_query_count counts pairings, not distinct records.
     */
    @Override
    @Select("SELECT\n" +
            "    to_char(start_time, 'YYYYMMDD') AS dt,\n" +
            "    tenant_id,\n" +
            "    m.metric AS metric,\n" +
            "    d.dimension AS dimension,\n" +
            "    COUNT(*) AS co_query_count\n" +
            "FROM semantic_query_record\n" +
            "CROSS JOIN LATERAL jsonb_array_elements_text(to_jsonb(metrics)) AS m(metric)\n" +
            "CROSS JOIN LATERAL jsonb_array_elements_text(to_jsonb(dimensions)) AS d(dimension)\n" +
            "WHERE start_time >= CAST(#{startTimeInclusive} AS TIMESTAMP)\n" +
            "  AND start_time < CAST(#{endTimeExclusive} AS TIMESTAMP)\n" +
            "  AND status IN ('SUCCESS', 'FAIL')\n" +
            "GROUP BY dt, tenant_id, m.metric, d.dimension\n" +
            "ORDER BY co_query_count DESC\n")
    List<QueryLogDailyMetricDimCo> selectDailyMetricDimCo(@Param("startTimeInclusive") String startTimeInclusive,
                                                          @Param("endTimeExclusive") String endTimeExclusive);
}
