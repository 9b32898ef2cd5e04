/*
 * Keeps the daily per-analysis-view table in step with computed aggregates through three writes: a
 * one-day delete, a retention delete of dt strings that sort before a cutoff, and a batched
 * upsert. Each MERGE binds hitAcc through CAST(... AS BOOLEAN), so the VALUES row carries a
 * boolean column. Its match uses plain equality for every key except hit_acc. A match overwrites
 * the eleven measure columns and gmt_update, while a miss inserts the row with both timestamps
 * from the database clock. The statements travel as one call, so the driver must accept several
 * statements at once.
 */
package com.rallavex.can.mapper;

import com.rallavex.can.dto.QueryLogDailyAnalysisViewAgg;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Update;

/**
 * Daily per-analysis-view stats table query_log_stats_daily_analysis_view, keyed by dt, tenant_id,
 * user_id, analysis_view, query_origin_type, status and hit_acc (NULL matches NULL). One MERGE per
 * row, joined by ';'.
 */
@Mapper
public interface QueryLogDailyAnalysisViewSyncMapper {

    @Update("DELETE FROM query_log_stats_daily_analysis_view WHERE dt = #{dt}")
    int deleteByDt(@Param("dt") String dt);

    /**
     * 删除保留期之前的数据：dt < cutoffDt。
     */
    @Update("DELETE FROM query_log_stats_daily_analysis_view WHERE dt < #{cutoffDt}")
    int deleteBeforeDt(@Param("cutoffDt") String cutoffDt);

    /**
     * 全量覆盖：已存在的记录以新值覆盖，不存在则插入。
     */
    @Update("""
            <script>
            <foreach collection="rows" item="row" separator=";">
                MERGE INTO query_log_stats_daily_analysis_view AS target
                USING (VALUES (
                    #{row.dt},
                    #{row.tenantId},
                    #{row.userId},
                    #{row.analysisView},
                    #{row.queryOriginType},
                    #{row.status},
                    CAST(#{row.hitAcc} AS BOOLEAN),
                    #{row.usageCount},
                    #{row.avgCost},
                    #{row.totalCost},
                    #{row.maxCost},
                    #{row.minCost},
                    #{row.within1s},
                    #{row.within2s},
                    #{row.within3s},
                    #{row.within5s},
                    #{row.within10s},
                    #{row.over10s}
                )) AS source (
                    dt, tenant_id, user_id, analysis_view, query_origin_type, status, hit_acc, usage_count, avg_cost, total_cost, max_cost, min_cost, within_1s, within_2s, within_3s, within_5s, within_10s, over_10s
                )
                ON target.dt = source.dt
                   AND target.tenant_id = source.tenant_id
                   AND target.user_id = source.user_id
                   AND target.analysis_view = source.analysis_view
                   AND target.query_origin_type = source.query_origin_type
                   AND target.status = source.status
                   AND ((target.hit_acc IS NULL AND source.hit_acc IS NULL) OR target.hit_acc = source.hit_acc)
                WHEN MATCHED THEN UPDATE SET
                    usage_count = source.usage_count,
                    avg_cost = source.avg_cost,
                    total_cost = source.total_cost,
                    max_cost = source.max_cost,
                    min_cost = source.min_cost,
                    within_1s = source.within_1s,
                    within_2s = source.within_2s,
                    within_3s = source.within_3s,
                    within_5s = source.within_5s,
                    within_10s = source.within_10s,
                    over_10s = source.over_10s,
                    gmt_update = CURRENT_TIMESTAMP
                WHEN NOT MATCHED THEN INSERT
                    (dt, tenant_id, user_id, analysis_view, query_origin_type, status, hit_acc, usage_count, avg_cost, total_cost, max_cost, min_cost, within_1s, within_2s, within_3s, within_5s, within_10s, over_10s,
                     gmt_create, gmt_update)
                VALUES
                    (source.dt, source.tenant_id, source.user_id, source.analysis_view, source.query_origin_type, source.status, source.hit_acc, source.usage_count, source.avg_cost, source.total_cost, source.max_cost, source.min_cost, source.within_1s, source.within_2s, source.within_3s, source.within_5s, source.within_10s, source.over_10s,
                     CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)
            </foreach>
            </script>
            """)
    int mergeFull(@Param("rows") List<QueryLogDailyAnalysisViewAgg> rows);
}
