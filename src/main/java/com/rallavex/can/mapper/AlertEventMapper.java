/*
 * Stores and reads alert_event rows tied to a rule_id through MyBatis annotations. A caller
 * inserts the event first and gets its generated id back on the DTO, then records the delivery
 * outcome through updateDeliveryResult, keyed by that id. Reads return the newest rows first, and
 * the two delete methods prune events by rule or by age.
 */
package com.rallavex.can.mapper;

import com.rallavex.can.dto.AlertEventDTO;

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
public interface AlertEventMapper {

    /**
     * The DTO's value property fills metric_value, and gmt_create comes from the database clock.
     * The generated key lands in the DTO's id, which updateDeliveryResult needs later.
     */
    @Insert("INSERT INTO alert_event (\n" +
            "    rule_id, fingerprint, event_type, level, metric_value, condition_text, label_json,\n" +
            "    message, channel_results, success, error_message, gmt_create\n" +
            ") VALUES (\n" +
            "    #{ruleId}, #{fingerprint}, #{eventType}, #{level}, #{value}, #{conditionText}, #{labelJson},\n" +
            "    #{message}, #{channelResults}, #{success}, #{errorMessage}, CURRENT_TIMESTAMP\n" +
            ")\n")
    @Options(useGeneratedKeys = true, keyProperty = "id")
    int insert(AlertEventDTO event);

    /**
     * Only the delivery columns change; the rule, fingerprint, level and metric data written at
     * insert stay as they were.
     */
    @Update("UPDATE alert_event\n" +
            "SET message = #{message},\n" +
            "    channel_results = #{channelResults},\n" +
            "    success = #{success},\n" +
            "    error_message = #{errorMessage}\n" +
            "WHERE id = #{id}\n")
    int updateDeliveryResult(AlertEventDTO event);

    /**
     * metric_value is aliased to the quoted name value so it maps to the DTO's value property, and
     * the quotes make the database read value as an identifier. LIMIT caps the result, so limit 20
     * returns at most the 20 newest events of the rule.
     */
    @Select("SELECT id,\n" +
            "       rule_id AS ruleId,\n" +
            "       fingerprint,\n" +
            "       event_type AS eventType,\n" +
            "       level,\n" +
            "       metric_value AS \"value\",\n" +
            "       condition_text AS conditionText,\n" +
            "       label_json AS labelJson,\n" +
            "       message,\n" +
            "       channel_results AS channelResults,\n" +
            "       success,\n" +
            "       error_message AS errorMessage,\n" +
            "       gmt_create AS gmtCreate\n" +
            "FROM alert_event\n" +
            "WHERE rule_id = #{ruleId}\n" +
            "ORDER BY gmt_create DESC, id DESC\n" +
            "LIMIT #{limit}\n")
    List<AlertEventDTO> selectRecentByRule(@Param("ruleId") Long ruleId, @Param("limit") int limit);

    @Select("SELECT id,\n" +
            "       rule_id AS ruleId,\n" +
            "       fingerprint,\n" +
            "       event_type AS eventType,\n" +
            "       level,\n" +
            "       metric_value AS \"value\",\n" +
            "       condition_text AS conditionText,\n" +
            "       label_json AS labelJson,\n" +
            "       message,\n" +
            "       channel_results AS channelResults,\n" +
            "       success,\n" +
            "       error_message AS errorMessage,\n" +
            "       gmt_create AS gmtCreate\n" +
            "FROM alert_event\n" +
            "WHERE id = #{id}\n")
    AlertEventDTO findById(@Param("id") Long id);

    /**
     * Returns the number of events removed, which is 0 when the rule has none.
     */
    @Delete("DELETE FROM alert_event WHERE rule_id = #{ruleId}")
    int deleteByRuleId(@Param("ruleId") Long ruleId);

    /**
     * The comparison is strict, so an event created exactly at the cutoff is kept.
     */
    @Delete("DELETE FROM alert_event WHERE gmt_create < #{cutoff}")
    int deleteBefore(@Param("cutoff") Timestamp cutoff);
}
