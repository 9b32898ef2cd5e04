/*
 * Same row shape as QueryLogDailyAgg, with an extra analysisView field. Lombok's @Data supplies
 * the accessors and field-by-field equality.
 */
package com.rallavex.can.dto;

import lombok.Data;

@Data
public class QueryLogDailyAnalysisViewAgg {
    private String  dt;
    private String  tenantId;
    private String  userId;
    private String  analysisView;
    private String  queryOriginType;
    private String  status;
    private Boolean hitAcc;
    private Long    usageCount;
    private Double  avgCost;
    private Double  totalCost;
    private Double  maxCost;
    private Double  minCost;

    /**
     * These boxed Long fields start as null, not zero, until they are set.
     */
    private Long    within1s;
    private Long    within2s;
    private Long    within3s;
    private Long    within5s;
    private Long    within10s;
    private Long    over10s;
}
