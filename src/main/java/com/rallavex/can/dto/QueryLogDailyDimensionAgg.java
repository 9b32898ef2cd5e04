/*
 * Holds one aggregated query-log row: day, tenant, user, dimension, origin type and status, plus
 * counts, cost figures and six bucket counters. Lombok generates getters, setters, toString,
 * equals and hashCode over all fields.
 */
package com.rallavex.can.dto;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 查询日志按天按维度聚合
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
public class QueryLogDailyDimensionAgg {
    private String dt;
    private String tenantId;
    private String userId;
    private String dimension;
    private String queryOriginType;
    private String status;
    /**
     * Fields are boxed, so any of them may be null, and generated equals treats two null values as
     * equal.
     */
    private Boolean hitAcc;
    private Long usageCount;
    private Double avgCost;
    private Double totalCost;
    private Double maxCost;
    private Double minCost;
    private Long within1s;
    private Long within2s;
    private Long within3s;
    private Long within5s;
    private Long within10s;
    private Long over10s;
}
