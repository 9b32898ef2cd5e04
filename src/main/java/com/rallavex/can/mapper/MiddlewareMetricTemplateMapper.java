/*
 * MyBatis mapper for middleware_metric_template rows, each holding a PromQL template for one
 * middleware type and metric key. All reads share one column list aliased to the DTO's properties.
 * Lookups go by id, by type for enabled rows only, or by the type and key pair. Insert stamps both
 * timestamps from the database clock and writes the generated key into the DTO, while update
 * overwrites every column and refreshes gmt_update.
 */
package com.rallavex.can.mapper;

import com.rallavex.can.dto.MiddlewareMetricTemplateDTO;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * 中间件指标 PromQL 模板 Mapper
 */
@Mapper
public interface MiddlewareMetricTemplateMapper {

    /**
     * Returns all templates, enabled or not, ordered by type, then metric key, then id as a final
     * key so the order is stable.
     */
    @Select("SELECT id,\n"
            + "       middleware_type AS middlewareType,\n"
            + "       metric_key AS metricKey,\n"
            + "       metric_name AS metricName,\n"
            + "       promql_template AS promqlTemplate,\n"
            + "       unit,\n"
            + "       enabled,\n"
            + "       remark,\n"
            + "       gmt_create AS gmtCreate,\n"
            + "       gmt_update AS gmtUpdate\n"
            + "FROM middleware_metric_template\n"
            + "ORDER BY middleware_type ASC, metric_key ASC, id ASC\n")
    List<MiddlewareMetricTemplateDTO> selectAll();

    /**
     * 按中间件类型查询所有 enabled 模板。
     */
    @Select("SELECT id,\n"
            + "       middleware_type AS middlewareType,\n"
            + "       metric_key AS metricKey,\n"
            + "       metric_name AS metricName,\n"
            + "       promql_template AS promqlTemplate,\n"
            + "       unit,\n"
            + "       enabled,\n"
            + "       remark,\n"
            + "       gmt_create AS gmtCreate,\n"
            + "       gmt_update AS gmtUpdate\n"
            + "FROM middleware_metric_template\n"
            + "WHERE middleware_type = #{middlewareType}\n"
            + "  AND enabled = TRUE\n"
            + "ORDER BY metric_key ASC, id ASC\n")
    List<MiddlewareMetricTemplateDTO> selectEnabledByType(@Param("middlewareType") String middlewareType);

    /**
     * Returns the template with this id, or null when none matches.
     */
    @Select("SELECT id,\n"
            + "       middleware_type AS middlewareType,\n"
            + "       metric_key AS metricKey,\n"
            + "       metric_name AS metricName,\n"
            + "       promql_template AS promqlTemplate,\n"
            + "       unit,\n"
            + "       enabled,\n"
            + "       remark,\n"
            + "       gmt_create AS gmtCreate,\n"
            + "       gmt_update AS gmtUpdate\n"
            + "FROM middleware_metric_template\n"
            + "WHERE id = #{id}\n")
    MiddlewareMetricTemplateDTO findById(@Param("id") Long id);

    /**
     * 查询同一中间件类型下某个 metric_key 的模板。
     */
    @Select("SELECT id,\n"
            + "       middleware_type AS middlewareType,\n"
            + "       metric_key AS metricKey,\n"
            + "       metric_name AS metricName,\n"
            + "       promql_template AS promqlTemplate,\n"
            + "       unit,\n"
            + "       enabled,\n"
            + "       remark,\n"
            + "       gmt_create AS gmtCreate,\n"
            + "       gmt_update AS gmtUpdate\n"
            + "FROM middleware_metric_template\n"
            + "WHERE middleware_type = #{middlewareType}\n"
            + "  AND metric_key = #{metricKey}\n")
    MiddlewareMetricTemplateDTO findByTypeAndKey(@Param("middlewareType") String middlewareType,
            @Param("metricKey") String metricKey);

    /**
     * Any timestamp values on the DTO are ignored, because both columns take CURRENT_TIMESTAMP.
     * The generated key is written back into template.id after the insert, and the return value is
     * the affected row count.
     */
    @Insert("INSERT INTO middleware_metric_template (middleware_type, metric_key, metric_name, promql_template, unit, enabled, remark, gmt_create, gmt_update)\n"
            + "VALUES (#{middlewareType}, #{metricKey}, #{metricName}, #{promqlTemplate}, #{unit}, #{enabled}, #{remark}, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)\n")
    @Options(useGeneratedKeys = true, keyProperty = "id")
    int insert(MiddlewareMetricTemplateDTO template);

    /**
     * middleware_type and metric_key are overwritten too, so an update can move a template to
     * another type and key pair. If that leaves two rows with the same pair, findByTypeAndKey's
     * single-object return would throw. Null DTO properties set their columns to NULL. The method
     * returns 0 when no row has the id.
     */
    @Update("UPDATE middleware_metric_template\n"
            + "SET middleware_type = #{middlewareType},\n"
            + "    metric_key = #{metricKey},\n"
            + "    metric_name = #{metricName},\n"
            + "    promql_template = #{promqlTemplate},\n"
            + "    unit = #{unit},\n"
            + "    enabled = #{enabled},\n"
            + "    remark = #{remark},\n"
            + "    gmt_update = CURRENT_TIMESTAMP\n"
            + "WHERE id = #{id}\n")
    int update(MiddlewareMetricTemplateDTO template);

    /**
     * Physically deletes the template by id and returns 0 when no such row exists.
     */
    @Delete("DELETE FROM middleware_metric_template WHERE id = #{id}")
    int delete(@Param("id") Long id);
}
