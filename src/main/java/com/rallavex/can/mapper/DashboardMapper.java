package com.rallavex.can.mapper;

import com.rallavex.can.dto.DashboardDTO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * 仪表盘和运营告警 Mapper
 * <p>
 * 从统计明细表中直接查询聚合数据，动态条件使用 MyBatis
 * {@code <script>} 标签处理。
 * </p>
 */
@Mapper
public interface DashboardMapper {

    // ==================== 仪表盘 - 总览统计 ====================

    /**
     * 查询总览统计数据（合计）
     * <p>
     * 从 task_stats_daily 按日期范围查询状态计数的合计值。
     * </p>
     *
     * @param startDate 起始日期
     * @param endDate   结束日期
     * @param tenantId  租户 ID（可为 null）
     * @return 总览统计数据
     */
    @Select("<script>\n"
            + "SELECT\n"
            + "    COALESCE(SUM(completed_count), 0) AS completedCount,\n"
            + "    COALESCE(SUM(success_count), 0)   AS successCount,\n"
            + "    COALESCE(SUM(failed_count), 0)    AS failedCount,\n"
            + "    COALESCE(SUM(running_count), 0)   AS runningCount,\n"
            + "    COALESCE(SUM(not_run_count), 0)   AS notRunCount,\n"
            + "    COALESCE(SUM(waiting_count), 0)   AS waitingCount,\n"
            + "    COALESCE(SUM(delayed_count), 0)   AS delayedCount\n"
            + "FROM task_stats_daily\n"
            + "WHERE dt &gt;= #{startDate}\n"
            + "  AND dt &lt;= #{endDate}\n"
            + "  <if test=\"tenantId != null and tenantId.trim() != ''\">\n"
            + "    AND tenant_id = #{tenantId}\n"
            + "  </if>\n"
            + "</script>\n")
    DashboardDTO.OverviewStats selectOverviewStats(@Param("startDate") String startDate,
                                                    @Param("endDate") String endDate,
                                                    @Param("tenantId") String tenantId);

    // ==================== 仪表盘 - 每日统计 ====================

    /**
     * 查询每日统计数据
     * <p>
     * 从 task_stats_daily 按日期分组查询各状态计数。
     * </p>
     *
     * @param startDate 起始日期
     * @param endDate   结束日期
     * @param tenantId  租户 ID（可为 null）
     * @return 每日统计数据列表（按日期升序）
     */
    @Select("<script>\n"
            + "SELECT\n"
            + "    dt                         AS dt,\n"
            + "    COALESCE(SUM(completed_count), 0) AS completedCount,\n"
            + "    COALESCE(SUM(success_count), 0)   AS successCount,\n"
            + "    COALESCE(SUM(failed_count), 0)    AS failedCount,\n"
            + "    COALESCE(SUM(running_count), 0)   AS runningCount,\n"
            + "    COALESCE(SUM(not_run_count), 0)   AS notRunCount,\n"
            + "    COALESCE(SUM(waiting_count), 0)   AS waitingCount,\n"
            + "    COALESCE(SUM(delayed_count), 0)   AS delayedCount\n"
            + "FROM task_stats_daily\n"
            + "WHERE dt &gt;= #{startDate}\n"
            + "  AND dt &lt;= #{endDate}\n"
            + "  <if test=\"tenantId != null and tenantId.trim() != ''\">\n"
            + "    AND tenant_id = #{tenantId}\n"
            + "  </if>\n"
            + "GROUP BY dt\n"
            + "ORDER BY dt\n"
            + "</script>\n")
    List<DashboardDTO.DailyStats> selectDailyStats(@Param("startDate") String startDate,
                                                   @Param("endDate") String endDate,
                                                   @Param("tenantId") String tenantId);

    // ==================== 仪表盘 - 每小时统计 ====================

