/*
 * Holds global settings mapped to and from JSON by Jackson, with each field bound to the JSON key
 * of the same name. Field initializers supply defaults, so an object built by the no-arg
 * constructor keeps them for any field that is never set. An explicit JSON null or a setter given
 * null replaces a default with null. The argument constructors set only the first four fields;
 * every other field keeps its initializer. Getters and setters store and return values as given,
 * with no validation or range checks.
 */
package com.rallavex.can.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 全局配置
 */
public class GlobalConfig {
    
    /**
     * 数据延迟偏移量（小时）
     */
    @JsonProperty("maxDelayDeviation")
    private Integer maxDelayDeviation = 10;
    
    /**
     * 历史数据保留时间（天数，默认-1）
     */
    @JsonProperty("historyRetentionDays")
    private Integer historyRetentionDays = -1;
    
    /**
     * 增量同步时间窗口（小时，只更新最近N个小时的数据）
     */
    @JsonProperty("incrementalSyncWindow")
    private Integer incrementalSyncWindow = 2;

    /**
     * 增量同步开关
     */
    @JsonProperty("incrementalSyncEnabled")
    private Boolean incrementalSyncEnabled = true;

    /**
     * 监控特色功能开关
     */
    @JsonProperty("monitoringFeaturesEnabled")
    private Boolean monitoringFeaturesEnabled = false;

    /**
     * 日志数据保留时间（天，天级表）
     */
    @JsonProperty("queryLogDailyRetentionDays")
    private Integer queryLogDailyRetentionDays;

    /**
     * 日志数据保留时间（天，分钟级表）
     */
    @JsonProperty("queryLogMinutelyRetentionDays")
    private Integer queryLogMinutelyRetentionDays;

    /**
     * 日志增量同步窗口（分钟）
     */
    @JsonProperty("queryLogIncrementalSyncWindowMinutes")
    private Integer queryLogIncrementalSyncWindowMinutes = 10;

    /**
     * 日志拉取HTTP加速域名
     */
    @JsonProperty("accelerateDomain")
    private String accelerateDomain;

    /**
     * TSE任务实例日志URL模板
     */
    @JsonProperty("tseTaskInstanceLogUrlTemplate")
    private String tseTaskInstanceLogUrlTemplate;

    /**
     * 管理员账号是否被禁用
     */
    @JsonProperty("adminAccountDisabled")
    private Boolean adminAccountDisabled = false;

    /**
     * Dashboard基础URL
     */
    @JsonProperty("dashboardBaseUrl")
    private String dashboardBaseUrl;
    
    /**
     * 恢复页手动链接功能开关
     */
    @JsonProperty("recoveryManualLinkEnabled")
    private Boolean recoveryManualLinkEnabled = false;
    
    /**
     * Starts every field at its initializer: deviation 10 hours, history retention -1, sync window
     * 2 hours, incremental sync true, log sync window 10 minutes, and all three flags false.
     * Fields without an initializer (both log retention periods, the domain, the URL template and
     * the dashboard URL) stay null.
     */
    public GlobalConfig() {
    }
    
    /**
     * Delegates with incremental sync fixed to true; for example, new GlobalConfig(5, 30, 3) gives
     * deviation 5, retention 30 days, window 3 hours and sync enabled.
     */
    public GlobalConfig(Integer maxDelayDeviation, Integer historyRetentionDays, Integer incrementalSyncWindow) {
        this(maxDelayDeviation, historyRetentionDays, incrementalSyncWindow, true);
    }

    /**
     * Arguments are stored as passed, so a null here overrides the field default with null instead
     * of keeping it.
     */
    public GlobalConfig(Integer maxDelayDeviation, Integer historyRetentionDays, Integer incrementalSyncWindow, Boolean incrementalSyncEnabled) {
        this.maxDelayDeviation = maxDelayDeviation;
        this.historyRetentionDays = historyRetentionDays;
        this.incrementalSyncWindow = incrementalSyncWindow;
        this.incrementalSyncEnabled = incrementalSyncEnabled;
    }
    
