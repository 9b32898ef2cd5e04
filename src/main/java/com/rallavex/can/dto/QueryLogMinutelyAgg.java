package com.rallavex.can.dto;

/**
 * One row of per-minute query-log statistics. The string fields (dt, minuteKey, tenantId,
 * queryOriginType, status, hitAcc) read as the grouping key, the rest as measures. Every field is
 * a boxed type, so any of them may be null, and callers must null-check before unboxing.
 */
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


    public QueryLogMinutelyAgg() {
    }

    public String getDt() {
        return this.dt;
    }

    public String getMinuteKey() {
        return this.minuteKey;
    }

    public String getTenantId() {
        return this.tenantId;
    }

    public String getQueryOriginType() {
        return this.queryOriginType;
    }

    public String getStatus() {
        return this.status;
    }

    public Boolean getHitAcc() {
        return this.hitAcc;
    }

    public Long getUsageCount() {
        return this.usageCount;
    }

    public Double getAvgCost() {
        return this.avgCost;
    }

    public Double getTotalCost() {
        return this.totalCost;
    }

    public Double getMaxCost() {
        return this.maxCost;
    }

    public Double getMinCost() {
        return this.minCost;
    }

    public Long getWithin1s() {
        return this.within1s;
    }

    public Long getWithin2s() {
        return this.within2s;
    }

    public Long getWithin3s() {
        return this.within3s;
    }

    public Long getWithin5s() {
        return this.within5s;
    }

    public Long getWithin10s() {
        return this.within10s;
    }

    public Long getOver10s() {
        return this.over10s;
    }

    public void setDt(final String dt) {
        this.dt = dt;
    }

    public void setMinuteKey(final String minuteKey) {
        this.minuteKey = minuteKey;
    }

    public void setTenantId(final String tenantId) {
        this.tenantId = tenantId;
    }

    public void setQueryOriginType(final String queryOriginType) {
        this.queryOriginType = queryOriginType;
    }

    public void setStatus(final String status) {
        this.status = status;
    }

    public void setHitAcc(final Boolean hitAcc) {
        this.hitAcc = hitAcc;
    }

    public void setUsageCount(final Long usageCount) {
        this.usageCount = usageCount;
    }

    public void setAvgCost(final Double avgCost) {
        this.avgCost = avgCost;
    }

    public void setTotalCost(final Double totalCost) {
        this.totalCost = totalCost;
    }

    public void setMaxCost(final Double maxCost) {
        this.maxCost = maxCost;
    }

    public void setMinCost(final Double minCost) {
        this.minCost = minCost;
    }

    public void setWithin1s(final Long within1s) {
        this.within1s = within1s;
    }

    public void setWithin2s(final Long within2s) {
        this.within2s = within2s;
    }

    public void setWithin3s(final Long within3s) {
        this.within3s = within3s;
    }

    public void setWithin5s(final Long within5s) {
        this.within5s = within5s;
    }

    public void setWithin10s(final Long within10s) {
        this.within10s = within10s;
    }

    public void setOver10s(final Long over10s) {
        this.over10s = over10s;
    }

    /**
     * Value equality over all seventeen fields, measures included. Two rows for the same
     * dt/minuteKey/tenant/origin/status/hitAcc are unequal if any count or cost differs, so this
     * cannot be used to match rows by key alone. A null field equals only another null in the same
     * field.
     */
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof QueryLogMinutelyAgg)) {
            return false;
        } else {
            QueryLogMinutelyAgg other = (QueryLogMinutelyAgg)o;
            // The check runs in both directions through canEqual, so a subclass that overrides
            // canEqual can refuse equality with a plain instance. Without it, a.equals(b) and
            // b.equals(a) could disagree.
            if (!other.canEqual(this)) {
                return false;
            } else {
                Object this$hitAcc = this.getHitAcc();
                Object other$hitAcc = other.getHitAcc();
                if (this$hitAcc == null) {
                    if (other$hitAcc != null) {
                        return false;
                    }
                } else if (!this$hitAcc.equals(other$hitAcc)) {
                    return false;
                }

                Object this$usageCount = this.getUsageCount();
                Object other$usageCount = other.getUsageCount();
                if (this$usageCount == null) {
                    if (other$usageCount != null) {
                        return false;
                    }
                } else if (!this$usageCount.equals(other$usageCount)) {
                    return false;
                }

                // Double.equals compares bit patterns, not ==. NaN equals NaN, but 0.0 does not
                // equal -0.0, so a cost computed as -0.0 breaks equality with a stored 0.0.
                Object this$avgCost = this.getAvgCost();
                Object other$avgCost = other.getAvgCost();
                if (this$avgCost == null) {
                    if (other$avgCost != null) {
                        return false;
                    }
                } else if (!this$avgCost.equals(other$avgCost)) {
                    return false;
                }

                Object this$totalCost = this.getTotalCost();
                Object other$totalCost = other.getTotalCost();
                if (this$totalCost == null) {
                    if (other$totalCost != null) {
                        return false;
                    }
                } else if (!this$totalCost.equals(other$totalCost)) {
                    return false;
                }

                // The labelled blocks behave like the if/else checks above: break means the field
                // matched, and falling through means a mismatch.
                maxCostEqual: {
                    Object this$maxCost = this.getMaxCost();
                    Object other$maxCost = other.getMaxCost();
                    if (this$maxCost == null) {
                        if (other$maxCost == null) {
                            break maxCostEqual;
                        }
                    } else if (this$maxCost.equals(other$maxCost)) {
                        break maxCostEqual;
                    }

                    return false;
                }

                minCostEqual: {
                    Object this$minCost = this.getMinCost();
                    Object other$minCost = other.getMinCost();
                    if (this$minCost == null) {
                        if (other$minCost == null) {
                            break minCostEqual;
                        }
                    } else if (this$minCost.equals(other$minCost)) {
                        break minCostEqual;
                    }

                    return false;
                }

                Object this$within1s = this.getWithin1s();
                Object other$within1s = other.getWithin1s();
                if (this$within1s == null) {
                    if (other$within1s != null) {
                        return false;
                    }
                } else if (!this$within1s.equals(other$within1s)) {
                    return false;
                }

                within2sEqual: {
                    Object this$within2s = this.getWithin2s();
                    Object other$within2s = other.getWithin2s();
                    if (this$within2s == null) {
                        if (other$within2s == null) {
                            break within2sEqual;
                        }
                    } else if (this$within2s.equals(other$within2s)) {
                        break within2sEqual;
                    }

                    return false;
                }

                within3sEqual: {
                    Object this$within3s = this.getWithin3s();
                    Object other$within3s = other.getWithin3s();
                    if (this$within3s == null) {
                        if (other$within3s == null) {
                            break within3sEqual;
                        }
                    } else if (this$within3s.equals(other$within3s)) {
                        break within3sEqual;
                    }

                    return false;
                }

                Object this$within5s = this.getWithin5s();
                Object other$within5s = other.getWithin5s();
                if (this$within5s == null) {
                    if (other$within5s != null) {
                        return false;
                    }
                } else if (!this$within5s.equals(other$within5s)) {
                    return false;
                }

                within10sEqual: {
                    Object this$within10s = this.getWithin10s();
                    Object other$within10s = other.getWithin10s();
                    if (this$within10s == null) {
                        if (other$within10s == null) {
                            break within10sEqual;
                        }
                    } else if (this$within10s.equals(other$within10s)) {
                        break within10sEqual;
                    }

                    return false;
                }

                Object this$over10s = this.getOver10s();
                Object other$over10s = other.getOver10s();
                if (this$over10s == null) {
                    if (other$over10s != null) {
                        return false;
                    }
                } else if (!this$over10s.equals(other$over10s)) {
                    return false;
                }

                dtEqual: {
                    Object this$dt = this.getDt();
                    Object other$dt = other.getDt();
                    if (this$dt == null) {
                        if (other$dt == null) {
                            break dtEqual;
                        }
                    } else if (this$dt.equals(other$dt)) {
                        break dtEqual;
                    }

                    return false;
                }

                Object this$minuteKey = this.getMinuteKey();
                Object other$minuteKey = other.getMinuteKey();
                if (this$minuteKey == null) {
                    if (other$minuteKey != null) {
                        return false;
                    }
                } else if (!this$minuteKey.equals(other$minuteKey)) {
                    return false;
                }

                tenantIdEqual: {
                    Object this$tenantId = this.getTenantId();
                    Object other$tenantId = other.getTenantId();
                    if (this$tenantId == null) {
                        if (other$tenantId == null) {
                            break tenantIdEqual;
                        }
                    } else if (this$tenantId.equals(other$tenantId)) {
                        break tenantIdEqual;
                    }

                    return false;
                }

                queryOriginTypeEqual: {
                    Object this$queryOriginType = this.getQueryOriginType();
                    Object other$queryOriginType = other.getQueryOriginType();
                    if (this$queryOriginType == null) {
                        if (other$queryOriginType == null) {
                            break queryOriginTypeEqual;
                        }
                    } else if (this$queryOriginType.equals(other$queryOriginType)) {
                        break queryOriginTypeEqual;
                    }

                    return false;
                }

                Object this$status = this.getStatus();
                Object other$status = other.getStatus();
                if (this$status == null) {
                    if (other$status != null) {
                        return false;
                    }
                } else if (!this$status.equals(other$status)) {
                    return false;
                }

                return true;
            }
        }
    }

    /**
     * Subclasses that add state should override this to accept only their own type. Otherwise
     * equals stops being symmetric.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof QueryLogMinutelyAgg;
    }

    /**
     * This must stay in step with equals: the same seventeen fields, each hashed with its own
     * hashCode, so equal objects give equal hashes. Adding a field to one method without the other
     * breaks HashMap/HashSet lookups.
     */
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        Object $hitAcc = this.getHitAcc();
        // A null field contributes 43. With every field null, the first step gives 1*59+43 = 102
        // and the second gives 102*59+43 = 6061. The int arithmetic wraps on overflow by design,
        // and the result may be negative.
        result = result * 59 + ($hitAcc == null ? 43 : $hitAcc.hashCode());
        Object $usageCount = this.getUsageCount();
        result = result * 59 + ($usageCount == null ? 43 : $usageCount.hashCode());
        Object $avgCost = this.getAvgCost();
        // Double.hashCode is derived from the bit pattern, matching Double.equals. Because of
        // that, 0.0 and -0.0 hash differently.
        result = result * 59 + ($avgCost == null ? 43 : $avgCost.hashCode());
        Object $totalCost = this.getTotalCost();
        result = result * 59 + ($totalCost == null ? 43 : $totalCost.hashCode());
        Object $maxCost = this.getMaxCost();
        result = result * 59 + ($maxCost == null ? 43 : $maxCost.hashCode());
        Object $minCost = this.getMinCost();
        result = result * 59 + ($minCost == null ? 43 : $minCost.hashCode());
        Object $within1s = this.getWithin1s();
        result = result * 59 + ($within1s == null ? 43 : $within1s.hashCode());
        Object $within2s = this.getWithin2s();
        result = result * 59 + ($within2s == null ? 43 : $within2s.hashCode());
        Object $within3s = this.getWithin3s();
        result = result * 59 + ($within3s == null ? 43 : $within3s.hashCode());
        Object $within5s = this.getWithin5s();
        result = result * 59 + ($within5s == null ? 43 : $within5s.hashCode());
        Object $within10s = this.getWithin10s();
        result = result * 59 + ($within10s == null ? 43 : $within10s.hashCode());
        Object $over10s = this.getOver10s();
        result = result * 59 + ($over10s == null ? 43 : $over10s.hashCode());
        Object $dt = this.getDt();
        result = result * 59 + ($dt == null ? 43 : $dt.hashCode());
        Object $minuteKey = this.getMinuteKey();
        result = result * 59 + ($minuteKey == null ? 43 : $minuteKey.hashCode());
        Object $tenantId = this.getTenantId();
        result = result * 59 + ($tenantId == null ? 43 : $tenantId.hashCode());
        Object $queryOriginType = this.getQueryOriginType();
        result = result * 59 + ($queryOriginType == null ? 43 : $queryOriginType.hashCode());
        Object $status = this.getStatus();
        result = result * 59 + ($status == null ? 43 : $status.hashCode());
        return result;
    }

    /**
     * Prints every field, nulls as "null". The field order here differs from the order used by
     * equals and hashCode, and nothing depends on it.
     */
    public String toString() {
        return "QueryLogMinutelyAgg(dt=" + this.getDt() + ", minuteKey=" + this.getMinuteKey() + ", tenantId=" + this.getTenantId() + ", queryOriginType=" + this.getQueryOriginType() + ", status=" + this.getStatus() + ", hitAcc=" + this.getHitAcc() + ", usageCount=" + this.getUsageCount() + ", avgCost=" + this.getAvgCost() + ", totalCost=" + this.getTotalCost() + ", maxCost=" + this.getMaxCost() + ", minCost=" + this.getMinCost() + ", within1s=" + this.getWithin1s() + ", within2s=" + this.getWithin2s() + ", within3s=" + this.getWithin3s() + ", within5s=" + this.getWithin5s() + ", within10s=" + this.getWithin10s() + ", over10s=" + this.getOver10s() + ")";
    }
}
