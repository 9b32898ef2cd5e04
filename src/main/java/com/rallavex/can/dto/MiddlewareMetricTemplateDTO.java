/*
 * Carries one metric template record as plain mutable fields; Lombok's @Data generates the
 * getters, setters, equals, hashCode and toString.
 */
package com.rallavex.can.dto;

import java.sql.Timestamp;

import lombok.Data;

@Data
public class MiddlewareMetricTemplateDTO {
    private Long id;
    private String middlewareType;
    private String metricKey;
    private String metricName;
    private String promqlTemplate;
    private String unit;
    private Boolean enabled;
    private String remark;
    private Timestamp gmtCreate;
    private Timestamp gmtUpdate;
}
