/*
 * Maintains the per-day query statistics table query_log_stats_daily, with rows keyed by day,
 * tenant, user, origin type, status and hit flag. Rows can be removed for one day or for every day
 * before a cutoff. Aggregated rows are written in one of two ways: the full variant replaces
 * metric values, while the incremental variant adds new counts onto stored ones. Both write paths
 * match rows on the same six columns, so a row written by one path is found and updated by the
 * other.
 */
package com.rallavex.can.mapper;

import com.rallavex.can.dto.QueryLogDailyAgg;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Update;

/**
 * Unlike the minutely table, rows here carry user_id and no minute_key, so one day holds one row
 * per user and category combination. dt is bound as a string, so the < cutoff comparison is
 * lexical. It matches date order only when every dt uses the same fixed-width format. In both
 * merges, the hit_acc condition pairs NULL with NULL, because plain equality is never true for
 * NULL. Without that condition, each write of a NULL-flag row would add another row. Each list
 * element runs as a separate MERGE, in list order.
 */
@Mapper
public interface QueryLogSyncMapper {
    /**
     * Removes every row of the day across all tenants and users, and returns the number of rows
     * deleted. A MERGE alone leaves stored keys that are absent from the new rows. Deleting the
     * day first therefore makes a later write hold exactly the new set of keys.
     */
    @Update("DELETE FROM query_log_stats_daily WHERE dt = #{dt}")
    int deleteDailyByDt(@Param("dt") String dt);

    /**
     * 删除保留期之前的数据：dt < cutoffDt。
     */
    @Update("DELETE FROM query_log_stats_daily WHERE dt < #{cutoffDt}")
    int deleteDailyBeforeDt(@Param("cutoffDt") String cutoffDt);

    /**
     * Overwrite merge: a matched row takes every metric value from the input, including the
     * caller-supplied avg_cost, and only gmt_update is refreshed. Unmatched keys are inserted with
     * both timestamps set to now. Repeating a call with the same rows leaves the table unchanged
     * apart from gmt_update. By contrast, repeating the incremental merge below adds the counts a
     * second time. For example, applying usage_count 3 twice gives 3 here but 6 there.
     */
    @Update("""
            <script>
            <foreach collection="rows" item="row" separator=";">
                MERGE INTO query_log_stats_daily AS target
                USING (VALUES (
                    #{row.dt},
                    #{row.tenantId},
                    #{row.userId},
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
                    dt, tenant_id, user_id, query_origin_type, status, hit_acc,
                    usage_count, avg_cost, total_cost, max_cost, min_cost,
                    within_1s, within_2s, within_3s, within_5s, within_10s, over_10s
                )
                ON target.dt = source.dt
                   AND target.tenant_id = source.tenant_id
                   AND target.user_id = source.user_id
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
                    (dt, tenant_id, user_id, query_origin_type, status, hit_acc,
                     usage_count, avg_cost, total_cost, max_cost, min_cost,
                     within_1s, within_2s, within_3s, within_5s, within_10s, over_10s,
                     gmt_create, gmt_update)
                VALUES
                    (source.dt, source.tenant_id, source.user_id, source.query_origin_type, source.status, source.hit_acc,
                     source.usage_count, source.avg_cost, source.total_cost, source.max_cost, source.min_cost,
                     source.within_1s, source.within_2s, source.within_3s, source.within_5s, source.within_10s, source.over_10s,
                     CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)
            </foreach>
            </script>
            """)
    int mergeDailyAggFull(@Param("rows") List<QueryLogDailyAgg> rows);

    /**
     * 增量合并：计数和总耗时累加，max/min 取极值，avg_cost 按累加结果重算。
     */
    @Update("""
            <script>
            <foreach collection="rows" item="row" separator=";">
                MERGE INTO query_log_stats_daily AS target
                USING (VALUES (
                    #{row.dt},
                    #{row.tenantId},
                    #{row.userId},
                    #{row.queryOriginType},
                    #{row.status},
                    CAST(#{row.hitAcc} AS BOOLEAN),
                    #{row.usageCount},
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
                    dt, tenant_id, user_id, query_origin_type, status, hit_acc,
                    usage_count, total_cost, max_cost, min_cost,
                    within_1s, within_2s, within_3s, within_5s, within_10s, over_10s
                )
                ON target.dt = source.dt
                   AND target.tenant_id = source.tenant_id
                   AND target.user_id = source.user_id
                   AND target.query_origin_type = source.query_origin_type
                   AND target.status = source.status
                   AND ((target.hit_acc IS NULL AND source.hit_acc IS NULL) OR target.hit_acc = source.hit_acc)
                WHEN MATCHED THEN UPDATE SET
                    usage_count = COALESCE(target.usage_count, 0) + COALESCE(source.usage_count, 0),
                    total_cost = COALESCE(target.total_cost, 0) + COALESCE(source.total_cost, 0),
                    max_cost = CASE
                        WHEN target.max_cost IS NULL THEN source.max_cost
                        WHEN source.max_cost IS NULL THEN target.max_cost
                        ELSE CASE WHEN source.max_cost &gt; target.max_cost THEN source.max_cost ELSE target.max_cost END
                    END,
                    min_cost = CASE
                        WHEN target.min_cost IS NULL THEN source.min_cost
                        WHEN source.min_cost IS NULL THEN target.min_cost
                        ELSE CASE WHEN source.min_cost &lt; target.min_cost THEN source.min_cost ELSE target.min_cost END
                    END,
                    within_1s = COALESCE(target.within_1s, 0) + COALESCE(source.within_1s, 0),
                    within_2s = COALESCE(target.within_2s, 0) + COALESCE(source.within_2s, 0),
                    within_3s = COALESCE(target.within_3s, 0) + COALESCE(source.within_3s, 0),
                    within_5s = COALESCE(target.within_5s, 0) + COALESCE(source.within_5s, 0),
                    within_10s = COALESCE(target.within_10s, 0) + COALESCE(source.within_10s, 0),
                    over_10s = COALESCE(target.over_10s, 0) + COALESCE(source.over_10s, 0),
                    avg_cost = CASE
                        WHEN (COALESCE(target.usage_count, 0) + COALESCE(source.usage_count, 0)) = 0 THEN NULL
                        ELSE (COALESCE(target.total_cost, 0) + COALESCE(source.total_cost, 0))
                             / (COALESCE(target.usage_count, 0) + COALESCE(source.usage_count, 0))
                    END,
                    gmt_update = CURRENT_TIMESTAMP
                WHEN NOT MATCHED THEN INSERT
                    (dt, tenant_id, user_id, query_origin_type, status, hit_acc,
                     usage_count, avg_cost, total_cost, max_cost, min_cost,
                     within_1s, within_2s, within_3s, within_5s, within_10s, over_10s,
                     gmt_create, gmt_update)
                VALUES
                    (source.dt, source.tenant_id, source.user_id, source.query_origin_type, source.status, source.hit_acc,
                     source.usage_count,
                     CASE WHEN COALESCE(source.usage_count, 0) = 0 THEN NULL ELSE COALESCE(source.total_cost, 0) / source.usage_count END,
                     source.total_cost, source.max_cost, source.min_cost,
                     source.within_1s, source.within_2s, source.within_3s, source.within_5s, source.within_10s, source.over_10s,
                     CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)
            </foreach>
            </script>
            """)
    int mergeDailyAggIncremental(@Param("rows") List<QueryLogDailyAgg> rows);
}
