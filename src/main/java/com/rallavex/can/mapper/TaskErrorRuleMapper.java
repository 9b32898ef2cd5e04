/*
 * Reads, creates, changes and removes rows of the task_error_rule table, which pairs a keyword and
 * match mode with an error type, a priority and an enabled flag. selectRules returns rules in
 * evaluation order with optional filters. insertRule writes the generated id back onto the passed
 * DTO. updateRule changes only the fields that are set. deleteRule removes a row outright.
 */
package com.rallavex.can.mapper;

import com.rallavex.can.dto.TaskErrorRuleDTO;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface TaskErrorRuleMapper {

    /**
     * Both filters are optional, and with neither set every rule is returned. The keyword check
     * tests the trimmed text, but the untrimmed value is bound, so " oom" matches only keywords
     * containing the leading space. Ordering puts lower priority numbers first and treats a null
     * priority as 1000. A rule with priority 5 therefore sorts before an unset one, an unset one
     * ties with 1000, and id breaks ties.
     */
    @Select("""
            <script>
            SELECT id,
                   keyword,
                   error_type AS errorType,
                   match_mode AS matchMode,
                   priority,
                   enabled,
                   remark,
                   gmt_create AS gmtCreate,
                   gmt_update AS gmtUpdate
            FROM task_error_rule
            <where>
                <if test="enabled != null">
                    enabled = #{enabled}
                </if>
                <if test="keywordLike != null and keywordLike.trim() != ''">
                    AND keyword LIKE CONCAT('%', #{keywordLike}, '%')
                </if>
            </where>
            ORDER BY COALESCE(priority, 1000) ASC, id ASC
            </script>
            """)
    List<TaskErrorRuleDTO> selectRules(@Param("enabled") Boolean enabled,
                                       @Param("keywordLike") String keywordLike);

    /**
     * A null matchMode is stored as CONTAINS. Both timestamps come from the database clock, not
     * the DTO. The return value is the inserted row count.
     */
    @Insert("""
            INSERT INTO task_error_rule
                (keyword, error_type, match_mode, priority, enabled, remark, gmt_create, gmt_update)
            VALUES
                (#{keyword}, #{errorType}, COALESCE(#{matchMode}, 'CONTAINS'), #{priority}, #{enabled}, #{remark}, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)
            """)
    @Options(useGeneratedKeys = true, keyProperty = "id")
    int insertRule(TaskErrorRuleDTO rule);

    /**
     * Leaves any null field unchanged, so this method cannot clear a column to null. gmt_update is
     * always written, which keeps the set clause from ever being empty. A missing or null id
     * matches no row and returns 0.
     */
    @Update("""
            <script>
            UPDATE task_error_rule
            <set>
                <if test="keyword != null">keyword = #{keyword},</if>
                <if test="errorType != null">error_type = #{errorType},</if>
                <if test="matchMode != null">match_mode = #{matchMode},</if>
                <if test="priority != null">priority = #{priority},</if>
                <if test="enabled != null">enabled = #{enabled},</if>
                <if test="remark != null">remark = #{remark},</if>
                gmt_update = CURRENT_TIMESTAMP
            </set>
            WHERE id = #{id}
            </script>
            """)
    int updateRule(TaskErrorRuleDTO rule);

    /**
     * Deletes the row itself rather than flagging it. The return value is 0 when no rule has this
     * id.
     */
    @Delete("DELETE FROM task_error_rule WHERE id = #{id}")
    int deleteRule(@Param("id") Long id);
}
