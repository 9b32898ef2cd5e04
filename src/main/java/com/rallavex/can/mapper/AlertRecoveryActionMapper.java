/*
 * Persists the recovery action attached to an alert rule in alert_recovery_action through MyBatis
 * annotations. The shared COLUMNS list feeds both lookups, which keeps their aliases, and so the
 * DTO properties they fill, identical. insert and update write the same set of configurable
 * fields, and the timestamps come from the database. Actions are addressed either by their own id
 * or by rule_id; rule_id is used for lookup, deletion and enabling or disabling in bulk.
 */
package com.rallavex.can.mapper;

import com.rallavex.can.dto.AlertRecoveryActionDTO;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface AlertRecoveryActionMapper {

    String COLUMNS = "id,\n" +
            "rule_id AS ruleId,\n" +
            "name,\n" +
            "action_type AS actionType,\n" +
            "enabled,\n" +
            "trigger_policy AS triggerPolicy,\n" +
            "max_attempts AS maxAttempts,\n" +
            "retry_interval_seconds AS retryIntervalSeconds,\n" +
            "cooldown_seconds AS cooldownSeconds,\n" +
            "timeout_seconds AS timeoutSeconds,\n" +
            "config_json AS configJson,\n" +
            "success_criteria_json AS successCriteriaJson,\n" +
            "post_check_delay_seconds AS postCheckDelaySeconds,\n" +
            "post_check_type AS postCheckType,\n" +
            "post_check_config_json AS postCheckConfigJson,\n" +
            "gmt_create AS gmtCreate,\n" +
            "gmt_update AS gmtUpdate\n";

    /**
     * The return type is a single DTO. MyBatis therefore returns null when the rule has no action
     * and fails when more than one row matches.
     */
    @Select("SELECT " + COLUMNS + " FROM alert_recovery_action WHERE rule_id = #{ruleId}")
    AlertRecoveryActionDTO findByRuleId(@Param("ruleId") Long ruleId);

    @Select("SELECT " + COLUMNS + " FROM alert_recovery_action WHERE id = #{id}")
    AlertRecoveryActionDTO findById(@Param("id") Long id);

    @Insert("INSERT INTO alert_recovery_action (\n" +
            "    rule_id, name, action_type, enabled, trigger_policy, max_attempts, retry_interval_seconds,\n" +
            "    cooldown_seconds, timeout_seconds, config_json, success_criteria_json,\n" +
            "    post_check_delay_seconds, post_check_type, post_check_config_json, gmt_create, gmt_update\n" +
            ") VALUES (\n" +
            "    #{ruleId}, #{name}, #{actionType}, #{enabled}, #{triggerPolicy}, #{maxAttempts}, #{retryIntervalSeconds},\n" +
            "    #{cooldownSeconds}, #{timeoutSeconds}, #{configJson}, #{successCriteriaJson},\n" +
            "    #{postCheckDelaySeconds}, #{postCheckType}, #{postCheckConfigJson}, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP\n" +
            ")\n")
    @Options(useGeneratedKeys = true, keyProperty = "id")
    int insert(AlertRecoveryActionDTO action);

    /**
     * rule_id is not in the SET list, so this method cannot move an existing action to another
     * rule. Every other configurable field is overwritten, with null wherever the DTO field is
     * null.
     */
    @Update("UPDATE alert_recovery_action\n" +
            "SET name = #{name},\n" +
            "    action_type = #{actionType},\n" +
            "    enabled = #{enabled},\n" +
            "    trigger_policy = #{triggerPolicy},\n" +
            "    max_attempts = #{maxAttempts},\n" +
            "    retry_interval_seconds = #{retryIntervalSeconds},\n" +
            "    cooldown_seconds = #{cooldownSeconds},\n" +
            "    timeout_seconds = #{timeoutSeconds},\n" +
            "    config_json = #{configJson},\n" +
            "    success_criteria_json = #{successCriteriaJson},\n" +
            "    post_check_delay_seconds = #{postCheckDelaySeconds},\n" +
            "    post_check_type = #{postCheckType},\n" +
            "    post_check_config_json = #{postCheckConfigJson},\n" +
            "    gmt_update = CURRENT_TIMESTAMP\n" +
            "WHERE id = #{id}\n")
    int update(AlertRecoveryActionDTO action);

    @Delete("DELETE FROM alert_recovery_action WHERE rule_id = #{ruleId}")
    int deleteByRuleId(@Param("ruleId") Long ruleId);

    /**
     * Enables or disables every action of the rule in one statement. The return value is the
     * number of affected rows, which is 0 when the rule has no action.
     */
    @Update("UPDATE alert_recovery_action\n" +
            "SET enabled = #{enabled},\n" +
            "    gmt_update = CURRENT_TIMESTAMP\n" +
            "WHERE rule_id = #{ruleId}\n")
    int updateEnabledByRuleId(@Param("ruleId") Long ruleId, @Param("enabled") Boolean enabled);
}
