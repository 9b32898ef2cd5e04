/*
 * One named configuration row whose value is a single string, with created and updated times.
 */
package com.rallavex.can.entity;

import java.time.LocalDateTime;

import lombok.Data;

@Data
public class ConfigParameter {
    private Long id;
    private String paramName;
    private String paramValue;
    private LocalDateTime createdTime;
    private LocalDateTime updatedTime;
}
