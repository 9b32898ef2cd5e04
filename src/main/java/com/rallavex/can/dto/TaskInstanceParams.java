/*
 * Typed view of params: engineType sits in a nested object, read as concurrencyConfig.engineType,
 * and priority is a nullable Integer.
 */
package com.rallavex.can.dto;

import java.util.Map;

import lombok.Data;

/**
 * 任务实例 params（解压后的 JSON）中用到的字段
 */
@Data
public class TaskInstanceParams {
    private ConcurrencyConfig concurrencyConfig;
    private Integer priority;
    /** 状态 -> 时间（yyyy-MM-dd HH:mm:ss） */
    private Map<String, String> status;

    @Data
    public static class ConcurrencyConfig {
        private String engineType;
    }
}
