/*
 * Reads and writes per-minute query statistics in query_log_stats_minutely, where each row is
 * keyed by a day dt and an 'HHmm' minute_key. Rows can be deleted by day cutoff or by a minute
 * window within one day, and the same window can be counted. Aggregated rows are written by
 * overwriting any existing row with the same key. Because minute_key is a fixed-width four-digit
 * string, string comparison orders it the same as clock time, e.g. '0959' < '1000'. That ordering
 * is what makes the minute-range predicates correct.
 */
package com.rallavex.can.mapper;

import com.rallavex.can.dto.QueryLogMinutelyAgg;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * Both window methods use a half-open range, so adjacent windows such as ['1200','1230') and
 * ['1230','1300') never share a minute. The count uses the same predicate as the delete, so it
 * reports exactly how many rows that delete would remove if nothing writes in between. The merge
 * key is dt, minute_key, tenant_id, query_origin_type, status and hit_acc. The hit_acc test treats
 * two NULLs as equal, so a row with no hit flag updates its earlier copy instead of inserting a
 * duplicate. Each list element becomes its own MERGE statement, so a later element with the same
 * key overwrites an earlier one, and gmt_create is never changed on update.
 */
@Mapper
public interface QueryLogMinutelySyncMapper {
    /**
     * 删除保留期之前的分钟级数据：dt < cutoffDt。
     */
    @Update("DELETE FROM query_log_stats_minutely WHERE dt < #{cutoffDt}")
    int deleteMinutelyBeforeDt(@Param("cutoffDt") String cutoffDt);

    /**
     * 删除某个 dt 下，分钟时间片在 [startMinuteKey, endMinuteKey) 范围内的数据。
     * minuteKey 为 'HHmm' 格式。
     */
    @Update("""
            DELETE FROM query_log_stats_minutely
            WHERE dt = #{dt}
              AND minute_key >= #{startMinuteKey}
              AND minute_key < #{endMinuteKey}
            """)
    int deleteByDtAndMinuteKeyRange(@Param("dt") String dt,
                                    @Param("startMinuteKey") String startMinuteKey,
                                    @Param("endMinuteKey") String endMinuteKey);

    /**
     * 统计某个 dt 下，分钟时间片在 [startMinuteKey, endMinuteKey) 范围内的记录数。
     */
    @Select("""
            SELECT COUNT(1)
            FROM query_log_stats_minutely
            WHERE dt = #{dt}
              AND minute_key >= #{startMinuteKey}
              AND minute_key < #{endMinuteKey}
            """)
    long countByDtAndMinuteKeyRange(@Param("dt") String dt,
                                    @Param("startMinuteKey") String startMinuteKey,
                                    @Param("endMinuteKey") String endMinuteKey);

    /**
     * 全量覆盖：逐行 MERGE，已存在的记录以新值覆盖，不存在则插入。
     */
    @Update("""
            <script>
            <foreach collection="rows" item="row" separator=";">
                MERGE INTO query_log_stats_minutely AS target
                USING (VALUES (
                    #{row.dt},
                    #{row.minuteKey},
                    #{row.tenantId},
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
                    dt, minute_key, tenant_id, query_origin_type, status, hit_acc,
                    usage_count, avg_cost, total_cost, max_cost, min_cost,
                    within_1s, within_2s, within_3s, within_5s, within_10s, over_10s
                )
                ON target.dt = source.dt
                   AND target.minute_key = source.minute_key
                   AND target.tenant_id = source.tenant_id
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
                    (dt, minute_key, tenant_id, query_origin_type, status, hit_acc,
                     usage_count, avg_cost, total_cost, max_cost, min_cost,
                     within_1s, within_2s, within_3s, within_5s, within_10s, over_10s,
                     gmt_create, gmt_update)
                VALUES
                    (source.dt, source.minute_key, source.tenant_id, source.query_origin_type, source.status, source.hit_acc,
                     source.usage_count, source.avg_cost, source.total_cost, source.max_cost, source.min_cost,
                     source.within_1s, source.within_2s, source.within_3s, source.within_5s, source.within_10s, source.over_10s,
                     CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)
            </foreach>
            </script>
            """)
    int mergeMinutelyAggFull(@Param("rows") List<QueryLogMinutelyAgg> rows);
}