    /**
     * Returns the Integer wrapper, which can be null after a null setter call or a JSON null;
     * unboxing that into an int throws NullPointerException.
     */
    public Integer getMaxDelayDeviation() {
        return maxDelayDeviation;
    }
    
    public void setMaxDelayDeviation(Integer maxDelayDeviation) {
        this.maxDelayDeviation = maxDelayDeviation;
    }
    
    public Integer getHistoryRetentionDays() {
        return historyRetentionDays;
    }
    
    public void setHistoryRetentionDays(Integer historyRetentionDays) {
        this.historyRetentionDays = historyRetentionDays;
    }
    
    public Integer getIncrementalSyncWindow() {
        return incrementalSyncWindow;
    }
    
    public void setIncrementalSyncWindow(Integer incrementalSyncWindow) {
        this.incrementalSyncWindow = incrementalSyncWindow;
    }

    public Boolean getIncrementalSyncEnabled() {
        return incrementalSyncEnabled;
    }

    public void setIncrementalSyncEnabled(Boolean incrementalSyncEnabled) {
        this.incrementalSyncEnabled = incrementalSyncEnabled;
    }

    public Boolean getMonitoringFeaturesEnabled() {
        return monitoringFeaturesEnabled;
    }

    public void setMonitoringFeaturesEnabled(Boolean monitoringFeaturesEnabled) {
        this.monitoringFeaturesEnabled = monitoringFeaturesEnabled;
    }

    /**
     * This field and the minutely retention below have no initializer, so they are null until set;
     * the class itself supplies no retention period for them.
     */
    public Integer getQueryLogDailyRetentionDays() {
        return queryLogDailyRetentionDays;
    }

    public void setQueryLogDailyRetentionDays(Integer queryLogDailyRetentionDays) {
        this.queryLogDailyRetentionDays = queryLogDailyRetentionDays;
    }

    public Integer getQueryLogMinutelyRetentionDays() {
        return queryLogMinutelyRetentionDays;
    }

    public void setQueryLogMinutelyRetentionDays(Integer queryLogMinutelyRetentionDays) {
        this.queryLogMinutelyRetentionDays = queryLogMinutelyRetentionDays;
    }

    public Integer getQueryLogIncrementalSyncWindowMinutes() {
        return queryLogIncrementalSyncWindowMinutes;
    }

    public void setQueryLogIncrementalSyncWindowMinutes(Integer queryLogIncrementalSyncWindowMinutes) {
        this.queryLogIncrementalSyncWindowMinutes = queryLogIncrementalSyncWindowMinutes;
    }

    public String getAccelerateDomain() {
        return accelerateDomain;
    }

    public void setAccelerateDomain(String accelerateDomain) {
        this.accelerateDomain = accelerateDomain;
    }

    /**
     * The template string is returned unchanged; nothing in this class fills in any placeholders.
     */
    public String getTseTaskInstanceLogUrlTemplate() {
        return tseTaskInstanceLogUrlTemplate;
    }

    public void setTseTaskInstanceLogUrlTemplate(String tseTaskInstanceLogUrlTemplate) {
        this.tseTaskInstanceLogUrlTemplate = tseTaskInstanceLogUrlTemplate;
    }

    /**
     * Boolean wrapper that may be null as well as true or false; Boolean.TRUE.equals(...) avoids
     * the NullPointerException that unboxing a null would throw.
     */
    public Boolean getAdminAccountDisabled() {
        return adminAccountDisabled;
    }

    public void setAdminAccountDisabled(Boolean adminAccountDisabled) {
        this.adminAccountDisabled = adminAccountDisabled;
    }

    public String getDashboardBaseUrl() {
        return dashboardBaseUrl;
    }

    public void setDashboardBaseUrl(String dashboardBaseUrl) {
        this.dashboardBaseUrl = dashboardBaseUrl;
    }

    public Boolean getRecoveryManualLinkEnabled() {
        return recoveryManualLinkEnabled;
    }

    public void setRecoveryManualLinkEnabled(Boolean recoveryManualLinkEnabled) {
        this.recoveryManualLinkEnabled = recoveryManualLinkEnabled;
    }

}
