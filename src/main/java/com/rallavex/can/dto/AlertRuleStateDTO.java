/*
 * Holds the evaluation state of one alert rule for one fingerprint: its status, latest value, and
 * times of first trigger, last evaluation, last notification and last recovery; Lombok generates
 * its accessors.
 */
package com.rallavex.can.dto;

import java.sql.Timestamp;

import lombok.Data;

@Data
public class AlertRuleStateDTO {

    private Long id;
    private Long ruleId;
    private String fingerprint;
    private String labelJson;
    private String status;
    private Double currentValue;
    private Timestamp firstTriggerTime;
    private Timestamp lastEvalTime;
    private Timestamp lastNotifyTime;
    private Timestamp lastRecoverTime;
    private Timestamp gmtCreate;
    private Timestamp gmtUpdate;
}
