/*
 * MyBatis mapper for Prometheus datasource rows. SELECT_FROM is the shared column list, aliased to
 * the DTO's property names, and each query appends its own WHERE and ORDER BY.
 */
package com.rallavex.can.mapper;

import com.rallavex.can.dto.PrometheusDatasourceDTO;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface PrometheusDatasourceMapper {
    /**
     * The trailing newline keeps the appended clause apart; without it, the table name would run
     * into ORDER BY or WHERE. The parsed auth map is not selected, so it stays null after a query.
     */
    String SELECT_FROM = "SELECT id, name, base_url AS baseUrl, auth_type AS authType, auth_config AS authConfig,\n" +
            "       timeout_sec AS timeoutSec, enabled, remark, gmt_create AS gmtCreate, gmt_update AS gmtUpdate\n" +
            "FROM prometheus_datasource\n";

    @Select(SELECT_FROM + "ORDER BY id")
    List<PrometheusDatasourceDTO> selectAll();

    @Select(SELECT_FROM + "WHERE enabled = TRUE ORDER BY id")
    List<PrometheusDatasourceDTO> selectEnabled();

    @Select(SELECT_FROM + "WHERE id = #{id}")
    PrometheusDatasourceDTO findById(@Param("id") Long id);

    /**
     * The generated id is stored back into the bean, and both timestamps come from
     * CURRENT_TIMESTAMP.
     */
    @Insert("INSERT INTO prometheus_datasource (name, base_url, auth_type, auth_config, timeout_sec, enabled, remark, gmt_create, gmt_update)\n" +
            "VALUES (#{name}, #{baseUrl}, #{authType}, #{authConfig}, #{timeoutSec}, #{enabled}, #{remark}, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)")
    @Options(useGeneratedKeys = true, keyProperty = "id")
    int insert(PrometheusDatasourceDTO datasource);

    /**
     * Every column is overwritten, nulls included.
     */
    @Update("UPDATE prometheus_datasource SET name = #{name}, base_url = #{baseUrl}, auth_type = #{authType},\n" +
            "    auth_config = #{authConfig}, timeout_sec = #{timeoutSec}, enabled = #{enabled}, remark = #{remark},\n" +
            "    gmt_update = CURRENT_TIMESTAMP\n" +
            "WHERE id = #{id}")
    int update(PrometheusDatasourceDTO datasource);

    @Delete("DELETE FROM prometheus_datasource WHERE id = #{id}")
    int delete(@Param("id") Long id);
}
