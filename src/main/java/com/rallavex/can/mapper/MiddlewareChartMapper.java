/*
 * MyBatis mapper for the middleware_monitor_chart table. The three reads share one column list
 * whose aliases must match the DTO's camelCase properties, and each does a LEFT JOIN to
 * prometheus_datasource to fill datasourceName. Insert, update and delete write only the chart
 * table, so datasourceName is never stored and is rebuilt on every read. Insert stamps both
 * timestamps from the database clock and writes the generated key back into the DTO. Update
 * refreshes only gmt_update, leaving gmt_create as set at insert.
 */
package com.rallavex.can.mapper;

import com.rallavex.can.dto.MiddlewareChartDTO;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * 中间件监控图表 Mapper
 */
@Mapper
public interface MiddlewareChartMapper {

    /**
     * Returns every chart, enabled or not, grouped by middleware_type and then ordered by
     * order_no, with id as the final key so charts that share an order_no still come back in a
     * fixed order. Because of the LEFT JOIN, a chart whose datasource_id matches no datasource row
     * is still returned, with datasourceName null. Adding a column means editing this list and the
     * same list in selectEnabled and findById.
     */
    @Select("SELECT c.id,\n"
            + "       c.middleware_type AS middlewareType,\n"
            + "       c.title,\n"
            + "       c.datasource_id AS datasourceId,\n"
            + "       d.name AS datasourceName,\n"
            + "       c.chart_type AS chartType,\n"
            + "       c.promql,\n"
            + "       c.queries_json AS queriesJson,\n"
            + "       c.table_join_labels AS tableJoinLabels,\n"
            + "       c.query_mode AS queryMode,\n"
            + "       c.unit,\n"
            + "       c.span,\n"
            + "       c.order_no AS orderNo,\n"
            + "       c.range_minutes AS rangeMinutes,\n"
            + "       c.step,\n"
            + "       c.thresholds_json AS thresholdsJson,\n"
            + "       c.display_config_json AS displayConfigJson,\n"
            + "       c.enabled,\n"
            + "       c.remark,\n"
            + "       c.gmt_create AS gmtCreate,\n"
            + "       c.gmt_update AS gmtUpdate\n"
            + "FROM middleware_monitor_chart c\n"
            + "LEFT JOIN prometheus_datasource d ON d.id = c.datasource_id\n"
            + "ORDER BY c.middleware_type ASC, c.order_no ASC, c.id ASC\n")
    List<MiddlewareChartDTO> selectAll();

    /**
     * Same columns and ordering as selectAll. Only rows where enabled is TRUE are kept, so rows
     * whose enabled is FALSE or NULL are both left out.
     */
    @Select("SELECT c.id,\n"
            + "       c.middleware_type AS middlewareType,\n"
            + "       c.title,\n"
            + "       c.datasource_id AS datasourceId,\n"
            + "       d.name AS datasourceName,\n"
            + "       c.chart_type AS chartType,\n"
            + "       c.promql,\n"
            + "       c.queries_json AS queriesJson,\n"
            + "       c.table_join_labels AS tableJoinLabels,\n"
            + "       c.query_mode AS queryMode,\n"
            + "       c.unit,\n"
            + "       c.span,\n"
            + "       c.order_no AS orderNo,\n"
            + "       c.range_minutes AS rangeMinutes,\n"
            + "       c.step,\n"
            + "       c.thresholds_json AS thresholdsJson,\n"
            + "       c.display_config_json AS displayConfigJson,\n"
            + "       c.enabled,\n"
            + "       c.remark,\n"
            + "       c.gmt_create AS gmtCreate,\n"
            + "       c.gmt_update AS gmtUpdate\n"
            + "FROM middleware_monitor_chart c\n"
            + "LEFT JOIN prometheus_datasource d ON d.id = c.datasource_id\n"
            + "WHERE c.enabled = TRUE\n"
            + "ORDER BY c.middleware_type ASC, c.order_no ASC, c.id ASC\n")
    List<MiddlewareChartDTO> selectEnabled();

