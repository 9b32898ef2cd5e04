/*
 * Mutable holder for one metric value measured over a time window, with its sample count and
 * status; Lombok @Data generates getters, setters, equals, hashCode and toString.
 */
package com.rallavex.can.dto;

import java.sql.Timestamp;

import lombok.Data;

@Data
public class AlertMetricSnapshotDTO {
    private Long id;
    private String metricKey;
    private String domain;
    private String windowType;
    private Integer windowMinutes;
    private Integer offsetMinutes;
    private Timestamp windowStart;
    private Timestamp windowEnd;
    private String tenantId;
    private String labelJson;
    private Double value;
    private Long sampleCount;
    private Integer freshnessLagMinutes;
    private String status;
    private String message;
    private Timestamp gmtCreate;
}
