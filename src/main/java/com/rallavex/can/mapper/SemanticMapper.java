/*
 * Reads rows from the semantic tables through annotated MyBatis queries and maps each row onto a
 * nested row type of SemanticService. Most list queries take an optional startTime string; when it
 * is non-empty it is cast to a timestamp and compared with gmt_update, so one method serves both
 * full and incremental pulls. Task instances are tied to accelerate MTs by a case-insensitive name
 * rule. The MT, metric, dimension and result plan reads return deleted rows too, leaving callers
 * to read is_deleted. The methods share no state and need no call order.
 */
package com.rallavex.can.mapper;

import com.rallavex.can.service.SemanticService;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface SemanticMapper {

    /**
     * Inner-joins live task instances to live MTs (the comma join plus the WHERE acts as an inner
     * join) by the rule that the instance name equals "task_" plus the MT guid, ignoring case. For
     * example, guid AbC1 matches an instance named TASK_abc1. An instance with no matching MT is
     * dropped, and an MT matched by several instances yields one row per instance. A null or empty
     * startTime skips the time filter and returns every matching pair. Inside script, "&gt;"
     * stands for ">" because the body is parsed as XML.
     */
    @Select("""
            <script>
            SELECT
                sam."name" AS mtName,
                ssti.id,
                ssti.task_id,
                ssti.task_type,
                ssti.platform_type AS platformType,
                ssti.tse_task_instance_id AS tseTaskInstanceId,
                ssti.status,
                ssti.params,
                ssti.tenant_id,
                ssti.is_deleted,
                ssti.gmt_create,
                ssti.gmt_update,
                ssti.gmt_delete,
                ssti.create_operator,
                ssti.update_operator,
                ssti.version,
                ssti.server_info,
                ssti.run_type,
                ssti.trigger_key,
                ssti.retry_cnt,
                ssti.reached_max_try_times,
                ssti.temp_mt_name,
                ssti.schedule_time AS scheduleTime,
                ssti.start_time AS startTime,
                ssti.end_time AS endTime,
                ssti.ready_time AS readyTime,
                ssti.create_time AS createTime
            FROM semantic_scheduler_task_instance ssti, semantic_accelerate_mt sam
            WHERE sam.is_deleted = false
              AND ssti.is_deleted = false
              AND LOWER(ssti."name") = LOWER(CONCAT('task_', sam.guid))
            <if test="startTime != null and startTime != ''">
              AND ssti.gmt_update &gt;= CAST(#{startTime} AS TIMESTAMP)
            </if>
            </script>
            """)
    List<SemanticService.SourceTaskInstanceRow> selectFullSync(@Param("startTime") String startTime);

    /**
     * Has the same columns and join as selectFullSync, but here the time window is always applied
     * and is closed at the database's current time. A null startTime is not skipped: CAST(NULL AS
     * TIMESTAMP) makes the comparison unknown, so the query returns no rows. An empty string
     * reaches the cast as well, so the database's own cast rules decide the outcome.
     */
    @Select("""
            <script>
            SELECT
                sam."name" AS mtName,
                ssti.id,
                ssti.task_id,
                ssti.task_type,
                ssti.platform_type AS platformType,
                ssti.tse_task_instance_id AS tseTaskInstanceId,
                ssti.status,
                ssti.params,
                ssti.tenant_id,
                ssti.is_deleted,
                ssti.gmt_create,
                ssti.gmt_update,
                ssti.gmt_delete,
                ssti.create_operator,
                ssti.update_operator,
                ssti.version,
                ssti.server_info,
                ssti.run_type,
                ssti.trigger_key,
                ssti.retry_cnt,
                ssti.reached_max_try_times,
                ssti.temp_mt_name,
                ssti.schedule_time AS scheduleTime,
                ssti.start_time AS startTime,
                ssti.end_time AS endTime,
                ssti.ready_time AS readyTime,
                ssti.create_time AS createTime
            FROM semantic_scheduler_task_instance ssti, semantic_accelerate_mt sam
            WHERE sam.is_deleted = false
              AND ssti.is_deleted = false
              AND LOWER(ssti."name") = LOWER(CONCAT('task_', sam.guid))
              AND ssti.gmt_update &gt;= CAST(#{startTime} AS TIMESTAMP)
              AND ssti.gmt_update &lt;= NOW()
            </script>
            """)
    List<SemanticService.SourceTaskInstanceRow> selectIncremental(@Param("startTime") String startTime);

    /**
     * Fetches one instance by id with no is_deleted filter, so a soft-deleted instance is still
     * returned. It adds msg, config, failed_strategy and delete_operator, which the list queries
     * leave out. It does not select id or name. MyBatis returns null when no row matches and
     * throws if more than one does. Without a script tag, the body is not parsed as XML and needs
     * no escaping.
     */
    @Select("""
            SELECT
                ssti.task_id       AS taskId,
                ssti.status        AS status,
                ssti.params        AS params,
                ssti.msg           AS msg,
                ssti.tenant_id     AS tenantId,
                ssti.is_deleted    AS isDeleted,
                ssti.platform_type AS platformType,
                ssti.tse_task_instance_id AS tseTaskInstanceId,
                ssti.gmt_create    AS gmtCreate,
                ssti.gmt_update    AS gmtUpdate,
                ssti.gmt_delete    AS gmtDelete,
                ssti.create_operator AS createOperator,
                ssti.update_operator AS updateOperator,
                ssti.delete_operator AS deleteOperator,
                ssti.version       AS version,
                ssti.server_info   AS serverInfo,
                ssti.run_type      AS runType,
                ssti.trigger_key   AS triggerKey,
                ssti.retry_cnt     AS retryCnt,
                ssti.config        AS config,
                ssti.reached_max_try_times AS reachedMaxTryTimes,
                ssti.failed_strategy AS failedStrategy,
                ssti.temp_mt_name  AS tempMtName
            FROM semantic_scheduler_task_instance ssti
            WHERE ssti.id = #{instanceId}
            """)
    SemanticService.SourceTaskInstanceDetail selectInstanceDetail(@Param("instanceId") Long instanceId);

    /**
     * Returns soft-deleted MTs as well as live ones, so a sync can see deletions. The "1 = 1"
     * keeps the where clause valid when the startTime condition is skipped. Quoted identifiers
     * such as "name" and "owner" keep these column names from clashing with keywords.
     */
    @Select("""
            <script>
            SELECT
                id,
                "name" AS name,
                guid,
                guid_part AS guidPart,
                tag,
                etl_index AS etlIndex,
                rel_node_uuid AS relNodeUuid,
                uuid_list AS uuidList,
                state,
                task_name AS taskName,
                message AS message,
                "attributes" AS attributes,
                gmt_create AS gmtCreate,
                gmt_update AS gmtUpdate,
                gmt_delete AS gmtDelete,
                create_operator AS createOperator,
                update_operator AS updateOperator,
                delete_operator AS deleteOperator,
                is_deleted AS isDeleted,
                tenant_id AS tenantId,
                display_name AS displayName,
                "owner" AS owner,
                latest_task_instance_id AS latestTaskInstanceId,
                latest_all_task_instance_id AS latestAllTaskInstanceId,
                metric_id AS metricId,
                is_main_mt AS isMainMt,
                main_mt_guid AS mainMtGuid,
                build_engine_type AS buildEngineType,
                time_granularity_with_flag AS timeGranularityWithFlag
            FROM semantic_accelerate_mt
            <where>
              1 = 1
              <if test="startTime != null and startTime != ''">
                AND gmt_update &gt;= CAST(#{startTime} AS TIMESTAMP)
              </if>
            </where>
            </script>
            """)
    List<SemanticService.SourceSemanticAccelerateMtRow> selectSemanticAccelerateMt(@Param("startTime") String startTime);

    /**
     * Returns metrics whatever their is_deleted value, so deletions can be synced. gmt_update is
     * used only in the filter and is not returned. A null or empty startTime reads the whole
     * table.
     */
    @Select("""
            <script>
            SELECT
                id,
                tenant_id AS tenantId,
                "name" AS name,
                description,
                "type" AS type,
                "owner" AS owner,
                is_deleted AS isDeleted,
                display_name AS displayName,
                status,
                en_display_name AS enDisplayName,
                metric_code AS metricCode
            FROM semantic_metric
            <where>
              1 = 1
              <if test="startTime != null and startTime != ''">
                AND gmt_update &gt;= CAST(#{startTime} AS TIMESTAMP)
              </if>
            </where>
            </script>
            """)
    List<SemanticService.SourceSemanticMetricRow> selectSemanticMetric(@Param("startTime") String startTime);

    /**
     * Follows the same optional gmt_update window as the other semantic reads. Deleted dimensions
     * are kept in the result. dataset_guid is returned as-is for the caller to link a dimension to
     * its dataset.
     */
    @Select("""
            <script>
            SELECT
                id,
                "name" AS name,
                description,
                display_name AS displayName,
                "type" AS type,
                origin_data_type AS originDataType,
                value_type AS valueType,
                is_deleted AS isDeleted,
                tenant_id AS tenantId,
                dataset_guid AS datasetGuid,
                status,
                en_display_name AS enDisplayName,
                dim_code AS dimCode,
                business_type AS businessType,
                is_open_display AS isOpenDisplay
            FROM semantic_dimension
            <where>
              1 = 1
              <if test="startTime != null and startTime != ''">
                AND gmt_update &gt;= CAST(#{startTime} AS TIMESTAMP)
              </if>
            </where>
            </script>
            """)
    List<SemanticService.SourceSemanticDimensionRow> selectSemanticDimension(@Param("startTime") String startTime);

    /**
     * Keeps reserved-looking columns such as "filter" and "type" quoted, as the other semantic
     * reads do. Deleted plans are returned too. There is no time bound above startTime, so rows
     * updated while the query runs may or may not appear.
     */
    @Select("""
            <script>
            SELECT
                id,
                uuid,
                "name" AS name,
                display_name AS displayName,
                metrics,
                dimensions,
                "filter" AS filter,
                tenant_id AS tenantId,
                gmt_create AS gmtCreate,
                gmt_update AS gmtUpdate,
                gmt_delete AS gmtDelete,
                create_operator AS createOperator,
                update_operator AS updateOperator,
                delete_operator AS deleteOperator,
                is_deleted AS isDeleted,
                "owner" AS owner,
                status,
                "type" AS type,
                display_name_ci AS displayNameCi,
                name_ci AS nameCi,
                view_id AS viewId,
                build_engine_type AS buildEngineType,
                priority,
                materialize_type AS materializeType,
                parent_plan_uuid AS parentPlanUuid,
                has_draft AS hasDraft,
                is_published AS isPublished,
                plan_version AS planVersion,
                platform_type AS platformType,
                resource_queue_priority AS resourceQueuePriority,
                resource_queue_id AS resourceQueueId
            FROM semantic_accelerate_result_plan
            <where>
              1 = 1
              <if test="startTime != null and startTime != ''">
                AND gmt_update &gt;= CAST(#{startTime} AS TIMESTAMP)
              </if>
            </where>
            </script>
            """)
    List<SemanticService.SourceSemanticAccelerateResultPlanRow> selectSemanticAccelerateResultPlan(@Param("startTime") String startTime);

    /**
     * Takes no time window and always scans every live row that has an owner account. DISTINCT
     * applies to all three columns together. A task listed under two different owner accounts
     * therefore comes back as two rows, and the caller must pick one.
     */
    @Select("""
            <script>
            SELECT DISTINCT
                task_id AS taskId,
                owner_account AS ownerAccount,
                tenant_id AS tenantId
            FROM semantic_scheduler_task_instance_basic
            WHERE is_deleted = false
              AND owner_account IS NOT NULL
            </script>
            """)
    List<SemanticService.SourceTaskOwnerAccountRow> selectTaskOwnerAccounts();
}
