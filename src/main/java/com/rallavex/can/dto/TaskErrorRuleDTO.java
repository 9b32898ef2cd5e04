/*
 * One rule row that maps a keyword, under a match mode and priority, to an error type, with an
 * enabled flag and audit times.
 */
package com.rallavex.can.dto;

import java.sql.Timestamp;

import lombok.Data;

@Data
public class TaskErrorRuleDTO {
    private Long id;
    private String keyword;
    private String errorType;
    private String matchMode;
    private Integer priority;
    private Boolean enabled;
    private String remark;
    private Timestamp gmtCreate;
    private Timestamp gmtUpdate;
}
