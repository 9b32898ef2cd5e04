/*
 * Reads and updates task instance rows through MyBatis annotated SQL, covering a filtered and
 * paged listing with a matching count, single-row detail, per-task duration history, distinct
 * values for filter dropdowns, and batch selection plus update of error types on failed runs. The
 * count and list queries share one filter block, so a caller can pair a total with one page. The
 * error-type sync is meant to loop: select a batch of failed ids with their tenants, update each
 * row, then pass the largest id back as the next lastId.
 */
package com.rallavex.can.mapper;

import com.rallavex.can.dto.TaskInstanceDTO;

import java.sql.Timestamp;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * MyBatis supplies the implementation at runtime; statements wrapped in script tags are parsed as
 * XML, which is why comparisons there are written as &gt; and &lt;, and every #{} is bound as a
 * prepared-statement parameter.
 */
@Mapper
public interface TaskInstanceMapper {

    /**
     * The where tag drops the leading AND when tenantId is absent, and a string that is null or
     * only whitespace adds no filter. Dates compare only the date part, so a bound with time 09:30
     * still admits rows from later that day. An empty statusList means all statuses. delayedOnly
     * needs a task_duration row for the same instance and tenant with total_delay_sec strictly
     * above the threshold, so a threshold of 60 excludes a delay of exactly 60. Edits here must be
     * copied to selectTaskInstances, or totals and pages will disagree.
     */
    @Select("""
<script>
SELECT COUNT(*)
FROM task_instance
<where>
    <if test="tenantId != null and tenantId.trim() != ''">
        tenant_id = #{tenantId}
    </if>
    <if test="taskId != null and taskId.trim() != ''">
        AND task_id LIKE CONCAT('%', #{taskId}, '%')
    </if>
    <if test="instanceId != null">
        AND id = #{instanceId}
    </if>
    <if test="taskName != null and taskName.trim() != ''">
        AND name LIKE CONCAT('%', #{taskName}, '%')
    </if>
    <if test="startDate != null and startDate.trim() != ''">
        AND CAST(gmt_init AS DATE) &gt;= CAST(PARSEDATETIME(#{startDate}, 'yyyy-MM-dd''T''HH:mm') AS DATE)
    </if>
    <if test="endDate != null and endDate.trim() != ''">
        AND CAST(gmt_init AS DATE) &lt;= CAST(PARSEDATETIME(#{endDate}, 'yyyy-MM-dd''T''HH:mm') AS DATE)
    </if>
    <if test="statusList != null and statusList.size() &gt; 0">
        AND status IN
        <foreach collection="statusList" item="s" open="(" separator="," close=")">
            #{s}
        </foreach>
    </if>
    <if test="delayedOnly">
        AND EXISTS (
            SELECT 1
            FROM task_duration td
            WHERE td.instance_id = task_instance.id
              AND td.tenant_id = task_instance.tenant_id
              AND td.total_delay_sec &gt; #{delayThresholdSec}
        )
    </if>
    <if test="engineType != null and engineType.trim() != ''">
        AND engine_type = #{engineType}
    </if>
    <if test="errorType != null and errorType.trim() != ''">
        AND error_type = #{errorType}
    </if>
</where>
</script>
""")
    Long countTaskInstances(
            @Param("tenantId") String tenantId,
            @Param("taskId") String taskId,
            @Param("instanceId") Long instanceId,
            @Param("taskName") String taskName,
            @Param("startDate") String startDate,
            @Param("endDate") String endDate,
            @Param("statusList") List<String> statusList,
            @Param("delayedOnly") boolean delayedOnly,
            @Param("delayThresholdSec") int delayThresholdSec,
            @Param("engineType") String engineType,
            @Param("errorType") String errorType
    );

