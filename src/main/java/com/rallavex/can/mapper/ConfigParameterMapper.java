/*
 * Reads and writes named configuration values in config_parameter, where updates, deletes, counts
 * and most lookups go by param_name.
 */
package com.rallavex.can.mapper;

import com.rallavex.can.entity.ConfigParameter;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface ConfigParameterMapper {
    /**
     * SELECT * leaves mapping columns such as param_name onto ConfigParameter to MyBatis
     * configuration.
     */
    @Select("SELECT * FROM config_parameter WHERE id = #{id}")
    ConfigParameter findById(Long id);

    /**
     * Returns null when the name is absent; several matching rows make MyBatis throw.
     */
    @Select("SELECT * FROM config_parameter WHERE param_name = #{paramName}")
    ConfigParameter findByParamName(String paramName);

    @Select("SELECT * FROM config_parameter")
    List<ConfigParameter> findAll();

    /**
     * Both timestamps come from the caller, not the database; the generated key is set on
     * configParameter.id.
     */
    @Insert("INSERT INTO config_parameter (param_name, param_value, created_time, updated_time) " +
            "VALUES (#{paramName}, #{paramValue}, #{createdTime}, #{updatedTime})")
    @Options(useGeneratedKeys = true, keyProperty = "id")
    int insert(ConfigParameter configParameter);

    /**
     * Returns 0 when the name is absent, so countByParamName can decide between insert and update.
     */
    @Update("UPDATE config_parameter SET param_value = #{paramValue}, updated_time = #{updatedTime} " +
            "WHERE param_name = #{paramName}")
    int updateByParamName(ConfigParameter configParameter);

    @Delete("DELETE FROM config_parameter WHERE param_name = #{paramName}")
    int deleteByParamName(String paramName);

    @Select("SELECT COUNT(*) FROM config_parameter WHERE param_name = #{paramName}")
    int countByParamName(String paramName);
}
