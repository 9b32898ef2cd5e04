/*
 * Holds four task-instance beans: a local row, a detail that extends the row with source-side
 * fields, a row of duration figures, and a generic page wrapper. TaskInstanceDetail inherits every
 * TaskInstanceInfo field, so one detail object carries local and source values side by side.
 * PageResult is filled once through its constructor and exposes only getters.
 */
package com.rallavex.can.dto;

import java.sql.Timestamp;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * 任务实例DTO
 */
public class TaskInstanceDTO {

    /**
     * 任务实例（本地 task_instance 行）
     */
    @Data
    public static class TaskInstanceInfo {
        /**
         * Every field is a nullable wrapper, so columns missing from a query stay null rather than
         * defaulting to 0 or false.
         */
        private Long id;
        private String name;
        private String taskId;
        private String taskType;
        private String platformType;
        private Long tseTaskInstanceId;
        private String status;
        private String errorType;
        private String engineType;
        private String priority;
        private Timestamp gmtInit;
        private Timestamp gmtReady;
        private Timestamp gmtRunning;
        private Timestamp gmtFinish;
        private Timestamp gmtSuccess;
        private String tenantId;
        private Boolean isDeleted;
        private Timestamp gmtCreate;
        private Timestamp gmtUpdate;
        private Timestamp gmtDelete;
        private String createOperator;
        private String updateOperator;
        private Integer version;
        private String serverInfo;
        private String runType;
        private String triggerKey;
        private Integer retryCnt;
        private Boolean reachedMaxTryTimes;
        private String tempMtName;
        private String dt;
        private String ownerName;
    }

    /**
     * 任务详情：本地行 + 源库字段（params/msg 已解压）
     */
    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class TaskInstanceDetail extends TaskInstanceInfo {
        /**
         * Because equals and hashCode include the superclass fields, two details with the same
         * source fields but different local fields are unequal.
         */
        private String paramsJson;
        private String msgJson;
        /**
         * The source fields repeat the local ones under a prefix, so local and source status,
         * tenant, version and so on can be compared within one object.
         */
        private String sourceTaskId;
        private String sourceStatus;
        private String sourceTenantId;
        private Boolean sourceIsDeleted;
        private Timestamp sourceGmtCreate;
        private Timestamp sourceGmtUpdate;
        private Timestamp sourceGmtDelete;
        private String sourceCreateOperator;
        private String sourceUpdateOperator;
        private String sourceDeleteOperator;
        private Integer sourceVersion;
        private String sourceServerInfo;
        private String sourceRunType;
        private String sourceTriggerKey;
        private Integer sourceRetryCnt;
        private Boolean sourceReachedMaxTryTimes;
        private String sourceTempMtName;
        private String sourceConfig;
        private String sourceFailedStrategy;
    }

    /**
     * 任务运行时长（task_duration 行）
     */
    @Data
    public static class TaskDurationStats {
        private Long instanceId;
        private Integer waitDurationSec;
        private Integer runDurationSec;
        private Integer totalDurationSec;
        private Integer waitDelaySec;
        private Integer runDelaySec;
        private Integer totalDelaySec;
        private Timestamp statTime;
        private String dt;
    }

    /**
     * 分页结果
     */
    @Getter
    public static class PageResult<T> {
        /**
         * Final fields are set only by the constructor; records is stored as given, so later
         * changes to the caller's list show through.
         */
        private final List<T> records;
        private final long total;
        private final int pageNum;
        private final int pageSize;

        /**
         * Values are stored as passed, with no range check. total is independent of
         * records.size(), so a page of 10 records can report a total of 245.
         */
        public PageResult(List<T> records, long total, int pageNum, int pageSize) {
            this.records = records;
            this.total = total;
            this.pageNum = pageNum;
            this.pageSize = pageSize;
        }
    }
}
