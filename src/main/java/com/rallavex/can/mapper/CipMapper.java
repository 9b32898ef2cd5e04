/*
 * Reads user and cloud account rows from cip_user and cip_cloud_account into row types nested in
 * CipService.
 */
package com.rallavex.can.mapper;

import com.rallavex.can.service.CipService;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface CipMapper {

    /**
     * Rows come back whatever their is_delete value, carried in isDelete; a null or empty
     * startTime skips the gmt_update filter, otherwise the database casts the string to TIMESTAMP.
     */
    @Select("<script>" +
            "SELECT " +
            "  id, " +
            "  account, " +
            "  \"password\" AS password, " +
            "  user_id AS userId, " +
            "  username, " +
            "  tenant_id AS tenantId, " +
            "  is_delete AS isDelete " +
            "FROM cip_user " +
            "<where>" +
            "  1 = 1" +
            "  <if test='startTime != null and startTime != \"\"'>" +
            "    AND gmt_update &gt;= CAST(#{startTime} AS TIMESTAMP)" +
            "  </if>" +
            "</where>" +
            "</script>")
    List<CipService.SourceCipUserRow> selectCipUsers(@Param("startTime") String startTime);

    /**
     * Unlike user rows, deleted accounts are filtered out here.
     */
    @Select("<script>" +
            "SELECT " +
            "  id, " +
            "  subject_id AS subjectId, " +
            "  cloud_account AS cloudAccount " +
            "FROM cip_cloud_account " +
            "WHERE is_delete = false" +
            "</script>")
    List<CipService.SourceCipCloudAccountRow> selectCipCloudAccounts();
}