    /**
     * 查询每小时统计数据
     * <p>
     * 从 task_stats_hourly 按指定日期查询每小时的状态计数。
     * 结果包含 dt 字段。
     * </p>
     *
     * @param date     查询日期
     * @param tenantId 租户 ID（可为 null）
     * @return 每小时统计数据列表（按小时升序）
     */
    @Select("<script>\n"
            + "SELECT\n"
            + "    dt                         AS dt,\n"
            + "    hour_of_day                AS hourOfDay,\n"
            + "    COALESCE(SUM(completed_count), 0) AS completedCount,\n"
            + "    COALESCE(SUM(success_count), 0)   AS successCount,\n"
            + "    COALESCE(SUM(failed_count), 0)    AS failedCount,\n"
            + "    COALESCE(SUM(running_count), 0)   AS runningCount,\n"
            + "    COALESCE(SUM(not_run_count), 0)   AS notRunCount,\n"
            + "    COALESCE(SUM(waiting_count), 0)   AS waitingCount,\n"
            + "    COALESCE(SUM(delayed_count), 0)   AS delayedCount\n"
            + "FROM task_stats_hourly\n"
            + "WHERE dt = #{date}\n"
            + "  <if test=\"tenantId != null and tenantId.trim() != ''\">\n"
            + "    AND tenant_id = #{tenantId}\n"
            + "  </if>\n"
            + "GROUP BY dt, hour_of_day\n"
            + "ORDER BY hour_of_day\n"
            + "</script>\n")
    List<DashboardDTO.HourlyStats> selectHourlyStats(@Param("date") String date,
                                                     @Param("tenantId") String tenantId);

    // ==================== 运营告警 - 延迟任务实例 ====================

    /**
     * 查询延迟任务实例列表
     * <p>
     * 从 task_duration 明细表中筛选总延迟超过阈值的任务实例，
     * 关联 task_instance 获取任务名称和创建人信息。
     * 支持按排序字段（等待延迟/运行延迟/总延迟）排序。
     * </p>
     *
     * @param startDateTime 起始时间（yyyyMMdd HH:mm:ss）
     * @param endDateTime   结束时间（yyyyMMdd HH:mm:ss）
     * @param minDelaySec   最小延迟阈值（秒）
     * @param tenantId      租户 ID（可为 null）
     * @param sortBy        排序字段（total/wait/run）
     * @param limit         返回条数限制
     * @return 延迟任务实例列表
     */
    @Select("<script>\n"
            + "SELECT\n"
            + "    td.instance_id      AS instanceId,\n"
            + "    td.task_id          AS taskId,\n"
            + "    ti.name             AS name,\n"
            + "    ti.create_operator  AS createOperator,\n"
            + "    td.wait_duration_sec AS waitDurationSec,\n"
            + "    td.run_duration_sec  AS runDurationSec,\n"
            + "    td.total_duration_sec AS totalDurationSec,\n"
            + "    td.wait_delay_sec    AS waitDelaySec,\n"
            + "    td.run_delay_sec     AS runDelaySec,\n"
            + "    td.total_delay_sec   AS totalDelaySec\n"
            + "FROM task_duration td\n"
            + "LEFT JOIN task_instance ti ON td.instance_id = ti.id AND ti.tenant_id = td.tenant_id\n"
            + "WHERE td.stat_time &gt;= PARSEDATETIME(#{startDateTime}, 'yyyyMMdd HH:mm:ss')\n"
            + "  AND td.stat_time &lt;= PARSEDATETIME(#{endDateTime}, 'yyyyMMdd HH:mm:ss')\n"
            + "  AND td.total_delay_sec &gt; #{minDelaySec}\n"
            + "  <if test=\"tenantId != null and tenantId.trim() != ''\">\n"
            + "    AND td.tenant_id = #{tenantId}\n"
            + "  </if>\n"
            + "ORDER BY\n"
            + "<choose>\n"
            + "    <when test=\"sortBy == 'wait'\">td.wait_delay_sec</when>\n"
            + "    <when test=\"sortBy == 'run'\">td.run_delay_sec</when>\n"
            + "    <otherwise>td.total_delay_sec</otherwise>\n"
            + "</choose>\n"
            + "DESC\n"
            + "LIMIT #{limit}\n"
            + "</script>\n")
    List<DashboardDTO.DelayedInstance> selectDelayedInstances(@Param("startDateTime") String startDateTime,
                                                              @Param("endDateTime") String endDateTime,
                                                              @Param("minDelaySec") int minDelaySec,
                                                              @Param("tenantId") String tenantId,
                                                              @Param("sortBy") String sortBy,
                                                              @Param("limit") int limit);

    // ==================== 运营告警 - 等待耗时排行 ====================

