/*
 * Maps the alert_channel table to AlertChannelDTO through MyBatis annotations, with a full list,
 * lookup by id, insert, update and delete. Column aliases such as channel_type AS channelType let
 * MyBatis fill DTO properties by name. Both timestamps come from the database clock, not from the
 * DTO.
 */
package com.rallavex.can.mapper;

import com.rallavex.can.dto.AlertChannelDTO;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface AlertChannelMapper {

    /**
     * Channels updated most recently come first, and id DESC breaks ties between rows that share a
     * gmt_update, so the order is stable.
     */
    @Select("SELECT id,\n" +
            "       name,\n" +
            "       channel_type AS channelType,\n" +
            "       enabled,\n" +
            "       config_json AS configJson,\n" +
            "       remark,\n" +
            "       gmt_create AS gmtCreate,\n" +
            "       gmt_update AS gmtUpdate\n" +
            "FROM alert_channel\n" +
            "ORDER BY gmt_update DESC, id DESC\n")
    List<AlertChannelDTO> selectAll();

    /**
     * Returns null when no row has the id.
     */
    @Select("SELECT id,\n" +
            "       name,\n" +
            "       channel_type AS channelType,\n" +
            "       enabled,\n" +
            "       config_json AS configJson,\n" +
            "       remark,\n" +
            "       gmt_create AS gmtCreate,\n" +
            "       gmt_update AS gmtUpdate\n" +
            "FROM alert_channel\n" +
            "WHERE id = #{id}\n")
    AlertChannelDTO findById(@Param("id") Long id);

    /**
     * gmtCreate and gmtUpdate on the DTO are ignored. After the insert, MyBatis writes the
     * generated key into the DTO's id property, so the caller reads the new id from the same
     * object it passed in.
     */
    @Insert("INSERT INTO alert_channel (name, channel_type, enabled, config_json, remark, gmt_create, gmt_update)\n" +
            "VALUES (#{name}, #{channelType}, #{enabled}, #{configJson}, #{remark}, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)\n")
    @Options(useGeneratedKeys = true, keyProperty = "id")
    int insert(AlertChannelDTO channel);

    /**
     * gmt_create is left untouched. The return value is the affected row count, which is 0 when
     * the id no longer exists.
     */
    @Update("UPDATE alert_channel\n" +
            "SET name = #{name},\n" +
            "    channel_type = #{channelType},\n" +
            "    enabled = #{enabled},\n" +
            "    config_json = #{configJson},\n" +
            "    remark = #{remark},\n" +
            "    gmt_update = CURRENT_TIMESTAMP\n" +
            "WHERE id = #{id}\n")
    int update(AlertChannelDTO channel);

    @Delete("DELETE FROM alert_channel WHERE id = #{id}")
    int delete(@Param("id") Long id);
}
