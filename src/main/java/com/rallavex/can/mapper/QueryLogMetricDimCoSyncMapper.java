/*
 * Writes daily metric-dimension co-occurrence counts: deleteByDt and deleteBeforeDt remove by day,
 * and mergeFull upserts one MERGE per row in a ';'-joined script. A matched key has co_query_count
 * replaced, not incremented, and gmt_update set to now.
 */
package com.rallavex.can.mapper;

import com.rallavex.can.dto.QueryLogDailyMetricDimCo;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Update;

/**
 * Daily metric-dimension co-occurrence table query_log_metric_dim_co_daily, keyed by dt,
 * tenant_id, metric and dimension. One MERGE per row, joined by ';'.
 */
@Mapper
public interface QueryLogMetricDimCoSyncMapper {

    /**
     * Drops one day's pairs for every tenant; mergeFull never deletes, so pairs missing from a new
     * batch stay unless this runs first. Keys use plain equality, so a row with a null key column
     * never matches and is inserted anew on each merge.
     */
    @Update("DELETE FROM query_log_metric_dim_co_daily WHERE dt = #{dt}")
    int deleteByDt(@Param("dt") String dt);

    /**
     * 删除保留期之前的数据：dt < cutoffDt。
     */
    @Update("DELETE FROM query_log_metric_dim_co_daily WHERE dt < #{cutoffDt}")
    int deleteBeforeDt(@Param("cutoffDt") String cutoffDt);

    /**
     * 全量覆盖：已存在的记录以新值覆盖，不存在则插入。
     */
    @Update("""
            <script>
            <foreach collection="rows" item="row" separator=";">
                MERGE INTO query_log_metric_dim_co_daily AS target
                USING (VALUES (
                    #{row.dt},
                    #{row.tenantId},
                    #{row.metric},
                    #{row.dimension},
                    #{row.coQueryCount}
                )) AS source (
                    dt, tenant_id, metric, dimension, co_query_count
                )
                ON target.dt = source.dt
                   AND target.tenant_id = source.tenant_id
                   AND target.metric = source.metric
                   AND target.dimension = source.dimension
                WHEN MATCHED THEN UPDATE SET
                    co_query_count = source.co_query_count,
                    gmt_update = CURRENT_TIMESTAMP
                WHEN NOT MATCHED THEN INSERT
                    (dt, tenant_id, metric, dimension, co_query_count,
                     gmt_create, gmt_update)
                VALUES
                    (source.dt, source.tenant_id, source.metric, source.dimension, source.co_query_count,
                     CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)
            </foreach>
            </script>
            """)
    int mergeFull(@Param("rows") List<QueryLogDailyMetricDimCo> rows);
}
