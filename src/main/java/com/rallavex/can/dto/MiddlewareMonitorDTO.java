/*
 * Groups the nested beans of a middleware monitoring view; the private constructor keeps the
 * holder class itself from being instantiated. A Panel holds TargetPanels, and each TargetPanel
 * holds MetricValues. The Prometheus classes mirror a query result as series of samples, each with
 * a single value or a list of points.
 */
package com.rallavex.can.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Data;

public class MiddlewareMonitorDTO {
    private MiddlewareMonitorDTO() {
    }

    @Data
    public static class Panel {
        private String middlewareType;
        private String title;
        private List<TargetPanel> targets = new ArrayList<>();
    }

    @Data
    public static class TargetPanel {
        private Long targetId;
        private String targetName;
        private String middlewareType;
        private String datasourceName;
        private String environment;
        private String labelSelector;
        /**
         * Lists in these beans start empty, so callers can append without null checks.
         */
        private List<MetricValue> metrics = new ArrayList<>();
    }

    @Data
    public static class MetricValue {
        private String metricKey;
        private String metricName;
        private String unit;
        private String query;
        private String status;
        private String value;
        /**
         * Kept apart from the string value; nothing here derives one from the other, so either one
         * can be null on its own.
         */
        private Double numericValue;
        private Map<String, String> labels;
        private String error;
    }

    @Data
    public static class PrometheusResult {
        private String status;
        private String resultType;
        private List<PrometheusSample> series = new ArrayList<>();
    }

    @Data
    public static class PrometheusSample {
        private Map<String, String> metric;
        private Double timestamp;
        private String value;
        private List<PrometheusPoint> values = new ArrayList<>();
    }

    @Data
    public static class PrometheusPoint {
        private Double timestamp;
        private String value;
    }
}
