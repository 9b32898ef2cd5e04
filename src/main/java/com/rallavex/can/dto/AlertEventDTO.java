/*
 * Plain Lombok data bean for one alert event row: rule id, fingerprint, type, level, value,
 * message, delivery result fields and creation time.
 */
package com.rallavex.can.dto;

import java.sql.Timestamp;

import lombok.Data;

@Data
public class AlertEventDTO {
    private Long id;
    private Long ruleId;
    private String fingerprint;
    private String eventType;
    private String level;
    private Double value;
    private String conditionText;
    private String labelJson;
    private String message;
    private String channelResults;
    private Boolean success;
    private String errorMessage;
    private Timestamp gmtCreate;
}