    /**
     * 查询等待耗时排行
     * <p>
     * 从 task_duration 明细表中筛选等待时长超过 60 秒的任务实例，按等待时长降序，
     * 关联 task_instance 获取任务名称和创建人信息。
     * </p>
     *
     * @param startDateTime 起始时间（yyyyMMdd HH:mm:ss）
     * @param endDateTime   结束时间（yyyyMMdd HH:mm:ss）
     * @param tenantId      租户 ID（可为 null）
     * @param limit         返回条数限制
     * @return 等待耗时排行列表
     */
    @Select("<script>\n"
            + "SELECT\n"
            + "    td.instance_id      AS instanceId,\n"
            + "    td.task_id          AS taskId,\n"
            + "    ti.name             AS name,\n"
            + "    ti.create_operator  AS createOperator,\n"
            + "    td.wait_duration_sec AS waitDurationSec,\n"
            + "    td.run_duration_sec  AS runDurationSec,\n"
            + "    td.total_duration_sec AS totalDurationSec,\n"
            + "    td.wait_delay_sec    AS waitDelaySec,\n"
            + "    td.run_delay_sec     AS runDelaySec,\n"
            + "    td.total_delay_sec   AS totalDelaySec\n"
            + "FROM task_duration td\n"
            + "LEFT JOIN task_instance ti ON td.instance_id = ti.id AND ti.tenant_id = td.tenant_id\n"
            + "WHERE td.stat_time &gt;= PARSEDATETIME(#{startDateTime}, 'yyyyMMdd HH:mm:ss')\n"
            + "  AND td.stat_time &lt;= PARSEDATETIME(#{endDateTime}, 'yyyyMMdd HH:mm:ss')\n"
            + "  AND td.wait_duration_sec &gt; 60\n"
            + "  <if test=\"tenantId != null and tenantId.trim() != ''\">\n"
            + "    AND td.tenant_id = #{tenantId}\n"
            + "  </if>\n"
            + "ORDER BY td.wait_duration_sec DESC\n"
            + "LIMIT #{limit}\n"
            + "</script>\n")
    List<DashboardDTO.DelayedInstance> selectWaitTimeRanking(@Param("startDateTime") String startDateTime,
                                                             @Param("endDateTime") String endDateTime,
                                                             @Param("tenantId") String tenantId,
                                                             @Param("limit") int limit);

    // ==================== 运营告警 - 错误任务统计 ====================

    /**
     * 查询错误任务统计
     * <p>
     * 从 task_instance 表统计各任务的失败/超时/部分成功次数，
     * 按任务 ID、名称和创建人分组，返回错误次数降序的 Top N。
     * </p>
     *
     * @param startDateTime 起始时间（yyyyMMdd HH:mm:ss）
     * @param endDateTime   结束时间（yyyyMMdd HH:mm:ss）
     * @param tenantId      租户 ID（可为 null）
     * @param limit         返回条数限制
     * @return 错误任务统计列表
     */
    @Select("<script>\n"
            + "SELECT\n"
            + "    task_id         AS taskId,\n"
            + "    name            AS name,\n"
            + "    create_operator AS createOperator,\n"
            + "    COUNT(*)        AS errorCount\n"
            + "FROM task_instance\n"
            + "WHERE gmt_init &gt;= PARSEDATETIME(#{startDateTime}, 'yyyyMMdd HH:mm:ss')\n"
            + "  AND gmt_init &lt;= PARSEDATETIME(#{endDateTime}, 'yyyyMMdd HH:mm:ss')\n"
            + "  AND status IN ('FAILED', 'TIMEOUT', 'HALF_SUCCESS')\n"
            + "  <if test=\"tenantId != null and tenantId.trim() != ''\">\n"
            + "    AND tenant_id = #{tenantId}\n"
            + "  </if>\n"
            + "GROUP BY task_id, name, create_operator\n"
            + "ORDER BY errorCount DESC\n"
            + "LIMIT #{limit}\n"
            + "</script>\n")
    List<DashboardDTO.ErrorTaskStats> selectErrorTaskStats(@Param("startDateTime") String startDateTime,
                                                           @Param("endDateTime") String endDateTime,
                                                           @Param("tenantId") String tenantId,
                                                           @Param("limit") int limit);

    // ==================== 运营告警 - 延迟任务统计 ====================

