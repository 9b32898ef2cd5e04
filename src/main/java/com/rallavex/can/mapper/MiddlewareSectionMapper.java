package com.rallavex.can.mapper;

import com.rallavex.can.dto.MiddlewareSectionDTO;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * 中间件分区 Mapper。
 */
@Mapper
public interface MiddlewareSectionMapper {

    /**
     * 查询所有分区，按 order_no、middleware_type、id 升序排序。
     *
     * @return 分区列表
     */
    @Select("SELECT id,\n"
            + "       middleware_type AS middlewareType,\n"
            + "       title,\n"
            + "       datasource_id AS datasourceId,\n"
            + "       labels_json AS labelsJson,\n"
            + "       label_config_json AS labelConfigJson,\n"
            + "       label_selector AS labelSelector,\n"
            + "       order_no AS orderNo,\n"
            + "       enabled,\n"
            + "       remark,\n"
            + "       gmt_create AS gmtCreate,\n"
            + "       gmt_update AS gmtUpdate\n"
            + "FROM middleware_monitor_section\n"
            + "ORDER BY order_no ASC, middleware_type ASC, id ASC\n")
    List<MiddlewareSectionDTO> selectAll();

    /**
     * 按中间件类型查询分区。
     *
     * @param middlewareType 中间件类型
     * @return 分区信息
     */
    @Select("SELECT id,\n"
            + "       middleware_type AS middlewareType,\n"
            + "       title,\n"
            + "       datasource_id AS datasourceId,\n"
            + "       labels_json AS labelsJson,\n"
            + "       label_config_json AS labelConfigJson,\n"
            + "       label_selector AS labelSelector,\n"
            + "       order_no AS orderNo,\n"
            + "       enabled,\n"
            + "       remark,\n"
            + "       gmt_create AS gmtCreate,\n"
            + "       gmt_update AS gmtUpdate\n"
            + "FROM middleware_monitor_section\n"
            + "WHERE middleware_type = #{middlewareType}\n")
    MiddlewareSectionDTO findByType(@Param("middlewareType") String middlewareType);

    /**
     * 插入新分区，生成的主键回填到 section 的 id。
     *
     * @param section 分区信息
     * @return 受影响行数
     */
    @Insert("INSERT INTO middleware_monitor_section (\n"
            + "    middleware_type, title, datasource_id, labels_json, label_config_json, label_selector, order_no,\n"
            + "    enabled, remark, gmt_create, gmt_update\n"
            + ") VALUES (\n"
            + "    #{middlewareType}, #{title}, #{datasourceId}, #{labelsJson}, #{labelConfigJson}, #{labelSelector}, #{orderNo},\n"
            + "    #{enabled}, #{remark}, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP\n"
            + ")\n")
    @Options(useGeneratedKeys = true, keyProperty = "id")
    int insert(MiddlewareSectionDTO section);

    /**
     * 更新分区（按 middleware_type）。
     *
     * @param section 分区信息
     * @return 受影响行数
     */
    @Update("UPDATE middleware_monitor_section\n"
            + "SET title = #{title},\n"
            + "    datasource_id = #{datasourceId},\n"
            + "    labels_json = #{labelsJson},\n"
            + "    label_config_json = #{labelConfigJson},\n"
            + "    label_selector = #{labelSelector},\n"
            + "    order_no = #{orderNo},\n"
            + "    enabled = #{enabled},\n"
            + "    remark = #{remark},\n"
            + "    gmt_update = CURRENT_TIMESTAMP\n"
            + "WHERE middleware_type = #{middlewareType}\n")
    int update(MiddlewareSectionDTO section);

    /**
     * 物理删除分区。
     *
     * @param middlewareType 中间件类型
     * @return 受影响行数
     */
    @Delete("DELETE FROM middleware_monitor_section WHERE middleware_type = #{middlewareType}")
    int deleteByType(@Param("middlewareType") String middlewareType);

    // ==================== 关联数据统计 ====================

    /**
     * 统计某分区下的图表数量。
     */
    @Select("SELECT COUNT(*) FROM middleware_monitor_chart WHERE middleware_type = #{middlewareType}")
    int countChartsByType(@Param("middlewareType") String middlewareType);

    /**
     * 统计某分区下的监控目标数量。
     */
    @Select("SELECT COUNT(*) FROM middleware_target WHERE middleware_type = #{middlewareType}")
    int countTargetsByType(@Param("middlewareType") String middlewareType);

    /**
     * 统计某分区下的指标模板数量。
     */
    @Select("SELECT COUNT(*) FROM middleware_metric_template WHERE middleware_type = #{middlewareType}")
    int countTemplatesByType(@Param("middlewareType") String middlewareType);
}
