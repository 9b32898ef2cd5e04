/*
 * Reads and writes alert rule rows in alert_rule through MyBatis annotations, mapping each row to
 * AlertRuleDTO. The three queries share one column list, so each read returns the same DTO shape.
 * Inserts and updates take gmt_create and gmt_update from the database clock, while last_eval_time
 * comes from the caller, either in a full update or in a narrow update of just that time.
 */
package com.rallavex.can.mapper;

import com.rallavex.can.dto.AlertRuleDTO;

import java.sql.Timestamp;
import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface AlertRuleMapper {

    /**
     * Aliases map snake_case columns to the DTO's camelCase properties; a new column must also be
     * added to the insert and update statements, or it is never written.
     */
    String COLUMNS = """
            id,
            name,
            source_type AS sourceType,
            datasource_id AS datasourceId,
            metric_template AS metricTemplate,
            query_text AS queryText,
            rule_config_json AS ruleConfigJson,
            operator,
            threshold,
            probe_interval_seconds AS probeIntervalSeconds,
            duration_seconds AS durationSeconds,
            repeat_interval_seconds AS repeatIntervalSeconds,
            recovery_notify_enabled AS recoveryNotifyEnabled,
            enabled,
            remark,
            last_eval_time AS lastEvalTime,
            gmt_create AS gmtCreate,
            gmt_update AS gmtUpdate
            """;

    /**
     * Most recently changed rules come first; id breaks ties so rules updated in the same instant
     * keep a fixed order.
     */
    @Select("SELECT " + COLUMNS + " FROM alert_rule ORDER BY gmt_update DESC, id DESC")
    List<AlertRuleDTO> selectAll();

    /**
     * Ascending id lists enabled rules in the same sequence on every call.
     */
    @Select("SELECT " + COLUMNS + " FROM alert_rule WHERE enabled = TRUE ORDER BY id ASC")
    List<AlertRuleDTO> selectEnabled();

    /**
     * Returns null when no rule has this id.
     */
    @Select("SELECT " + COLUMNS + " FROM alert_rule WHERE id = #{id}")
    AlertRuleDTO findById(@Param("id") Long id);

    /**
     * Any gmt_create or gmt_update set on the DTO is ignored; afterwards the generated key is
     * written back into rule.id.
     */
    @Insert("""
            INSERT INTO alert_rule (
                name, source_type, datasource_id, metric_template, query_text, rule_config_json, operator, threshold,
                probe_interval_seconds, duration_seconds, repeat_interval_seconds, recovery_notify_enabled,
                enabled, remark, last_eval_time, gmt_create, gmt_update
            ) VALUES (
                #{name}, #{sourceType}, #{datasourceId}, #{metricTemplate}, #{queryText}, #{ruleConfigJson}, #{operator}, #{threshold},
                #{probeIntervalSeconds}, #{durationSeconds}, #{repeatIntervalSeconds}, #{recoveryNotifyEnabled},
                #{enabled}, #{remark}, #{lastEvalTime}, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP
            )
            """)
    @Options(useGeneratedKeys = true, keyProperty = "id")
    int insert(AlertRuleDTO rule);

    /**
     * Every listed column is overwritten, so a field left null clears its column; pass a fully
     * loaded rule. gmt_create is untouched, and 0 comes back when no row has the id.
     */
    @Update("""
            UPDATE alert_rule
            SET name = #{name},
                source_type = #{sourceType},
                datasource_id = #{datasourceId},
                metric_template = #{metricTemplate},
                query_text = #{queryText},
                rule_config_json = #{ruleConfigJson},
                operator = #{operator},
                threshold = #{threshold},
                probe_interval_seconds = #{probeIntervalSeconds},
                duration_seconds = #{durationSeconds},
                repeat_interval_seconds = #{repeatIntervalSeconds},
                recovery_notify_enabled = #{recoveryNotifyEnabled},
                enabled = #{enabled},
                remark = #{remark},
                last_eval_time = #{lastEvalTime},
                gmt_update = CURRENT_TIMESTAMP
            WHERE id = #{id}
            """)
    int update(AlertRuleDTO rule);

    /**
     * Also bumps gmt_update, which moves the rule to the front of selectAll's ordering.
     */
    @Update("""
            UPDATE alert_rule
            SET last_eval_time = #{lastEvalTime}, gmt_update = CURRENT_TIMESTAMP
            WHERE id = #{id}
            """)
    int updateLastEvalTime(@Param("id") Long id, @Param("lastEvalTime") Timestamp lastEvalTime);

    /**
     * Removes only the rule row; its state rows in alert_rule_state have their own delete in
     * AlertRuleStateMapper.deleteByRuleId.
     */
    @Delete("DELETE FROM alert_rule WHERE id = #{id}")
    int delete(@Param("id") Long id);
}
