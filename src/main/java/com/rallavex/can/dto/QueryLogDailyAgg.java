/*
 * Data holder for one row of daily query-log figures. Lombok's @Data generates getters, setters,
 * equals, hashCode and toString, and the boxed types let any field stay null when it is not set.
 */
package com.rallavex.can.dto;

import lombok.Data;

@Data
public class QueryLogDailyAgg {
    private String  dt;
    private String  tenantId;
    private String  userId;
    private String  queryOriginType;
    private String  status;
    private Boolean hitAcc;
    private Long    usageCount;
    private Double  avgCost;
    private Double  totalCost;
    private Double  maxCost;
    private Double  minCost;

    private Long within1s;
    private Long within2s;
    private Long within3s;
    private Long within5s;
    private Long within10s;
    private Long over10s;
}