    /**
     * offset counts rows, not pages: the third page of 20 needs offset 40. Column aliases must
     * match the DTO property names for automatic mapping. ownerName comes from a per-row subquery
     * and is null when task_owner has no row for the task.
     */
    @Select("""
<script>
SELECT id,
       name,
       task_id AS taskId,
       task_type AS taskType,
       platform_type AS platformType,
       tse_task_instance_id AS tseTaskInstanceId,
       status,
       error_type AS errorType,
       engine_type AS engineType,
       priority,
       gmt_init AS gmtInit,
       gmt_ready AS gmtReady,
       gmt_running AS gmtRunning,
       gmt_finish AS gmtFinish,
       gmt_success AS gmtSuccess,
       tenant_id AS tenantId,
       is_deleted AS isDeleted,
       gmt_create AS gmtCreate,
       gmt_update AS gmtUpdate,
       gmt_delete AS gmtDelete,
       create_operator AS createOperator,
       update_operator AS updateOperator,
       version,
       server_info AS serverInfo,
       run_type AS runType,
       trigger_key AS triggerKey,
       retry_cnt AS retryCnt,
       reached_max_try_times AS reachedMaxTryTimes,
       temp_mt_name AS tempMtName,
       dt,
       (SELECT o.owner_name FROM task_owner o WHERE o.task_id = task_instance.task_id) AS ownerName
FROM task_instance
<where>
    <if test="tenantId != null and tenantId.trim() != ''">
        tenant_id = #{tenantId}
    </if>
    <if test="taskId != null and taskId.trim() != ''">
        AND task_id LIKE CONCAT('%', #{taskId}, '%')
    </if>
    <if test="instanceId != null">
        AND id = #{instanceId}
    </if>
    <if test="taskName != null and taskName.trim() != ''">
        AND name LIKE CONCAT('%', #{taskName}, '%')
    </if>
    <if test="startDate != null and startDate.trim() != ''">
        AND CAST(gmt_init AS DATE) &gt;= CAST(PARSEDATETIME(#{startDate}, 'yyyy-MM-dd''T''HH:mm') AS DATE)
    </if>
    <if test="endDate != null and endDate.trim() != ''">
        AND CAST(gmt_init AS DATE) &lt;= CAST(PARSEDATETIME(#{endDate}, 'yyyy-MM-dd''T''HH:mm') AS DATE)
    </if>
    <if test="statusList != null and statusList.size() &gt; 0">
        AND status IN
        <foreach collection="statusList" item="s" open="(" separator="," close=")">
            #{s}
        </foreach>
    </if>
    <if test="delayedOnly">
        AND EXISTS (
            SELECT 1
            FROM task_duration td
            WHERE td.instance_id = task_instance.id
              AND td.tenant_id = task_instance.tenant_id
              AND td.total_delay_sec &gt; #{delayThresholdSec}
        )
    </if>
    <if test="engineType != null and engineType.trim() != ''">
        AND engine_type = #{engineType}
    </if>
    <if test="errorType != null and errorType.trim() != ''">
        AND error_type = #{errorType}
    </if>
</where>
ORDER BY gmt_update DESC
LIMIT #{pageSize} OFFSET #{offset}
</script>
""")
    List<TaskInstanceDTO.TaskInstanceInfo> selectTaskInstances(
            @Param("tenantId") String tenantId,
            @Param("taskId") String taskId,
            @Param("instanceId") Long instanceId,
            @Param("taskName") String taskName,
            @Param("startDate") String startDate,
            @Param("endDate") String endDate,
            @Param("statusList") List<String> statusList,
            @Param("delayedOnly") boolean delayedOnly,
            @Param("delayThresholdSec") int delayThresholdSec,
            @Param("engineType") String engineType,
            @Param("errorType") String errorType,
            @Param("offset") int offset,
            @Param("pageSize") int pageSize
    );

    /**
     * Null and whitespace-only error types are dropped. With a blank tenantId, the distinct values
     * come from all tenants.
     */
    @Select("""
<script>
SELECT DISTINCT error_type
FROM task_instance
WHERE error_type IS NOT NULL
  AND TRIM(error_type) != ''
  <if test="tenantId != null and tenantId.trim() != ''">
    AND tenant_id = #{tenantId}
  </if>
ORDER BY error_type
</script>
""")
    List<String> selectAllErrorTypes(@Param("tenantId") String tenantId);

    /**
     * The tenant check is optional, so with a blank tenantId the lookup uses the id alone. No
     * matching row yields null. Unlike the list query, ownerName is not selected.
     */
    @Select("""
<script>
SELECT id,
       name,
       task_id AS taskId,
       task_type AS taskType,
       platform_type AS platformType,
       tse_task_instance_id AS tseTaskInstanceId,
       status,
       error_type AS errorType,
       engine_type AS engineType,
       priority,
       gmt_init AS gmtInit,
       gmt_ready AS gmtReady,
       gmt_running AS gmtRunning,
       gmt_finish AS gmtFinish,
       gmt_success AS gmtSuccess,
       tenant_id AS tenantId,
       is_deleted AS isDeleted,
       gmt_create AS gmtCreate,
       gmt_update AS gmtUpdate,
       gmt_delete AS gmtDelete,
       create_operator AS createOperator,
       update_operator AS updateOperator,
       version,
       server_info AS serverInfo,
       run_type AS runType,
       trigger_key AS triggerKey,
       retry_cnt AS retryCnt,
       reached_max_try_times AS reachedMaxTryTimes,
       temp_mt_name AS tempMtName,
       dt
FROM task_instance
WHERE id = #{instanceId}
  <if test="tenantId != null and tenantId.trim() != ''">
    AND tenant_id = #{tenantId}
  </if>
</script>
""")
    TaskInstanceDTO.TaskInstanceDetail selectTaskDetail(
            @Param("instanceId") Long instanceId,
            @Param("tenantId") String tenantId
    );

    /**
     * Only id and tenantId are filled in each result; all other DTO fields stay null. Rows are
     * newest-updated first and capped at limit.
     */
    @Select("""
SELECT id,
       tenant_id AS tenantId
FROM task_instance
WHERE status = 'FAILED'
  AND (error_type IS NULL OR TRIM(error_type) = '')
ORDER BY gmt_update DESC
LIMIT #{limit}
""")
    List<TaskInstanceDTO.TaskInstanceInfo> selectFailedInstancesWithoutErrorType(@Param("limit") int limit);

