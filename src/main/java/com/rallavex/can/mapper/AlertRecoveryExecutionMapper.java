/*
 * Tracks each run of a recovery action in alert_recovery_execution through MyBatis annotations. A
 * run is inserted with its trigger context and no result columns, moved on with updateRunning,
 * then closed with updateResult. findActive and findLatestForFingerprint look up earlier runs for
 * one rule, fingerprint and action: findActive only among PENDING or RUNNING rows,
 * findLatestForFingerprint across all statuses. search and countSearch share one filter block;
 * search returns a page of runs joined with the rule name, and countSearch returns the total for
 * the same filter.
 */
package com.rallavex.can.mapper;

import com.rallavex.can.dto.AlertRecoveryExecutionDTO;

import java.sql.Timestamp;
import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface AlertRecoveryExecutionMapper {

    /**
     * Only findById uses this list. The other selects spell the same columns out inline, so a
     * column added here must be added to them as well.
     */
    String COLUMNS = "id,\n" +
            "rule_id AS ruleId,\n" +
            "alert_event_id AS alertEventId,\n" +
            "fingerprint,\n" +
            "action_id AS actionId,\n" +
            "status,\n" +
            "attempt_no AS attemptNo,\n" +
            "started_time AS startedTime,\n" +
            "finished_time AS finishedTime,\n" +
            "request_summary AS requestSummary,\n" +
            "stdout,\n" +
            "stderr,\n" +
            "exit_code AS exitCode,\n" +
            "error_message AS errorMessage,\n" +
            "recovery_check_result AS recoveryCheckResult,\n" +
            "triggered_by AS triggeredBy,\n" +
            "trigger_source AS triggerSource,\n" +
            "trigger_ip AS triggerIp,\n" +
            "gmt_create AS gmtCreate,\n" +
            "gmt_update AS gmtUpdate\n";

    /**
     * started_time, finished_time, stdout, stderr, exit_code, error_message and
     * recovery_check_result are not written here; they keep their column defaults until
     * updateRunning or updateResult sets them. The generated key is copied into the DTO's id,
     * which both update methods take.
     */
    @Insert("INSERT INTO alert_recovery_execution (\n" +
            "    rule_id, alert_event_id, fingerprint, action_id, status, attempt_no,\n" +
            "    request_summary, triggered_by, trigger_source, trigger_ip, gmt_create, gmt_update\n" +
            ") VALUES (\n" +
            "    #{ruleId}, #{alertEventId}, #{fingerprint}, #{actionId}, #{status}, #{attemptNo},\n" +
            "    #{requestSummary}, #{triggeredBy}, #{triggerSource}, #{triggerIp}, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP\n" +
            ")\n")
    @Options(useGeneratedKeys = true, keyProperty = "id")
    int insert(AlertRecoveryExecutionDTO execution);

    /**
     * Returns null when no row has the id.
     */
    @Select("SELECT " + COLUMNS + " FROM alert_recovery_execution WHERE id = #{id}")
    AlertRecoveryExecutionDTO findById(@Param("id") Long id);

    /**
     * The rule's newest runs come first, and id breaks ties on gmt_create; limit 10 returns at
     * most ten rows.
     */
    @Select("SELECT\n" +
            "id,\n" +
            "rule_id AS ruleId,\n" +
            "alert_event_id AS alertEventId,\n" +
            "fingerprint,\n" +
            "action_id AS actionId,\n" +
            "status,\n" +
            "attempt_no AS attemptNo,\n" +
            "started_time AS startedTime,\n" +
            "finished_time AS finishedTime,\n" +
            "request_summary AS requestSummary,\n" +
            "stdout,\n" +
            "stderr,\n" +
            "exit_code AS exitCode,\n" +
            "error_message AS errorMessage,\n" +
            "recovery_check_result AS recoveryCheckResult,\n" +
            "triggered_by AS triggeredBy,\n" +
            "trigger_source AS triggerSource,\n" +
            "trigger_ip AS triggerIp,\n" +
            "gmt_create AS gmtCreate,\n" +
            "gmt_update AS gmtUpdate\n" +
            "FROM alert_recovery_execution\n" +
            "WHERE rule_id = #{ruleId}\n" +
            "ORDER BY gmt_create DESC, id DESC\n" +
            "LIMIT #{limit}\n")
    List<AlertRecoveryExecutionDTO> selectRecentByRule(@Param("ruleId") Long ruleId, @Param("limit") int limit);

    /**
     * Only PENDING and RUNNING rows count as active. When several match, the newest is returned,
     * and null means no run is active for this rule, fingerprint and action. Status values written
     * elsewhere are matched against these two literals.
     */
    @Select("SELECT\n" +
            "id,\n" +
            "rule_id AS ruleId,\n" +
            "alert_event_id AS alertEventId,\n" +
            "fingerprint,\n" +
            "action_id AS actionId,\n" +
            "status,\n" +
            "attempt_no AS attemptNo,\n" +
            "started_time AS startedTime,\n" +
            "finished_time AS finishedTime,\n" +
            "request_summary AS requestSummary,\n" +
            "stdout,\n" +
            "stderr,\n" +
            "exit_code AS exitCode,\n" +
            "error_message AS errorMessage,\n" +
            "recovery_check_result AS recoveryCheckResult,\n" +
            "triggered_by AS triggeredBy,\n" +
            "trigger_source AS triggerSource,\n" +
            "trigger_ip AS triggerIp,\n" +
            "gmt_create AS gmtCreate,\n" +
            "gmt_update AS gmtUpdate\n" +
            "FROM alert_recovery_execution\n" +
            "WHERE rule_id = #{ruleId}\n" +
            "  AND fingerprint = #{fingerprint}\n" +
            "  AND action_id = #{actionId}\n" +
            "  AND status IN ('PENDING', 'RUNNING')\n" +
            "ORDER BY gmt_create DESC, id DESC\n" +
            "LIMIT 1\n")
    AlertRecoveryExecutionDTO findActive(@Param("ruleId") Long ruleId,
                                         @Param("fingerprint") String fingerprint,
                                         @Param("actionId") Long actionId);

    /**
     * Uses the same key as findActive but has no status filter, so a finished or failed run can be
     * returned. Returns null when this fingerprint has never run the action.
     */
    @Select("SELECT\n" +
            "id,\n" +
            "rule_id AS ruleId,\n" +
            "alert_event_id AS alertEventId,\n" +
            "fingerprint,\n" +
            "action_id AS actionId,\n" +
            "status,\n" +
            "attempt_no AS attemptNo,\n" +
            "started_time AS startedTime,\n" +
            "finished_time AS finishedTime,\n" +
            "request_summary AS requestSummary,\n" +
            "stdout,\n" +
            "stderr,\n" +
            "exit_code AS exitCode,\n" +
            "error_message AS errorMessage,\n" +
            "recovery_check_result AS recoveryCheckResult,\n" +
            "triggered_by AS triggeredBy,\n" +
            "trigger_source AS triggerSource,\n" +
            "trigger_ip AS triggerIp,\n" +
            "gmt_create AS gmtCreate,\n" +
            "gmt_update AS gmtUpdate\n" +
            "FROM alert_recovery_execution\n" +
            "WHERE rule_id = #{ruleId}\n" +
            "  AND fingerprint = #{fingerprint}\n" +
            "  AND action_id = #{actionId}\n" +
            "ORDER BY gmt_create DESC, id DESC\n" +
            "LIMIT 1\n")
    AlertRecoveryExecutionDTO findLatestForFingerprint(@Param("ruleId") Long ruleId,
                                                       @Param("fingerprint") String fingerprint,
                                                       @Param("actionId") Long actionId);

    /**
     * Writes every result column from the DTO, started_time included. The DTO must therefore still
     * carry the start time set by updateRunning; otherwise that value is replaced, with null if
     * the field is empty. Returns the affected row count.
     */
    @Update("UPDATE alert_recovery_execution\n" +
            "SET status = #{status},\n" +
            "    started_time = #{startedTime},\n" +
            "    finished_time = #{finishedTime},\n" +
            "    stdout = #{stdout},\n" +
            "    stderr = #{stderr},\n" +
            "    exit_code = #{exitCode},\n" +
            "    error_message = #{errorMessage},\n" +
            "    recovery_check_result = #{recoveryCheckResult},\n" +
            "    gmt_update = CURRENT_TIMESTAMP\n" +
            "WHERE id = #{id}\n")
    int updateResult(AlertRecoveryExecutionDTO execution);

    /**
     * Changes only status, started_time and gmt_update, and leaves the result columns as the
     * insert left them.
     */
    @Update("UPDATE alert_recovery_execution\n" +
            "SET status = #{status},\n" +
            "    started_time = #{startedTime},\n" +
            "    gmt_update = CURRENT_TIMESTAMP\n" +
            "WHERE id = #{id}\n")
    int updateRunning(@Param("id") Long id,
                      @Param("status") String status,
                      @Param("startedTime") Timestamp startedTime);

    /**
     * Every filter is optional: the where element keeps only conditions whose test passes, strips
     * the leading AND, and drops WHERE when none applies. source MANUAL keeps MANUAL_LINK runs and
     * AUTO keeps all other runs; the IS NULL branch is needed because a NULL trigger_source never
     * satisfies <>. Any other source value adds no filter. keyword only switches matching on, and
     * keywordLike is the bound pattern, so keywordLike %db% finds db anywhere in triggered_by, the
     * rule name or the fingerprint. Newest-first order with id as tiebreak keeps pages from
     * overlapping, and limit 20 with offset 40 returns rows 41 to 60.
     */
    @Select("<script>\n" +
            "SELECT\n" +
            "    e.id,\n" +
            "    e.rule_id AS ruleId,\n" +
            "    r.name AS ruleName,\n" +
            "    e.alert_event_id AS alertEventId,\n" +
            "    e.fingerprint,\n" +
            "    e.action_id AS actionId,\n" +
            "    e.status,\n" +
            "    e.attempt_no AS attemptNo,\n" +
            "    e.started_time AS startedTime,\n" +
            "    e.finished_time AS finishedTime,\n" +
            "    e.request_summary AS requestSummary,\n" +
            "    e.stdout,\n" +
            "    e.stderr,\n" +
            "    e.exit_code AS exitCode,\n" +
            "    e.error_message AS errorMessage,\n" +
            "    e.recovery_check_result AS recoveryCheckResult,\n" +
            "    e.triggered_by AS triggeredBy,\n" +
            "    e.trigger_source AS triggerSource,\n" +
            "    e.trigger_ip AS triggerIp,\n" +
            "    e.gmt_create AS gmtCreate,\n" +
            "    e.gmt_update AS gmtUpdate\n" +
            "FROM alert_recovery_execution e\n" +
            "LEFT JOIN alert_rule r ON r.id = e.rule_id\n" +
            "<where>\n" +
            "    <if test=\"source == 'MANUAL'\">\n" +
            "        AND e.trigger_source = 'MANUAL_LINK'\n" +
            "    </if>\n" +
            "    <if test=\"source == 'AUTO'\">\n" +
            "        AND (e.trigger_source IS NULL OR e.trigger_source &lt;&gt; 'MANUAL_LINK')\n" +
            "    </if>\n" +
            "    <if test=\"status != null and status != ''\">\n" +
            "        AND e.status = #{status}\n" +
            "    </if>\n" +
            "    <if test=\"keyword != null and keyword != ''\">\n" +
            "        AND (e.triggered_by LIKE #{keywordLike}\n" +
            "             OR r.name LIKE #{keywordLike}\n" +
            "             OR e.fingerprint LIKE #{keywordLike})\n" +
            "    </if>\n" +
            "    <if test=\"from != null\">\n" +
            "        AND e.gmt_create &gt;= #{from}\n" +
            "    </if>\n" +
            "    <if test=\"to != null\">\n" +
            "        AND e.gmt_create &lt;= #{to}\n" +
            "    </if>\n" +
            "</where>\n" +
            "ORDER BY e.gmt_create DESC, e.id DESC\n" +
            "LIMIT #{limit} OFFSET #{offset}\n" +
            "</script>\n")
    List<AlertRecoveryExecutionDTO> search(@Param("source") String source,
                                           @Param("status") String status,
                                           @Param("keyword") String keyword,
                                           @Param("keywordLike") String keywordLike,
                                           @Param("from") Timestamp from,
                                           @Param("to") Timestamp to,
                                           @Param("limit") int limit,
                                           @Param("offset") int offset);

    /**
     * Counts the rows that search returns for the same arguments, without limit and offset. The
     * two where blocks must stay identical, or the total will not match the pages. The LEFT JOIN
     * keeps runs whose rule row is missing; for those r.name is NULL, but a keyword can still
     * match through triggered_by or fingerprint. from and to are both inclusive bounds on
     * gmt_create, and the XML escapes stand for >= and <=.
     */
    @Select("<script>\n" +
            "SELECT COUNT(*)\n" +
            "FROM alert_recovery_execution e\n" +
            "LEFT JOIN alert_rule r ON r.id = e.rule_id\n" +
            "<where>\n" +
            "    <if test=\"source == 'MANUAL'\">\n" +
            "        AND e.trigger_source = 'MANUAL_LINK'\n" +
            "    </if>\n" +
            "    <if test=\"source == 'AUTO'\">\n" +
            "        AND (e.trigger_source IS NULL OR e.trigger_source &lt;&gt; 'MANUAL_LINK')\n" +
            "    </if>\n" +
            "    <if test=\"status != null and status != ''\">\n" +
            "        AND e.status = #{status}\n" +
            "    </if>\n" +
            "    <if test=\"keyword != null and keyword != ''\">\n" +
            "        AND (e.triggered_by LIKE #{keywordLike}\n" +
            "             OR r.name LIKE #{keywordLike}\n" +
            "             OR e.fingerprint LIKE #{keywordLike})\n" +
            "    </if>\n" +
            "    <if test=\"from != null\">\n" +
            "        AND e.gmt_create &gt;= #{from}\n" +
            "    </if>\n" +
            "    <if test=\"to != null\">\n" +
            "        AND e.gmt_create &lt;= #{to}\n" +
            "    </if>\n" +
            "</where>\n" +
            "</script>\n")
    long countSearch(@Param("source") String source,
                     @Param("status") String status,
                     @Param("keyword") String keyword,
                     @Param("keywordLike") String keywordLike,
                     @Param("from") Timestamp from,
                     @Param("to") Timestamp to);
}
