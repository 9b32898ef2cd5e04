/*
 * Stores built-in monitor templates in builtin_monitor_template, each identified by a generated id
 * and also looked up by template_key. The section, chart and alert rule template columns hold JSON
 * text that the mapper passes through without parsing. Inserts and updates stamp gmt_create and
 * gmt_update from the database clock rather than from the DTO.
 */
package com.rallavex.can.mapper;

import com.rallavex.can.dto.BuiltinMonitorTemplateDTO;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface BuiltinMonitorTemplateMapper {

    /**
     * Shared by all three queries; aliases map columns to BuiltinMonitorTemplateDTO property
     * names.
     */
    String COLUMNS = """
            id,
            template_key AS templateKey,
            name,
            middleware_type AS middlewareType,
            deployment_type AS deploymentType,
            section_template_json AS sectionTemplateJson,
            chart_templates_json AS chartTemplatesJson,
            alert_rule_templates_json AS alertRuleTemplatesJson,
            enabled,
            remark,
            gmt_create AS gmtCreate,
            gmt_update AS gmtUpdate
            """;

    /**
     * Templates are grouped by middleware type, then ordered by key within each type.
     */
    @Select("SELECT " + COLUMNS + " FROM builtin_monitor_template ORDER BY middleware_type ASC, template_key ASC")
    List<BuiltinMonitorTemplateDTO> selectAll();

    @Select("SELECT " + COLUMNS + " FROM builtin_monitor_template WHERE id = #{id}")
    BuiltinMonitorTemplateDTO findById(@Param("id") Long id);

    /**
     * Returns null for an unknown key; if several rows shared a key, MyBatis would throw instead
     * of picking one.
     */
    @Select("SELECT " + COLUMNS + " FROM builtin_monitor_template WHERE template_key = #{templateKey}")
    BuiltinMonitorTemplateDTO findByKey(@Param("templateKey") String templateKey);

    /**
     * After the call, the generated key is set on template.id.
     */
    @Insert("""
            INSERT INTO builtin_monitor_template (
                template_key, name, middleware_type, deployment_type, section_template_json,
                chart_templates_json, alert_rule_templates_json, enabled, remark, gmt_create, gmt_update
            ) VALUES (
                #{templateKey}, #{name}, #{middlewareType}, #{deploymentType}, #{sectionTemplateJson},
                #{chartTemplatesJson}, #{alertRuleTemplatesJson}, #{enabled}, #{remark}, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP
            )
            """)
    @Options(useGeneratedKeys = true, keyProperty = "id")
    int insert(BuiltinMonitorTemplateDTO template);

    /**
     * Matching by id lets this also change template_key; every listed column is overwritten,
     * including with nulls.
     */
    @Update("""
            UPDATE builtin_monitor_template
            SET template_key = #{templateKey},
                name = #{name},
                middleware_type = #{middlewareType},
                deployment_type = #{deploymentType},
                section_template_json = #{sectionTemplateJson},
                chart_templates_json = #{chartTemplatesJson},
                alert_rule_templates_json = #{alertRuleTemplatesJson},
                enabled = #{enabled},
                remark = #{remark},
                gmt_update = CURRENT_TIMESTAMP
            WHERE id = #{id}
            """)
    int update(BuiltinMonitorTemplateDTO template);

    /**
     * Returns 0 when no template has this id.
     */
    @Delete("DELETE FROM builtin_monitor_template WHERE id = #{id}")
    int delete(@Param("id") Long id);
}
