/*
 * Carries one chart definition as flat fields; the query, threshold and display settings are held
 * as raw strings and are not parsed here.
 */
package com.rallavex.can.dto;

import java.sql.Timestamp;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString covering all fields.
 */
@Data
public class MiddlewareChartDTO {
    private Long id;
    private String middlewareType;
    private String title;
    private Long datasourceId;
    private String datasourceName;
    private String chartType;
    private String promql;
    private String queriesJson;
    private String tableJoinLabels;
    private String queryMode;
    private String unit;
    private Integer span;
    private Integer orderNo;
    private Integer rangeMinutes;
    private String step;
    private String thresholdsJson;
    private String displayConfigJson;
    private Boolean enabled;
    private String remark;
    private Timestamp gmtCreate;
    private Timestamp gmtUpdate;
}
