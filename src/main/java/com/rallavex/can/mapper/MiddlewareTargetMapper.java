/*
 * MyBatis mapper for monitored middleware targets. Three selects share one column list and join,
 * and insert, update and delete work by id. Insert writes the generated id back into the passed
 * object. Insert and update stamp their times from the database clock rather than from the bean.
 */
package com.rallavex.can.mapper;

import com.rallavex.can.dto.MiddlewareTargetDTO;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * 中间件监控目标 Mapper
 */
@Mapper
public interface MiddlewareTargetMapper {

    /**
     * Holds both the select list and the FROM clause with its join, so each query appends only
     * WHERE and ORDER BY. The LEFT JOIN keeps targets whose datasource row is gone, with
     * datasourceName null.
     */
    String COLUMNS = """
            t.id,
            t.name,
            t.middleware_type AS middlewareType,
            t.datasource_id AS datasourceId,
            d.name AS datasourceName,
            t.environment,
            t.label_selector AS labelSelector,
            t.enabled,
            t.remark,
            t.gmt_create AS gmtCreate,
            t.gmt_update AS gmtUpdate
            FROM middleware_target t
            LEFT JOIN prometheus_datasource d ON d.id = t.datasource_id
            """;

    @Select("SELECT " + COLUMNS + " ORDER BY t.middleware_type ASC, t.id ASC")
    List<MiddlewareTargetDTO> selectAll();

    /**
     * Only enabled targets of one type, lowest id first.
     */
    @Select("SELECT " + COLUMNS + " WHERE t.middleware_type = #{middlewareType} AND t.enabled = TRUE ORDER BY t.id ASC")
    List<MiddlewareTargetDTO> selectEnabledByType(@Param("middlewareType") String middlewareType);

    /**
     * Returns null when no row has this id.
     */
    @Select("SELECT " + COLUMNS + " WHERE t.id = #{id}")
    MiddlewareTargetDTO findById(@Param("id") Long id);

    /**
     * The bean's gmtCreate and gmtUpdate are ignored; after the call, the bean's id holds the new
     * key.
     */
    @Insert("""
            INSERT INTO middleware_target (
                name, middleware_type, datasource_id, environment, label_selector, enabled, remark, gmt_create, gmt_update
            ) VALUES (
                #{name}, #{middlewareType}, #{datasourceId}, #{environment}, #{labelSelector}, #{enabled}, #{remark},
                CURRENT_TIMESTAMP, CURRENT_TIMESTAMP
            )
            """)
    @Options(useGeneratedKeys = true, keyProperty = "id")
    int insert(MiddlewareTargetDTO target);

    /**
     * Overwrites every column from the bean, so a null field clears the stored value. Returns 0
     * when the id does not exist.
     */
    @Update("""
            UPDATE middleware_target
            SET name = #{name},
                middleware_type = #{middlewareType},
                datasource_id = #{datasourceId},
                environment = #{environment},
                label_selector = #{labelSelector},
                enabled = #{enabled},
                remark = #{remark},
                gmt_update = CURRENT_TIMESTAMP
            WHERE id = #{id}
            """)
    int update(MiddlewareTargetDTO target);

    @Delete("DELETE FROM middleware_target WHERE id = #{id}")
    int delete(@Param("id") Long id);
}
