/*
 * Holds one aggregated query-log row labelled by dt, tenantId, queryOriginType, acc and status,
 * carrying usage count, cost statistics and latency bucket counts; Lombok's @Data generates the
 * accessors.
 */
package com.rallavex.can.dto;

import lombok.Data;

@Data
public class QueryLogDailyAccAgg {
    private String dt;
    private String tenantId;
    private String queryOriginType;
    private String acc;
    private String status;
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
