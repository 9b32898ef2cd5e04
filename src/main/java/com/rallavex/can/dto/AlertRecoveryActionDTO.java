/*
 * Mutable holder for one recovery action linked to a rule by ruleId; Lombok @Data generates
 * getters, setters, equals, hashCode and toString, and the class holds no logic.
 */
package com.rallavex.can.dto;

import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

@Data
public class AlertRecoveryActionDTO {
    private Long id;
    private Long ruleId;
    private String name;
    private String actionType;
    private Boolean enabled;
    private String triggerPolicy;
    private Integer maxAttempts;
    private Integer retryIntervalSeconds;
    private Integer cooldownSeconds;
    private Integer timeoutSeconds;
    private String configJson;
    /**
     * The three maps start empty, not null, and keep insertion order; this class does not sync
     * them with the matching JSON string fields.
     */
    private Map<String, Object> config = new LinkedHashMap<>();
    private String successCriteriaJson;
    private Map<String, Object> successCriteria = new LinkedHashMap<>();
    private Integer postCheckDelaySeconds;
    private String postCheckType;
    private String postCheckConfigJson;
    private Map<String, Object> postCheckConfig = new LinkedHashMap<>();
    private Timestamp gmtCreate;
    private Timestamp gmtUpdate;
}