    /**
     * 查询延迟任务统计
     * <p>
     * 从 task_duration 明细表中筛选耗时超过阈值的任务，
     * 按任务 ID 分组统计次数，返回次数降序的 Top N。
     * 支持按等待(wait)/运行(run)/总耗时(total)维度过滤。
     * </p>
     *
     * @param startDateTime 起始时间（yyyyMMdd HH:mm:ss）
     * @param endDateTime   结束时间（yyyyMMdd HH:mm:ss）
     * @param thresholdSec  耗时阈值（秒）
     * @param tenantId      租户 ID（可为 null）
     * @param delayType     延迟类型（wait/run/total）
     * @param limit         返回条数限制
     * @return 延迟任务统计列表
     */
    @Select("<script>\n"
            + "SELECT\n"
            + "    td.task_id         AS taskId,\n"
            + "    ti.name            AS name,\n"
            + "    ti.create_operator AS createOperator,\n"
            + "    COUNT(*)           AS delayedCount\n"
            + "FROM task_duration td\n"
            + "LEFT JOIN task_instance ti ON td.instance_id = ti.id AND ti.tenant_id = td.tenant_id\n"
            + "WHERE td.stat_time &gt;= PARSEDATETIME(#{startDateTime}, 'yyyyMMdd HH:mm:ss')\n"
            + "  AND td.stat_time &lt;= PARSEDATETIME(#{endDateTime}, 'yyyyMMdd HH:mm:ss')\n"
            + "  <choose>\n"
            + "    <when test=\"delayType == 'wait'\">AND td.wait_duration_sec &gt; #{thresholdSec}</when>\n"
            + "    <when test=\"delayType == 'run'\">AND td.run_duration_sec &gt; #{thresholdSec}</when>\n"
            + "    <otherwise>AND td.total_duration_sec &gt; #{thresholdSec}</otherwise>\n"
            + "  </choose>\n"
            + "  <if test=\"tenantId != null and tenantId.trim() != ''\">\n"
            + "    AND td.tenant_id = #{tenantId}\n"
            + "  </if>\n"
            + "GROUP BY td.task_id, ti.name, ti.create_operator\n"
            + "ORDER BY delayedCount DESC\n"
            + "LIMIT #{limit}\n"
            + "</script>\n")
    List<DashboardDTO.DelayedTaskStats> selectDelayedTaskStats(@Param("startDateTime") String startDateTime,
                                                               @Param("endDateTime") String endDateTime,
                                                               @Param("thresholdSec") int thresholdSec,
                                                               @Param("tenantId") String tenantId,
                                                               @Param("delayType") String delayType,
                                                               @Param("limit") int limit);

    // ==================== 仪表盘 - 实例数量统计 ====================

    /**
     * 查询每日实例数量统计
     * <p>
     * 按 dt 落在时间范围内统计，每天一行（各租户合计），
     * 数量为 completedCount + runningCount + notRunCount + pausedCount + waitingCount。
     * </p>
     *
     * @param startDate 起始日期
     * @param endDate   结束日期
     * @param tenantId  租户 ID（可为 null）
     * @return 每日实例数量统计列表（按日期升序）
     */
    @Select("<script>\n"
            + "SELECT\n"
            + "    dt AS dt,\n"
            + "    SUM(completed_count + running_count + not_run_count + paused_count + waiting_count) AS count\n"
            + "FROM task_stats_daily\n"
            + "WHERE dt &gt;= #{startDate}\n"
            + "  AND dt &lt;= #{endDate}\n"
            + "  <if test=\"tenantId != null and tenantId.trim() != ''\">\n"
            + "    AND tenant_id = #{tenantId}\n"
            + "  </if>\n"
            + "GROUP BY dt\n"
            + "ORDER BY dt\n"
            + "</script>\n")
    List<DashboardDTO.InstanceCountStats> selectInstanceCountStats(@Param("startDate") String startDate,
                                                                    @Param("endDate") String endDate,
                                                                    @Param("tenantId") String tenantId);

    /**
     * 从语义加速中间结果表统计活跃任务数
     * <p>
     * 统计 semantic_accelerate_result_plan 中所有未删除的顶层任务（parent_plan_uuid IS NULL）。
     * </p>
     *
     * @param tenantId 租户 ID
     * @return 活跃任务数
     */
    @Select("<script>\n"
            + "SELECT COALESCE(COUNT(1), 0)\n"
            + "FROM semantic_accelerate_result_plan sarp\n"
            + "WHERE sarp.is_deleted = FALSE\n"
            + "  AND sarp.parent_plan_uuid IS NULL\n"
            + "  <if test=\"tenantId != null and tenantId.trim() != ''\">\n"
            + "    AND sarp.tenant_id = #{tenantId}\n"
            + "  </if>\n"
            + "</script>\n")
    Integer countActiveTasksFromSemanticAccelerateResultPlan(@Param("tenantId") String tenantId);
}
