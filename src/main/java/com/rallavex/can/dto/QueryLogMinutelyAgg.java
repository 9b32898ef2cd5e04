package com.rallavex.can.dto;

import lombok.Data;

/**
 * One row of per-minute query-log statistics. The fields dt, minuteKey, tenantId,
 * queryOriginType, status and hitAcc read as the grouping key, the rest as measures. Every field is
 * a boxed type, so any of them may be null, and callers must null-check before unboxing.
 */
@Data
public class QueryLogMinutelyAgg {
    private String dt;
    private String minuteKey;
    private String tenantId;
    private String queryOriginType;
    private String status;
    /**
     * Boxed Boolean, so there are three states. Null is distinct from false in equals and
     * hashCode.
     */
    private Boolean hitAcc;
    private Long usageCount;
    /**
     * The class does not check avgCost against totalCost / usageCount. Setters store whatever they
     * are given, so keep the values consistent where they are filled in.
     */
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
