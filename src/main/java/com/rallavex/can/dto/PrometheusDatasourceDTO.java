package com.rallavex.can.dto;

import java.sql.Timestamp;
import java.util.Map;

import lombok.Data;

/**
 * authConfig is the stored JSON; auth is its parsed form (token, username, password).
 */
@Data
public class PrometheusDatasourceDTO {
    private Long id;
    private String name;
    private String baseUrl;
    private String authType;
    private String authConfig;
    /**
     * The mapper never selects this field. It stays null until authConfig is parsed into it.
     */
    private Map<String, Object> auth;
    private Integer timeoutSec;
    private Boolean enabled;
    private String remark;
    private Timestamp gmtCreate;
    private Timestamp gmtUpdate;
}
