/*
 * Maintains the links between alert rules and channels in alert_rule_channel. replaceChannels
 * rewrites a rule's links by deleting all of them and then inserting the given list.
 */
package com.rallavex.can.mapper;

import com.rallavex.can.dto.AlertRuleDTO;

import java.util.Collections;
import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface AlertRuleChannelMapper {

    @Select("SELECT channel_id FROM alert_rule_channel WHERE rule_id = #{ruleId} ORDER BY channel_id ASC")
    List<Long> selectChannelIds(@Param("ruleId") Long ruleId);

    /**
     * The inner JOIN drops links whose channel row no longer exists, so this can return fewer
     * entries than selectChannelIds.
     */
    @Select("SELECT c.id, c.name, c.channel_type AS channelType, c.enabled\n" +
            "FROM alert_rule_channel rc\n" +
            "JOIN alert_channel c ON c.id = rc.channel_id\n" +
            "WHERE rc.rule_id = #{ruleId}\n" +
            "ORDER BY c.id ASC\n")
    List<AlertRuleDTO.ChannelRef> selectChannels(@Param("ruleId") Long ruleId);

    @Delete("DELETE FROM alert_rule_channel WHERE rule_id = #{ruleId}")
    void deleteByRuleId(@Param("ruleId") Long ruleId);

    @Delete("DELETE FROM alert_rule_channel WHERE channel_id = #{channelId}")
    void deleteByChannelId(@Param("channelId") Long channelId);

    @Insert("INSERT INTO alert_rule_channel (rule_id, channel_id) VALUES (#{ruleId}, #{channelId})")
    void insert(@Param("ruleId") Long ruleId, @Param("channelId") Long channelId);

    /**
     * The delete and the one insert per id run as separate statements, so the swap is atomic only
     * inside a caller's transaction. A null or empty list leaves the rule with no channels, and a
     * repeated id is inserted once for each occurrence.
     */
    default void replaceChannels(Long ruleId, List<Long> channelIds) {
        deleteByRuleId(ruleId);
        for (Long channelId : channelIds == null ? Collections.<Long>emptyList() : channelIds) {
            insert(ruleId, channelId);
        }
    }
}
