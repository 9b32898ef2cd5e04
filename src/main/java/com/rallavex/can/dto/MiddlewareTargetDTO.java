/*
 * One monitored middleware target row; datasourceName is filled by the LEFT JOIN in
 * MiddlewareTargetMapper and is null when no datasource row matches.
 */
package com.rallavex.can.dto;

import java.sql.Timestamp;

import lombok.Data;

@Data
public class MiddlewareTargetDTO {
    private Long id;
    private String name;
    private String middlewareType;
    private Long datasourceId;
    private String datasourceName;
    private String environment;
    private String labelSelector;
    private Boolean enabled;
    private String remark;
    private Timestamp gmtCreate;
    private Timestamp gmtUpdate;
}