    /**
     * Returns the number of rows changed. Both id and tenant must match, so a wrong tenant gives
     * 0, and a null tenantId also gives 0 because tenant_id = NULL is never true.
     */
    @Update("""
UPDATE task_instance
SET error_type = #{errorType}
WHERE id = #{instanceId}
  AND tenant_id = #{tenantId}
""")
    int updateTaskInstanceErrorType(@Param("instanceId") Long instanceId,
                                    @Param("tenantId") String tenantId,
                                    @Param("errorType") String errorType);

    /**
     * Uses keyset paging by ascending id instead of OFFSET: rows updated between batches leave the
     * overwrite == false filter, and an offset would then skip rows. For example, after a batch
     * ending at id 500, the next call passes lastId 500. Both time bounds are inclusive. With
     * overwrite true, every failed row in the window is returned again, even those that already
     * have an error type.
     */
    @Select("""
<script>
SELECT id,
       tenant_id AS tenantId
FROM task_instance
WHERE status = 'FAILED'
  AND gmt_update &gt;= #{startTime}
  AND gmt_update &lt;= #{endTime}
  AND id &gt; #{lastId}
  <if test="overwrite == false">
    AND (error_type IS NULL OR TRIM(error_type) = '')
  </if>
ORDER BY id ASC
LIMIT #{limit}
</script>
""")
    List<TaskInstanceDTO.TaskInstanceInfo> selectFailedInstancesForErrorTypeSync(
            @Param("startTime") Timestamp startTime,
            @Param("endTime") Timestamp endTime,
            @Param("lastId") long lastId,
            @Param("limit") int limit,
            @Param("overwrite") boolean overwrite
    );

    /**
     * taskId matches exactly here, unlike the substring match in the list filters. The datetime
     * strings use the pattern yyyyMMdd HH:mm:ss rather than the list's pattern, and both bounds
     * are inclusive. The join also matches on tenant, so durations from another tenant with the
     * same instance id are left out.
     */
    @Select("""
<script>
SELECT td.instance_id AS instanceId,
       td.wait_duration_sec AS waitDurationSec,
       td.run_duration_sec AS runDurationSec,
       td.total_duration_sec AS totalDurationSec,
       td.wait_delay_sec AS waitDelaySec,
       td.run_delay_sec AS runDelaySec,
       td.total_delay_sec AS totalDelaySec,
       td.stat_time AS statTime
FROM task_duration td
INNER JOIN task_instance ti ON td.instance_id = ti.id and ti.tenant_id = td.tenant_id
WHERE ti.task_id = #{taskId}
  <if test="tenantId != null and tenantId.trim() != ''">
    AND ti.tenant_id = #{tenantId}
  </if>
  AND td.stat_time &gt;= PARSEDATETIME(#{startDateTime}, 'yyyyMMdd HH:mm:ss')
  AND td.stat_time &lt;= PARSEDATETIME(#{endDateTime}, 'yyyyMMdd HH:mm:ss')
ORDER BY td.stat_time ASC
</script>
""")
    List<TaskInstanceDTO.TaskDurationStats> selectTaskDurationHistory(
            @Param("taskId") String taskId,
            @Param("tenantId") String tenantId,
            @Param("startDateTime") String startDateTime,
            @Param("endDateTime") String endDateTime
    );

    /**
     * Only nulls are excluded, so an empty status string would still appear. A blank tenantId
     * returns statuses across all tenants.
     */
    @Select("""
<script>
SELECT DISTINCT status
FROM task_instance
WHERE status IS NOT NULL
  <if test="tenantId != null and tenantId.trim() != ''">
    AND tenant_id = #{tenantId}
  </if>
ORDER BY status
</script>
""")
    List<String> selectAllStatus(@Param("tenantId") String tenantId);

    /**
     * As with statuses, null engine types are excluded but empty strings are kept.
     */
    @Select("""
<script>
SELECT DISTINCT engine_type
FROM task_instance
WHERE engine_type IS NOT NULL
  <if test="tenantId != null and tenantId.trim() != ''">
    AND tenant_id = #{tenantId}
  </if>
ORDER BY engine_type
</script>
""")
    List<String> selectAllEngineTypes(@Param("tenantId") String tenantId);

    /**
     * UNION removes duplicates across both tables, so a tenant that appears in either source is
     * listed once, in sorted order. Empty strings are excluded, but whitespace-only ids are not.
     */
    @Select("""
SELECT tenant_id
FROM (
    SELECT tenant_id
    FROM task_instance
    WHERE tenant_id IS NOT NULL
      AND tenant_id != ''
    UNION
    SELECT tenant_id
    FROM query_log_stats_daily
    WHERE tenant_id IS NOT NULL
      AND tenant_id != ''
) t
ORDER BY tenant_id
""")
    List<String> selectAllTenants();
}
