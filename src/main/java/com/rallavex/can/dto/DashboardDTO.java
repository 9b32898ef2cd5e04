package com.rallavex.can.dto;

import lombok.Data;

/**
 * Dashboard统计数据DTO
 */
public class DashboardDTO {
    
    /**
     * 总体统计数据
     */
    @Data
    public static class OverviewStats {
        /**
         * Counts are primitive int, so a field left unset by the query or mapper reads as 0 rather
         * than null; consumers cannot tell "no data" from "zero tasks".
         */
        private int totalCount;       // 总数
        private int completedCount;   // 已完成
        private int successCount;     // 成功
        private int failedCount;      // 失败
        private int runningCount;     // 运行中
        private int notRunCount;      // 未执行
        private int waitingCount;     // 等待中
        private int delayedCount;     // 延迟
    }
    
    /**
     * 日期统计数据
     */
    @Data
    public static class DailyStats {
        /**
         * dt is a plain String with no format enforced here; sorting or grouping by it only
         * follows date order if every producer uses one fixed-width format.
         */
        private String dt;            // 日期
        private int completedCount;   // 已完成
        private int successCount;     // 成功
        private int failedCount;      // 失败
        private int runningCount;     // 运行中
        private int notRunCount;      // 未执行
        private int waitingCount;     // 等待中
        private int delayedCount;     // 延迟
    }
    
    /**
     * 小时统计数据
     */
    @Data
    public static class HourlyStats {
        private String dt;            // 日期
        /**
         * Nothing here limits hourOfDay to a range such as 0–23.
         */
        private int hourOfDay;        // 小时
        private int completedCount;   // 已完成
        private int successCount;     // 成功
        private int failedCount;      // 失败
        private int runningCount;     // 运行中
        private int notRunCount;      // 未执行
        private int waitingCount;     // 等待中
        private int delayedCount;     // 延迟
    }
    
    /**
     * 延迟实例数据
     */
    @Data
    public static class DelayedInstance {
        /**
         * instanceId is a boxed Long and may be null, unlike the int counters and durations below,
         * which default to 0.
         */
        private Long instanceId;      // 实例ID
        private String taskId;        // 任务ID
        private String name;          // 任务名称
        private String createOperator; // 创建人
        /**
         * All durations are whole seconds held in int, so the maximum is 2147483647 seconds,
         * roughly 68 years.
         */
        private int waitDurationSec;  // 等待耗时 秒
        private int runDurationSec;   // 运行耗时 秒
        private int totalDurationSec; // 总耗时 秒
        /**
         * Delay values are kept apart from the durations above; this class does not derive or
         * check either one from the other.
         */
        private int waitDelaySec;     // 等待延迟 秒
        private int runDelaySec;      // 运行延迟 秒
        private int totalDelaySec;    // 总延迟 秒
        private String dt;            // 日期
    }
    
    /**
     * 异常任务统计数据
     */
    @Data
    public static class ErrorTaskStats {
        private String taskId;        // 任务ID
        private String name;          // 任务名称
        private String createOperator; // 创建人
        private int errorCount;       // 异常次数
    }
    
    /**
     * 延迟任务统计数据
     */
    @Data
    public static class DelayedTaskStats {
        private String taskId;        // 任务ID
        private String name;          // 任务名称
        private String createOperator; // 创建人
        private int delayedCount;     // 延迟次数
    }
    
    /**
     * 实例数量统计数据
     */
    @Data
    public static class InstanceCountStats {
        private String dt;            // 日期
        private int count;            // 实例数量
    }
}
