/*
 * Carries one run of an alert rule's recovery action against an alert event: its status, attempt
 * number, start and finish times, captured output and exit code, and how it was triggered.
 */
package com.rallavex.can.dto;

import java.sql.Timestamp;

import lombok.Data;

@Data
public class AlertRecoveryExecutionDTO {

    private Long id;
    private Long ruleId;
    private Long alertEventId;
    private String fingerprint;
    private Long actionId;
    private String status;
    private Integer attemptNo;
    private Timestamp startedTime;
    private Timestamp finishedTime;
    private String requestSummary;
    private String stdout;
    private String stderr;
    private Integer exitCode;
    private String errorMessage;
    private String recoveryCheckResult;
    private String triggeredBy;
    private String triggerSource;
    private String triggerIp;
    private String ruleName;
    private Timestamp gmtCreate;
    private Timestamp gmtUpdate;
}
