/*
 * Holds the SQL that copies task, semantic and CIP rows into local tables and derives per-day task
 * statistics from them; the dated methods take dt as a yyyyMMdd string. Upserts refresh the copied
 * tables, and task_instance can be snapshotted into task_instance_history and then emptied. For
 * one dt the statistics run in order: mergeTaskDuration, then mergeHourlyStats, which reads delays
 * from task_duration, then mergeDailyStats, which sums the hourly rows. resolveTaskOwnerNames
 * reads cip_cloud_account and cip_user, so those merges come first. The tables themselves are the
 * only shared state.
 */
package com.rallavex.can.mapper;

import com.rallavex.can.dto.TaskInstanceDTO;
import com.rallavex.can.service.CipService;
import com.rallavex.can.service.SemanticService;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface DatabaseSyncMapper {

    /**
     * COUNT(*) always yields one row, so the boxed result is a number even for an empty table,
     * where it is 0.
     */
    @Select("SELECT COUNT(*) FROM task_instance")
    Integer countTaskInstance();

    /**
     * dt is compared as an exact string, so it must be written the same way
     * copyTaskInstanceToHistory stamped the rows. Calling this with the same dt before that copy
     * clears an earlier snapshot of the day, so the copy can be redone without the day's rows
     * appearing twice.
     */
    @Update("DELETE FROM task_instance_history WHERE dt = #{dt}")
    int deleteHistoryByDt(@Param("dt") String dt);

    /**
     * Retention by plain string comparison. For yyyyMMdd values the text order equals the day
     * order, because every field has a fixed width and the year comes first. Rows of every earlier
     * day go and the cutoff day itself stays. A dt written in another width or layout would not
     * sort this way.
     */
    @Update("DELETE FROM task_instance_history WHERE dt < #{cutoffDt}")
    int deleteHistoryBeforeDt(@Param("cutoffDt") String cutoffDt);

    /**
     * Snapshots the whole of task_instance, with no filter, and stamps every copied row with the
     * given dt, so the caller decides the day and no timestamp in the row does. It must run before
     * clearTaskInstance, since afterwards there is nothing left to copy. The returned count is the
     * number of rows inserted.
     */
    @Insert("""
            INSERT INTO task_instance_history (
                id, name, task_id, task_type, platform_type, tse_task_instance_id, status, error_type,
                engine_type, priority, gmt_init, gmt_ready, gmt_running,
                gmt_finish, gmt_success, tenant_id, is_deleted,
                gmt_create, gmt_update, gmt_delete, create_operator,
                update_operator, version, server_info, run_type, trigger_key,
                retry_cnt, reached_max_try_times, temp_mt_name, dt
            )
            SELECT id, name, task_id, task_type, platform_type, tse_task_instance_id, status, error_type,
                   engine_type, priority, gmt_init, gmt_ready, gmt_running,
                   gmt_finish, gmt_success, tenant_id, is_deleted,
                   gmt_create, gmt_update, gmt_delete, create_operator,
                   update_operator, version, server_info, run_type, trigger_key,
                   retry_cnt, reached_max_try_times, temp_mt_name, #{dt} AS dt
            FROM task_instance
            """)
    int copyTaskInstanceToHistory(@Param("dt") String dt);

    /**
     * Removes every row with no condition. Rows not yet copied by copyTaskInstanceToHistory are
     * lost. mergeTaskDuration and mergeHourlyStats both read task_instance, so running them after
     * this finds no instances.
     */
    @Update("DELETE FROM task_instance")
    int clearTaskInstance();

    /**
     * Counts the tables whose stored name, after UPPER, equals the argument, so the argument must
     * already be upper case: task_instance finds nothing while TASK_INSTANCE does. No schema is
     * filtered, so the count can exceed 1 when several schemas hold a table of that name. A result
     * above zero means the table exists.
     */
    @Select("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME) = #{tableName}")
    Integer tableExists(@Param("tableName") String tableName);

    /**
     * Builds one MERGE per row, joined by ';' into one script, which the driver has to accept as
     * several statements in one call. A row matches on the pair id and tenant_id. On a match every
     * listed column is overwritten with the incoming values, nulls included; otherwise the row is
     * inserted. The VALUES tuple is bound by position to the source column list, so a new field
     * must go at the same place in both lists and in the UPDATE and INSERT parts. An empty list
     * makes the foreach emit no text, so no statement is produced.
     */
    @Update("""
            <script>
            <foreach collection="rows" item="row" separator=";">
                MERGE INTO task_instance AS target
                USING (VALUES (
                    #{row.id}, #{row.name}, #{row.taskId}, #{row.taskType}, #{row.platformType}, #{row.tseTaskInstanceId}, #{row.status},
                    #{row.engineType}, #{row.priority}, #{row.gmtInit}, #{row.gmtReady}, #{row.gmtRunning},
                    #{row.gmtFinish}, #{row.gmtSuccess}, #{row.tenantId}, #{row.isDeleted},
                    #{row.gmtCreate}, #{row.gmtUpdate}, #{row.gmtDelete}, #{row.createOperator},
                    #{row.updateOperator}, #{row.version}, #{row.serverInfo}, #{row.runType},
                    #{row.triggerKey}, #{row.retryCnt}, #{row.reachedMaxTryTimes},
                    #{row.tempMtName}, #{row.dt}
                )) AS source (
                    id, name, task_id, task_type, platform_type, tse_task_instance_id, status, engine_type, priority,
                    gmt_init, gmt_ready, gmt_running, gmt_finish, gmt_success, tenant_id, is_deleted,
                    gmt_create, gmt_update, gmt_delete, create_operator, update_operator,
                    version, server_info, run_type, trigger_key, retry_cnt,
                    reached_max_try_times, temp_mt_name, dt
                )
                ON target.id = source.id AND target.tenant_id = source.tenant_id
                WHEN MATCHED THEN UPDATE SET
                    name = source.name, task_id = source.task_id, task_type = source.task_type,
                    platform_type = source.platform_type,
                    tse_task_instance_id = source.tse_task_instance_id,
                    status = source.status, engine_type = source.engine_type, priority = source.priority,
                    gmt_init = source.gmt_init, gmt_ready = source.gmt_ready, gmt_running = source.gmt_running,
                    gmt_finish = source.gmt_finish, gmt_success = source.gmt_success, tenant_id = source.tenant_id, is_deleted = source.is_deleted,
                    gmt_create = source.gmt_create, gmt_update = source.gmt_update, gmt_delete = source.gmt_delete,
                    create_operator = source.create_operator, update_operator = source.update_operator,
                    version = source.version, server_info = source.server_info, run_type = source.run_type,
                    trigger_key = source.trigger_key, retry_cnt = source.retry_cnt,
                    reached_max_try_times = source.reached_max_try_times, temp_mt_name = source.temp_mt_name,
                    dt = source.dt
                WHEN NOT MATCHED THEN INSERT
                    (id, name, task_id, task_type, platform_type, tse_task_instance_id, status, engine_type, priority,
                     gmt_init, gmt_ready, gmt_running, gmt_finish, gmt_success, tenant_id, is_deleted,
                     gmt_create, gmt_update, gmt_delete, create_operator, update_operator,
                     version, server_info, run_type, trigger_key, retry_cnt,
                     reached_max_try_times, temp_mt_name, dt)
                VALUES
                    (source.id, source.name, source.task_id, source.task_type, source.platform_type, source.tse_task_instance_id, source.status, source.engine_type, source.priority,
                     source.gmt_init, source.gmt_ready, source.gmt_running, source.gmt_finish, source.gmt_success, source.tenant_id, source.is_deleted,
                     source.gmt_create, source.gmt_update, source.gmt_delete, source.create_operator, source.update_operator,
                     source.version, source.server_info, source.run_type, source.trigger_key, source.retry_cnt,
                     source.reached_max_try_times, source.temp_mt_name, source.dt)
            </foreach>
            </script>
            """)
    int mergeTaskInstances(@Param("rows") List<TaskInstanceDTO.TaskInstanceInfo> rows);

    /**
     * Uses the same per-row MERGE pattern, keyed on id and tenant_id. tenant_id is absent from the
     * UPDATE list, which changes nothing because a matched row already has that tenant. The gmt_*
     * timestamps and the operator columns are taken from the source row, so the local copy keeps
     * the source's audit values rather than its own write time.
     */
    @Update("""
            <script>
            <foreach collection="rows" item="row" separator=";">
                MERGE INTO semantic_accelerate_mt AS target
                USING (VALUES (
                    #{row.id}, #{row.name}, #{row.guid}, #{row.guidPart}, #{row.tag}, #{row.etlIndex},
                    #{row.relNodeUuid}, #{row.uuidList}, #{row.state}, #{row.taskName},
                    #{row.message}, #{row.attributes},
                    #{row.gmtCreate}, #{row.gmtUpdate}, #{row.gmtDelete},
                    #{row.createOperator}, #{row.updateOperator}, #{row.deleteOperator},
                    #{row.isDeleted}, #{row.tenantId}, #{row.displayName}, #{row.owner},
                    #{row.latestTaskInstanceId}, #{row.latestAllTaskInstanceId},
                    #{row.metricId}, #{row.isMainMt}, #{row.mainMtGuid},
                    #{row.buildEngineType}, #{row.timeGranularityWithFlag}
                )) AS source (
                    id, name, guid, guid_part, tag, etl_index,
                    rel_node_uuid, uuid_list, state, task_name,
                    message, attributes,
                    gmt_create, gmt_update, gmt_delete,
                    create_operator, update_operator, delete_operator,
                    is_deleted, tenant_id, display_name, owner,
                    latest_task_instance_id, latest_all_task_instance_id,
                    metric_id, is_main_mt, main_mt_guid,
                    build_engine_type, time_granularity_with_flag
                )
                ON target.id = source.id AND target.tenant_id = source.tenant_id
                WHEN MATCHED THEN UPDATE SET
                    name = source.name, guid = source.guid, guid_part = source.guid_part,
                    tag = source.tag, etl_index = source.etl_index,
                    rel_node_uuid = source.rel_node_uuid, uuid_list = source.uuid_list,
                    state = source.state, task_name = source.task_name,
                    message = source.message, attributes = source.attributes,
                    gmt_create = source.gmt_create, gmt_update = source.gmt_update, gmt_delete = source.gmt_delete,
                    create_operator = source.create_operator, update_operator = source.update_operator, delete_operator = source.delete_operator,
                    is_deleted = source.is_deleted, display_name = source.display_name,
                    owner = source.owner, metric_id = source.metric_id,
                    latest_task_instance_id = source.latest_task_instance_id,
                    latest_all_task_instance_id = source.latest_all_task_instance_id,
                    is_main_mt = source.is_main_mt, main_mt_guid = source.main_mt_guid,
                    build_engine_type = source.build_engine_type,
                    time_granularity_with_flag = source.time_granularity_with_flag
                WHEN NOT MATCHED THEN INSERT (
                    id, name, guid, guid_part, tag, etl_index,
                    rel_node_uuid, uuid_list, state, task_name,
                    message, attributes,
                    gmt_create, gmt_update, gmt_delete,
                    create_operator, update_operator, delete_operator,
                    is_deleted, tenant_id, display_name, owner,
                    latest_task_instance_id, latest_all_task_instance_id,
                    metric_id, is_main_mt, main_mt_guid,
                    build_engine_type, time_granularity_with_flag
                ) VALUES (
                    source.id, source.name, source.guid, source.guid_part, source.tag, source.etl_index,
                    source.rel_node_uuid, source.uuid_list, source.state, source.task_name,
                    source.message, source.attributes,
                    source.gmt_create, source.gmt_update, source.gmt_delete,
                    source.create_operator, source.update_operator, source.delete_operator,
                    source.is_deleted, source.tenant_id, source.display_name, source.owner,
                    source.latest_task_instance_id, source.latest_all_task_instance_id,
                    source.metric_id, source.is_main_mt, source.main_mt_guid,
                    source.build_engine_type, source.time_granularity_with_flag
                )
            </foreach>
            </script>
            """)
    int mergeSemanticAccelerateMts(@Param("rows") List<SemanticService.SourceSemanticAccelerateMtRow> rows);

    /**
     * Upserts metric rows keyed on id and tenant_id, one statement per element. Only the eleven
     * listed columns are written. Any other column of semantic_metric keeps its stored value on
     * update and takes its column default on insert.
     */
    @Update("""
            <script>
            <foreach collection="rows" item="row" separator=";">
                MERGE INTO semantic_metric AS target
                USING (VALUES (
                    #{row.id}, #{row.tenantId}, #{row.name}, #{row.description}, #{row.type},
                    #{row.owner}, #{row.isDeleted}, #{row.displayName},
                    #{row.status}, #{row.enDisplayName}, #{row.metricCode}
                )) AS source (
                    id, tenant_id, name, description, type,
                    owner, is_deleted, display_name,
                    status, en_display_name, metric_code
                )
                ON target.id = source.id AND target.tenant_id = source.tenant_id
                WHEN MATCHED THEN UPDATE SET
                    name = source.name, description = source.description, type = source.type,
                    owner = source.owner, is_deleted = source.is_deleted,
                    display_name = source.display_name, status = source.status,
                    en_display_name = source.en_display_name, metric_code = source.metric_code
                WHEN NOT MATCHED THEN INSERT (
                    id, tenant_id, name, description, type,
                    owner, is_deleted, display_name,
                    status, en_display_name, metric_code
                ) VALUES (
                    source.id, source.tenant_id, source.name, source.description, source.type,
                    source.owner, source.is_deleted, source.display_name,
                    source.status, source.en_display_name, source.metric_code
                )
            </foreach>
            </script>
            """)
    int mergeSemanticMetrics(@Param("rows") List<SemanticService.SourceSemanticMetricRow> rows);

    /**
     * Dimension rows use the same keyed upsert. The fifteen bound values map in order onto the
     * source columns; for example the tenth, datasetGuid, lands in dataset_guid. A row that
     * appears twice in one list is merged twice, and the later element wins because the statements
     * run in list order.
     */
    @Update("""
            <script>
            <foreach collection="rows" item="row" separator=";">
                MERGE INTO semantic_dimension AS target
                USING (VALUES (
                    #{row.id}, #{row.name}, #{row.description}, #{row.displayName}, #{row.type},
                    #{row.originDataType}, #{row.valueType}, #{row.isDeleted}, #{row.tenantId},
                    #{row.datasetGuid}, #{row.status}, #{row.enDisplayName}, #{row.dimCode},
                    #{row.businessType}, #{row.isOpenDisplay}
                )) AS source (
                    id, name, description, display_name, type,
                    origin_data_type, value_type, is_deleted, tenant_id,
                    dataset_guid, status, en_display_name, dim_code,
                    business_type, is_open_display
                )
                ON target.id = source.id AND target.tenant_id = source.tenant_id
                WHEN MATCHED THEN UPDATE SET
                    name = source.name, description = source.description,
                    display_name = source.display_name, type = source.type,
                    origin_data_type = source.origin_data_type, value_type = source.value_type,
                    is_deleted = source.is_deleted, dataset_guid = source.dataset_guid,
                    status = source.status, en_display_name = source.en_display_name,
                    dim_code = source.dim_code, business_type = source.business_type,
                    is_open_display = source.is_open_display
                WHEN NOT MATCHED THEN INSERT (
                    id, name, description, display_name, type,
                    origin_data_type, value_type, is_deleted, tenant_id,
                    dataset_guid, status, en_display_name, dim_code,
                    business_type, is_open_display
                ) VALUES (
                    source.id, source.name, source.description, source.display_name, source.type,
                    source.origin_data_type, source.value_type, source.is_deleted, source.tenant_id,
                    source.dataset_guid, source.status, source.en_display_name, source.dim_code,
                    source.business_type, source.is_open_display
                )
            </foreach>
            </script>
            """)
    int mergeSemanticDimensions(@Param("rows") List<SemanticService.SourceSemanticDimensionRow> rows);

    /**
     * Upserts result plans keyed on id and tenant_id. The UPDATE lists every column, gmt_create
     * and tenant_id included, so a matched row becomes a full copy of the incoming one. uuid is
     * ordinary data here and not part of the match, so an incoming row with a new id is inserted
     * as a new row even when its uuid already exists.
     */
    @Update("""
            <script>
            <foreach collection="rows" item="row" separator=";">
                MERGE INTO semantic_accelerate_result_plan AS target
                USING (VALUES (
                    #{row.id}, #{row.uuid}, #{row.name}, #{row.displayName},
                    #{row.metrics}, #{row.dimensions}, #{row.filter},
                    #{row.tenantId},
                    #{row.gmtCreate}, #{row.gmtUpdate}, #{row.gmtDelete},
                    #{row.createOperator}, #{row.updateOperator}, #{row.deleteOperator},
                    #{row.isDeleted}, #{row.owner}, #{row.status}, #{row.type},
                    #{row.displayNameCi}, #{row.nameCi}, #{row.viewId},
                    #{row.buildEngineType}, #{row.priority}, #{row.materializeType},
                    #{row.parentPlanUuid}, #{row.hasDraft}, #{row.isPublished}, #{row.planVersion},
                    #{row.platformType},
                    #{row.resourceQueuePriority}, #{row.resourceQueueId}
                )) AS source (
                    id, uuid, name, display_name,
                    metrics, dimensions, filter,
                    tenant_id,
                    gmt_create, gmt_update, gmt_delete,
                    create_operator, update_operator, delete_operator,
                    is_deleted, owner, status, type,
                    display_name_ci, name_ci, view_id,
                    build_engine_type, priority, materialize_type,
                    parent_plan_uuid, has_draft, is_published, plan_version,
                    platform_type,
                    resource_queue_priority, resource_queue_id
                )
                ON target.id = source.id AND target.tenant_id = source.tenant_id
                WHEN MATCHED THEN UPDATE SET
                    uuid = source.uuid,
                    name = source.name,
                    display_name = source.display_name,
                    metrics = source.metrics,
                    dimensions = source.dimensions,
                    filter = source.filter,
                    tenant_id = source.tenant_id,
                    gmt_create = source.gmt_create,
                    gmt_update = source.gmt_update,
                    gmt_delete = source.gmt_delete,
                    create_operator = source.create_operator,
                    update_operator = source.update_operator,
                    delete_operator = source.delete_operator,
                    is_deleted = source.is_deleted,
                    owner = source.owner,
                    status = source.status,
                    type = source.type,
                    display_name_ci = source.display_name_ci,
                    name_ci = source.name_ci,
                    view_id = source.view_id,
                    build_engine_type = source.build_engine_type,
                    priority = source.priority,
                    materialize_type = source.materialize_type,
                    parent_plan_uuid = source.parent_plan_uuid,
                    has_draft = source.has_draft,
                    is_published = source.is_published,
                    plan_version = source.plan_version,
                    platform_type = source.platform_type,
                    resource_queue_priority = source.resource_queue_priority,
                    resource_queue_id = source.resource_queue_id
                WHEN NOT MATCHED THEN INSERT (
                    id, uuid, name, display_name,
                    metrics, dimensions, filter,
                    tenant_id,
                    gmt_create, gmt_update, gmt_delete,
                    create_operator, update_operator, delete_operator,
                    is_deleted, owner, status, type,
                    display_name_ci, name_ci, view_id,
                    build_engine_type, priority, materialize_type,
                    parent_plan_uuid, has_draft, is_published, plan_version,
                    platform_type,
                    resource_queue_priority, resource_queue_id
                ) VALUES (
                    source.id, source.uuid, source.name, source.display_name,
                    source.metrics, source.dimensions, source.filter,
                    source.tenant_id,
                    source.gmt_create, source.gmt_update, source.gmt_delete,
                    source.create_operator, source.update_operator, source.delete_operator,
                    source.is_deleted, source.owner, source.status, source.type,
                    source.display_name_ci, source.name_ci, source.view_id,
                    source.build_engine_type, source.priority, source.materialize_type,
                    source.parent_plan_uuid, source.has_draft, source.is_published, source.plan_version,
                    source.platform_type,
                    source.resource_queue_priority, source.resource_queue_id
                )
            </foreach>
            </script>
            """)
    int mergeSemanticAccelerateResultPlans(@Param("rows") List<SemanticService.SourceSemanticAccelerateResultPlanRow> rows);

    /**
     * Writes one task_duration row per instance whose gmt_finish falls on day dt. It skips
     * instances that already have a row with total_duration_sec above 0, so a rerun only refreshes
     * rows still at zero. Durations are whole seconds: ready 10:00:00, running 10:00:30 and finish
     * 10:05:30 give wait 30, run 300 and total 330; a null endpoint makes that part 0. The 7-day
     * averages read task_duration rows of the same tenant and task with stat_time in the seven
     * days before dt, dt excluded. A total average of 300 gives a total delay of 30; with no
     * history the averages are 0 and each delay equals its duration.
     */
    @Update("""
            MERGE INTO task_duration AS target
            USING (
                SELECT
                    t.tenant_id,
                    t.id AS instance_id,
                    t.task_id,
                    COALESCE(DATEDIFF('SECOND', t.gmt_ready, t.gmt_running), 0) AS wait_duration_sec,
                    COALESCE(DATEDIFF('SECOND', t.gmt_running, COALESCE(t.gmt_finish, t.gmt_success)), 0) AS run_duration_sec,
                    COALESCE(DATEDIFF('SECOND', t.gmt_ready, COALESCE(t.gmt_finish, t.gmt_success)), 0) AS total_duration_sec,
                    COALESCE(avg7.wait_avg, 0) AS wait_avg_7d_sec,
                    COALESCE(avg7.run_avg, 0) AS run_avg_7d_sec,
                    COALESCE(avg7.total_avg, 0) AS total_avg_7d_sec,
                    t.gmt_finish AS stat_time
                FROM task_instance t
                LEFT JOIN (
                    SELECT
                        tenant_id,
                        task_id,
                        CAST(AVG(wait_duration_sec) AS INT) AS wait_avg,
                        CAST(AVG(run_duration_sec) AS INT) AS run_avg,
                        CAST(AVG(total_duration_sec) AS INT) AS total_avg
                    FROM task_duration
                    WHERE stat_time >= DATEADD('DAY', -7, PARSEDATETIME(#{dt}, 'yyyyMMdd'))
                      AND stat_time < PARSEDATETIME(#{dt}, 'yyyyMMdd')
                    GROUP BY tenant_id, task_id
                ) avg7 ON t.task_id = avg7.task_id AND t.tenant_id = avg7.tenant_id
                WHERE t.gmt_finish IS NOT NULL
                  AND CAST(t.gmt_finish AS DATE) = PARSEDATETIME(#{dt}, 'yyyyMMdd')
                  AND NOT EXISTS (
                    SELECT 1
                    FROM task_duration td
                    WHERE td.instance_id = t.id
                      AND td.task_id = t.task_id
                      AND td.total_duration_sec > 0
                      AND td.tenant_id = t.tenant_id
                  )
            ) AS source
            ON target.instance_id = source.instance_id
               AND target.task_id = source.task_id
               AND target.tenant_id = source.tenant_id
            WHEN MATCHED THEN UPDATE SET
                tenant_id = source.tenant_id,
                task_id = source.task_id,
                wait_duration_sec = source.wait_duration_sec,
                run_duration_sec = source.run_duration_sec,
                total_duration_sec = source.total_duration_sec,
                wait_avg_7d_sec = source.wait_avg_7d_sec,
                run_avg_7d_sec = source.run_avg_7d_sec,
                total_avg_7d_sec = source.total_avg_7d_sec,
                wait_delay_sec = source.wait_duration_sec - source.wait_avg_7d_sec,
                run_delay_sec = source.run_duration_sec - source.run_avg_7d_sec,
                total_delay_sec = source.total_duration_sec - source.total_avg_7d_sec,
                stat_time = source.stat_time,
                gmt_update = CURRENT_TIMESTAMP
            WHEN NOT MATCHED THEN INSERT
                (tenant_id, instance_id, task_id, wait_duration_sec, run_duration_sec, total_duration_sec,
                 wait_avg_7d_sec, run_avg_7d_sec, total_avg_7d_sec,
                 wait_delay_sec, run_delay_sec, total_delay_sec, stat_time)
            VALUES
                (source.tenant_id, source.instance_id, source.task_id, source.wait_duration_sec, source.run_duration_sec,
                 source.total_duration_sec, source.wait_avg_7d_sec, source.run_avg_7d_sec,
                 source.total_avg_7d_sec,
                 source.wait_duration_sec - source.wait_avg_7d_sec,
                 source.run_duration_sec - source.run_avg_7d_sec,
                 source.total_duration_sec - source.total_avg_7d_sec,
                 source.stat_time)
            """)
    int mergeTaskDuration(@Param("dt") String dt);

    /**
     * Clears one day's hourly rows, null-tenant and per-tenant alike, by exact dt string. Run it
     * before initHourlyStats so the seeded rows are not added a second time.
     */
    @Update("DELETE FROM task_stats_hourly WHERE dt = #{dt}")
    int deleteHourlyStats(@Param("dt") String dt);

    /**
     * String-ordered retention like deleteHistoryBeforeDt: every hourly row whose dt text sorts
     * below cutoffDt is removed, and the cutoff day is kept.
     */
    @Update("DELETE FROM task_stats_hourly WHERE dt < #{cutoffDt}")
    int deleteHourlyStatsBeforeDt(@Param("cutoffDt") String cutoffDt);

    /**
     * Seeds one zeroed row per entry of hours, each with a null tenant_id; hours [0, 1, 2] expands
     * to three tuples in one multi-row INSERT. hours must hold at least one entry, because the
     * VALUES list is built only from it. mergeHourlyStats matches tenant_id with =, and a null
     * equals nothing, so that merge never updates these seeded rows and they stay at zero.
     */
    @Insert("""
            <script>
            INSERT INTO task_stats_hourly
                (dt, hour_of_day, completed_count, success_count, failed_count, running_count,
                 not_run_count, paused_count, waiting_count, delayed_count, tenant_id)
            VALUES
            <foreach collection="hours" item="h" separator=",">
                (#{dt}, #{h}, 0, 0, 0, 0, 0, 0, 0, 0, null)
            </foreach>
            </script>
            """)
    int initHourlyStats(@Param("dt") String dt, @Param("hours") List<Integer> hours);

    /**
     * Counts one day's instances per tenant and hour. An instance belongs to dt by its gmt_init
     * date, but its hour comes from gmt_finish, or from gmt_update while unfinished, so an
     * instance initialised on dt that finished at 02:10 the next morning lands in hour 2. The
     * buckets overlap: SUCCESS, FAILED and WAITING in one hour give completed 2, success 1, failed
     * 1, not_run 1 and waiting 1. STOPPED counts only as completed, and paused is always 0.
     * delayed_count counts joined task_duration rows whose total_delay_sec is above
     * delayThresholdSec. An instance without such a row adds nothing, since a comparison with null
     * is not true.
     */
    @Update("""
            MERGE INTO task_stats_hourly AS target
            USING (
                SELECT
                    ti.tenant_id,
                    CAST(#{dt} AS VARCHAR(10)) AS dt,
                    HOUR(COALESCE(ti.gmt_finish, ti.gmt_update)) AS hour_of_day,
                    COUNT(CASE WHEN ti.status IN ('TIMEOUT', 'FAILED', 'STOPPED', 'HALF_SUCCESS', 'SUCCESS') THEN 1 END) AS completed_count,
                    COUNT(CASE WHEN ti.status = 'SUCCESS' THEN 1 END) AS success_count,
                    COUNT(CASE WHEN ti.status IN ('TIMEOUT', 'FAILED', 'HALF_SUCCESS') THEN 1 END) AS failed_count,
                    COUNT(CASE WHEN ti.status = 'RUNNING' THEN 1 END) AS running_count,
                    COUNT(CASE WHEN ti.status IN ('INIT', 'WAITING', 'READY', 'RETRY', 'RERUN') THEN 1 END) AS not_run_count,
                    0 AS paused_count,
                    COUNT(CASE WHEN ti.status IN ('WAITING', 'READY') THEN 1 END) AS waiting_count,
                    COUNT(CASE WHEN td.total_delay_sec > #{delayThresholdSec} THEN 1 END) AS delayed_count
                FROM task_instance ti
                LEFT JOIN task_duration td ON ti.id = td.instance_id AND ti.tenant_id = td.tenant_id
                WHERE CAST(ti.gmt_init AS DATE) = PARSEDATETIME(#{dt}, 'yyyyMMdd')
                GROUP BY ti.tenant_id,
                         HOUR(COALESCE(ti.gmt_finish, ti.gmt_update))
            ) AS source
            ON target.dt = source.dt
               AND target.hour_of_day = source.hour_of_day
               AND target.tenant_id = source.tenant_id
            WHEN MATCHED THEN UPDATE SET
                tenant_id = source.tenant_id,
                dt = source.dt,
                hour_of_day = source.hour_of_day,
                completed_count = source.completed_count,
                success_count = source.success_count,
                failed_count = source.failed_count,
                running_count = source.running_count,
                not_run_count = source.not_run_count,
                paused_count = source.paused_count,
                waiting_count = source.waiting_count,
                delayed_count = source.delayed_count,
                gmt_update = CURRENT_TIMESTAMP
            WHEN NOT MATCHED THEN INSERT
                (dt, hour_of_day, completed_count, success_count, failed_count, running_count,
                 not_run_count, paused_count, waiting_count, delayed_count, gmt_create, tenant_id)
            VALUES
                (source.dt, source.hour_of_day, source.completed_count, source.success_count, source.failed_count,
                 source.running_count, source.not_run_count, source.paused_count, source.waiting_count, source.delayed_count, CURRENT_TIMESTAMP, source.tenant_id)
            """)
    int mergeHourlyStats(@Param("dt") String dt, @Param("delayThresholdSec") int delayThresholdSec);

    /**
     * Rolls the hourly rows of dt up into one daily row per tenant. Hourly rows whose tenant_id is
     * null form their own group, which matches the daily row of a null tenant on a rerun. COALESCE turns a SUM over nulls into 0, so the daily counters are
     * never null. dt is matched as the exact stored string.
     */
    @Update("""
            MERGE INTO task_stats_daily AS target
            USING (
                SELECT
                    tenant_id,
                    dt,
                    COALESCE(SUM(completed_count), 0) AS completed_count,
                    COALESCE(SUM(success_count), 0) AS success_count,
                    COALESCE(SUM(failed_count), 0) AS failed_count,
                    COALESCE(SUM(running_count), 0) AS running_count,
                    COALESCE(SUM(not_run_count), 0) AS not_run_count,
                    COALESCE(SUM(paused_count), 0) AS paused_count,
                    COALESCE(SUM(waiting_count), 0) AS waiting_count,
                    COALESCE(SUM(delayed_count), 0) AS delayed_count
                FROM task_stats_hourly
                WHERE dt = #{dt}
                GROUP BY dt, tenant_id
            ) AS source
            ON target.dt = source.dt AND target.tenant_id IS NOT DISTINCT FROM source.tenant_id
            WHEN MATCHED THEN UPDATE SET
                tenant_id = source.tenant_id,
                completed_count = source.completed_count,
                success_count = source.success_count,
                failed_count = source.failed_count,
                running_count = source.running_count,
                not_run_count = source.not_run_count,
                paused_count = source.paused_count,
                waiting_count = source.waiting_count,
                delayed_count = source.delayed_count,
                gmt_update = CURRENT_TIMESTAMP
            WHEN NOT MATCHED THEN INSERT
                (dt, completed_count, success_count, failed_count, running_count, not_run_count, paused_count, waiting_count, delayed_count, tenant_id)
            VALUES
                (source.dt, source.completed_count, source.success_count, source.failed_count,
                 source.running_count, source.not_run_count, source.paused_count, source.waiting_count, source.delayed_count, source.tenant_id)
            """)
    int mergeDailyStats(@Param("dt") String dt);

    /**
     * Drops daily rows whose dt string sorts below cutoffDt, following the same fixed-width
     * ordering rule as the other dt cutoffs.
     */
    @Update("DELETE FROM task_stats_daily WHERE dt < #{cutoffDt}")
    int deleteDailyStatsBeforeDt(@Param("cutoffDt") String cutoffDt);

    /**
     * Unlike the other cutoffs, this one compares a timestamp. cutoffDt is parsed as yyyyMMdd to
     * midnight of that day, and mergeTaskDuration stores gmt_finish as stat_time, so rows of
     * instances that finished on any earlier day are removed. mergeTaskDuration averages over the
     * seven days before its dt, so once those rows are gone its averages become 0.
     */
    @Update("DELETE FROM task_duration WHERE stat_time < PARSEDATETIME(#{cutoffDt}, 'yyyyMMdd')")
    int deleteTaskDurationBeforeDt(@Param("cutoffDt") String cutoffDt);

    /**
     * Upserts users keyed on the pair id and user_id, one MERGE per element. tenant_id appears
     * only in the INSERT, so a matched row keeps the tenant it was first inserted with.
     * resolveTaskOwnerNames joins on user_id, so these rows must be merged before it runs for
     * owners to get a name.
     */
    @Update("""
            <script>
            <foreach collection="rows" item="row" separator=";">
                MERGE INTO cip_user AS target
                USING (VALUES (
                    #{row.id}, #{row.account}, #{row.password}, #{row.userId}, #{row.username},
                    #{row.tenantId}, #{row.isDelete}
                )) AS source (
                    id, account, password, user_id, username, tenant_id, is_delete
                )
                ON target.id = source.id AND target.user_id = source.user_id
                WHEN MATCHED THEN UPDATE SET
                    account = source.account, password = source.password, user_id = source.user_id,
                    username = source.username, is_delete = source.is_delete
                WHEN NOT MATCHED THEN INSERT
                    (id, account, password, user_id, username, tenant_id, is_delete)
                VALUES
                    (source.id, source.account, source.password, source.user_id, source.username,
                     source.tenant_id, source.is_delete)
            </foreach>
            </script>
            """)
    int mergeCipUsers(@Param("rows") List<CipService.SourceCipUserRow> rows);

    /**
     * Empties cip_cloud_account entirely. Calling it before mergeCipCloudAccounts makes the table
     * mirror just the incoming list, so accounts missing from that list disappear. Between the two
     * calls, resolveTaskOwnerNames would find no accounts and set every owner field to null.
     */
    @Update("DELETE FROM cip_cloud_account")
    int truncateCipCloudAccount();

    /**
     * Matches on cloud_account alone and overwrites id and subject_id on a match, so after
     * truncateCipCloudAccount each cloud_account ends up in exactly one row. If one list holds the
     * same cloud_account twice, the statements run in order and the later element wins.
     */
    @Update("""
            <script>
            <foreach collection="rows" item="row" separator=";">
                MERGE INTO cip_cloud_account AS target
                USING (VALUES (
                    #{row.id}, #{row.subjectId}, #{row.cloudAccount}
                )) AS source (id, subject_id, cloud_account)
                ON target.cloud_account = source.cloud_account
                WHEN MATCHED THEN UPDATE SET
                    id = source.id, subject_id = source.subject_id
                WHEN NOT MATCHED THEN INSERT
                    (id, subject_id, cloud_account)
                VALUES
                    (source.id, source.subject_id, source.cloud_account)
            </foreach>
            </script>
            """)
    int mergeCipCloudAccounts(@Param("rows") List<CipService.SourceCipCloudAccountRow> rows);

    /**
     * Deletes every task owner row, including the names filled in by resolveTaskOwnerNames, so a
     * full refresh must run insertTaskOwnerAccounts and then resolveTaskOwnerNames again.
     */
    @Update("DELETE FROM task_owner")
    int truncateTaskOwner();

    /**
     * Upserts owner accounts keyed on task_id alone, so tenant_id is data here and not part of the
     * key. Two elements with the same task_id, even for different tenants, end as one row holding
     * the later element. owner_user_id and owner_name are not written here and are filled later by
     * resolveTaskOwnerNames.
     */
    @Update("""
            <script>
            <foreach collection="rows" item="row" separator=";">
                MERGE INTO task_owner AS target
                USING (VALUES (
                    #{row.taskId}, #{row.ownerAccount}, #{row.tenantId}
                )) AS source (task_id, owner_account, tenant_id)
                ON target.task_id = source.task_id
                WHEN MATCHED THEN UPDATE SET
                    owner_account = source.owner_account, tenant_id = source.tenant_id
                WHEN NOT MATCHED THEN INSERT
                    (task_id, owner_account, tenant_id)
                VALUES
                    (source.task_id, source.owner_account, source.tenant_id)
            </foreach>
            </script>
            """)
    int insertTaskOwnerAccounts(@Param("rows") List<SemanticService.SourceTaskOwnerAccountRow> rows);

    /**
     * Fills both owner columns of every task_owner row from two correlated scalar subqueries keyed
     * by owner_account. An account with no cip_cloud_account row, or whose subject_id has no
     * cip_user, gets null in the affected column, so owner_user_id can be set while owner_name
     * stays null. Each subquery must return at most one row. If several cip_user rows share one
     * user_id, the owner_name subquery returns several values, which a scalar subquery does not
     * allow, and the whole update fails.
     */
    @Update("""
            UPDATE task_owner t SET
                owner_user_id = (
                    SELECT ca.subject_id FROM cip_cloud_account ca
                    WHERE ca.cloud_account = t.owner_account
                ),
                owner_name = (
                    SELECT cu.username FROM cip_cloud_account ca
                    JOIN cip_user cu ON cu.user_id = ca.subject_id
                    WHERE ca.cloud_account = t.owner_account
                )
            """)
    int resolveTaskOwnerNames();
}