    /**
     * Looks up one chart by id and returns null when no row matches. If more than one row came
     * back, MyBatis's single-object return would throw instead.
     */
    @Select("SELECT c.id,\n"
            + "       c.middleware_type AS middlewareType,\n"
            + "       c.title,\n"
            + "       c.datasource_id AS datasourceId,\n"
            + "       d.name AS datasourceName,\n"
            + "       c.chart_type AS chartType,\n"
            + "       c.promql,\n"
            + "       c.queries_json AS queriesJson,\n"
            + "       c.table_join_labels AS tableJoinLabels,\n"
            + "       c.query_mode AS queryMode,\n"
            + "       c.unit,\n"
            + "       c.span,\n"
            + "       c.order_no AS orderNo,\n"
            + "       c.range_minutes AS rangeMinutes,\n"
            + "       c.step,\n"
            + "       c.thresholds_json AS thresholdsJson,\n"
            + "       c.display_config_json AS displayConfigJson,\n"
            + "       c.enabled,\n"
            + "       c.remark,\n"
            + "       c.gmt_create AS gmtCreate,\n"
            + "       c.gmt_update AS gmtUpdate\n"
            + "FROM middleware_monitor_chart c\n"
            + "LEFT JOIN prometheus_datasource d ON d.id = c.datasource_id\n"
            + "WHERE c.id = #{id}\n")
    MiddlewareChartDTO findById(@Param("id") Long id);

    /**
     * Any gmtCreate or gmtUpdate already set on the DTO is ignored, because both columns take
     * CURRENT_TIMESTAMP. After a successful insert, the generated key is written into the passed
     * chart's id property. The return value is the affected row count.
     */
    @Insert("INSERT INTO middleware_monitor_chart (\n"
            + "    middleware_type, title, datasource_id, chart_type, promql, queries_json, table_join_labels, query_mode, unit,\n"
            + "    span, order_no, range_minutes, step, thresholds_json, display_config_json,\n"
            + "    enabled, remark, gmt_create, gmt_update\n"
            + ") VALUES (\n"
            + "    #{middlewareType}, #{title}, #{datasourceId}, #{chartType}, #{promql}, #{queriesJson}, #{tableJoinLabels}, #{queryMode}, #{unit},\n"
            + "    #{span}, #{orderNo}, #{rangeMinutes}, #{step}, #{thresholdsJson}, #{displayConfigJson},\n"
            + "    #{enabled}, #{remark}, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP\n"
            + ")\n")
    @Options(useGeneratedKeys = true, keyProperty = "id")
    int insert(MiddlewareChartDTO chart);

    /**
     * Every editable column is overwritten from the DTO, so a null property sets its column to
     * NULL. Callers should pass a fully populated chart, for example one loaded with findById and
     * then changed. The method returns 0 when no row has the given id.
     */
    @Update("UPDATE middleware_monitor_chart\n"
            + "SET middleware_type = #{middlewareType},\n"
            + "    title = #{title},\n"
            + "    datasource_id = #{datasourceId},\n"
            + "    chart_type = #{chartType},\n"
            + "    promql = #{promql},\n"
            + "    queries_json = #{queriesJson},\n"
            + "    table_join_labels = #{tableJoinLabels},\n"
            + "    query_mode = #{queryMode},\n"
            + "    unit = #{unit},\n"
            + "    span = #{span},\n"
            + "    order_no = #{orderNo},\n"
            + "    range_minutes = #{rangeMinutes},\n"
            + "    step = #{step},\n"
            + "    thresholds_json = #{thresholdsJson},\n"
            + "    display_config_json = #{displayConfigJson},\n"
            + "    enabled = #{enabled},\n"
            + "    remark = #{remark},\n"
            + "    gmt_update = CURRENT_TIMESTAMP\n"
            + "WHERE id = #{id}\n")
    int update(MiddlewareChartDTO chart);

    /**
     * Physically removes the chart row and returns 0 when the id does not exist. The datasource
     * row it pointed to is untouched.
     */
    @Delete("DELETE FROM middleware_monitor_chart WHERE id = #{id}")
    int delete(@Param("id") Long id);
}
