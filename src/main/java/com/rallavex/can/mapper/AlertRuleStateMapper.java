/*
 * Keeps evaluation state per alert rule and fingerprint in alert_rule_state and reads it back. A
 * state is fetched by its pair or by rule. It is written with a MERGE keyed on rule_id and
 * fingerprint that sets every listed column from the DTO, nulls included, with gmt_update from the
 * database clock. States are removed per rule. The active-alert query joins states to their rules,
 * so each result carries the rule's name, operator and threshold next to the state's current
 * value.
 */
package com.rallavex.can.mapper;

import com.rallavex.can.dto.AlertRuleDTO;
import com.rallavex.can.dto.AlertRuleStateDTO;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface AlertRuleStateMapper {

    /**
     * Returns null when the rule has no state for this fingerprint.
     */
    @Select("""
            SELECT id,
                   rule_id AS ruleId,
                   fingerprint,
                   label_json AS labelJson,
                   status,
                   current_value AS currentValue,
                   first_trigger_time AS firstTriggerTime,
                   last_eval_time AS lastEvalTime,
                   last_notify_time AS lastNotifyTime,
                   last_recover_time AS lastRecoverTime,
                   gmt_create AS gmtCreate,
                   gmt_update AS gmtUpdate
            FROM alert_rule_state
            WHERE rule_id = #{ruleId} AND fingerprint = #{fingerprint}
            """)
    AlertRuleStateDTO findByRuleAndFingerprint(@Param("ruleId") Long ruleId,
                                               @Param("fingerprint") String fingerprint);

    /**
     * Ascending id gives a fixed order across calls; an empty list comes back when the rule has no
     * states.
     */
    @Select("""
            SELECT id,
                   rule_id AS ruleId,
                   fingerprint,
                   label_json AS labelJson,
                   status,
                   current_value AS currentValue,
                   first_trigger_time AS firstTriggerTime,
                   last_eval_time AS lastEvalTime,
                   last_notify_time AS lastNotifyTime,
                   last_recover_time AS lastRecoverTime,
                   gmt_create AS gmtCreate,
                   gmt_update AS gmtUpdate
            FROM alert_rule_state
            WHERE rule_id = #{ruleId}
            ORDER BY id ASC
            """)
    List<AlertRuleStateDTO> selectByRuleId(@Param("ruleId") Long ruleId);

    /**
     * The script wrapper enables the foreach, which expands the list into placeholders, so a
     * two-element list becomes IN (?, ?); pass at least one status. FIRING rows sort first, then
     * the longest-running by first_trigger_time, then the most recently updated. The inner join
     * drops state rows whose rule row no longer exists.
     */
    @Select("""
            <script>
            SELECT s.rule_id AS ruleId,
                   r.name AS ruleName,
                   r.source_type AS sourceType,
                   s.fingerprint,
                   s.label_json AS labelJson,
                   s.status,
                   s.current_value AS currentValue,
                   r.operator,
                   r.threshold,
                   s.first_trigger_time AS firstTriggerTime,
                   s.last_eval_time AS lastEvalTime,
                   s.last_notify_time AS lastNotifyTime,
                   s.gmt_update AS gmtUpdate
            FROM alert_rule_state s
            JOIN alert_rule r ON r.id = s.rule_id
            WHERE s.status IN
            <foreach collection="statuses" item="status" open="(" separator="," close=")">
                #{status}
            </foreach>
            ORDER BY CASE s.status WHEN 'FIRING' THEN 0 ELSE 1 END,
                     s.first_trigger_time ASC,
                     s.gmt_update DESC
            </script>
            """)
    List<AlertRuleDTO.ActiveAlert> selectActiveAlerts(@Param("statuses") List<String> statuses);

    // Inserts or replaces the state row identified by (rule_id, fingerprint).
    @Update("""
            MERGE INTO alert_rule_state (
                rule_id, fingerprint, label_json, status, current_value, first_trigger_time,
                last_eval_time, last_notify_time, last_recover_time, gmt_update
            ) KEY(rule_id, fingerprint) VALUES (
                #{ruleId}, #{fingerprint}, #{labelJson}, #{status}, #{currentValue}, #{firstTriggerTime},
                #{lastEvalTime}, #{lastNotifyTime}, #{lastRecoverTime}, CURRENT_TIMESTAMP
            )
            """)
    void upsert(AlertRuleStateDTO state);

    /**
     * Returns the number of state rows removed, 0 when the rule had none.
     */
    @Delete("DELETE FROM alert_rule_state WHERE rule_id = #{ruleId}")
    int deleteByRuleId(@Param("ruleId") Long ruleId);
}
