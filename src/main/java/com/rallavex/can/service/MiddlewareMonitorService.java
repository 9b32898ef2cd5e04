/*
 * Builds middleware monitoring dashboard data by pairing each enabled target of a type with every
 * enabled metric template of that type, rendering the template's PromQL against the target's label
 * selector and running it as an instant query through PrometheusClient. The panel path records
 * failures per metric as ERROR entries, so one broken datasource or query never aborts the whole
 * panel. preview runs a caller-supplied query as given. trend checks a target and metric key, then
 * runs a range query over a clamped time window.
 */
package com.rallavex.can.service;

import com.rallavex.can.dto.MiddlewareMetricTemplateDTO;
import com.rallavex.can.dto.MiddlewareMonitorDTO;
import com.rallavex.can.dto.MiddlewareTargetDTO;
import com.rallavex.can.dto.PrometheusDatasourceDTO;
import com.rallavex.can.mapper.MiddlewareMetricTemplateMapper;
import com.rallavex.can.mapper.MiddlewareTargetMapper;

import java.time.Instant;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class MiddlewareMonitorService {

    /**
     * Constructor-injected collaborators: the mappers supply targets and templates,
     * datasourceService resolves a datasource id for querying, and templateService turns a
     * template plus a label selector into PromQL.
     */
    private final PrometheusDatasourceService datasourceService;
    private final MiddlewareTargetMapper targetMapper;
    private final MiddlewareMetricTemplateMapper templateMapper;
    private final PrometheusClient prometheusClient;
    private final MiddlewareMetricTemplateService templateService;

    public MiddlewareMonitorService(PrometheusDatasourceService datasourceService,
                                    MiddlewareTargetMapper targetMapper,
                                    MiddlewareMetricTemplateMapper templateMapper,
                                    PrometheusClient prometheusClient,
                                    MiddlewareMetricTemplateService templateService) {
        this.datasourceService = datasourceService;
        this.targetMapper = targetMapper;
        this.templateMapper = templateMapper;
        this.prometheusClient = prometheusClient;
        this.templateService = templateService;
    }

    /**
     * The type is normalized once so that the title and both mapper lookups use the same key.
     */
    public MiddlewareMonitorDTO.Panel panel(String middlewareType) {
        String type = MiddlewareTypeSupport.normalize(middlewareType);
        MiddlewareMonitorDTO.Panel panel = new MiddlewareMonitorDTO.Panel();
        panel.setMiddlewareType(type);
        panel.setTitle(MiddlewareTypeSupport.title(type));
        List<MiddlewareTargetDTO> targets = targetMapper.selectEnabledByType(type);
        List<MiddlewareMetricTemplateDTO> templates = templateMapper.selectEnabledByType(type);
        // With no targets or no templates, the panel carries only type and title and an empty
        // target list. For example, two targets and zero templates give zero target panels.
        if (targets == null || targets.isEmpty() || templates == null || templates.isEmpty()) {
            return panel;
        }
        for (MiddlewareTargetDTO target : targets) {
            panel.getTargets().add(buildTargetPanel(target, templates));
        }
        return panel;
    }

    /**
     * Unlike panel, errors from datasource lookup or the query reach the caller unchanged.
     */
    public MiddlewareMonitorDTO.PrometheusResult preview(Long datasourceId, String query) {
        PrometheusDatasourceDTO datasource = datasourceService.findForQuery(datasourceId);
        return prometheusClient.query(datasource, query);
    }

    /**
     * Checks run in order: arguments, then target, then template. Each failed check throws
     * IllegalArgumentException before any Prometheus call.
     */
    public MiddlewareMonitorDTO.PrometheusResult trend(Long targetId, String metricKey, Integer rangeMinutes) {
        if (targetId == null) {
            throw new IllegalArgumentException("targetId不能为空");
        }
        if (metricKey == null || metricKey.trim().isEmpty()) {
            throw new IllegalArgumentException("metricKey不能为空");
        }
        MiddlewareTargetDTO target = targetMapper.findById(targetId);
        if (target == null) {
            throw new IllegalArgumentException("中间件监控目标不存在");
        }
        // The template is looked up by the target's own normalized type, not one from the caller.
        // Trimming lets " cpu " match the key "cpu".
        String type = MiddlewareTypeSupport.normalize(target.getMiddlewareType());
        MiddlewareMetricTemplateDTO template = templateMapper.findByTypeAndKey(type, metricKey.trim());
        if (template == null) {
            throw new IllegalArgumentException("中间件指标模板不存在");
        }
        PrometheusDatasourceDTO datasource = datasourceService.findForQuery(target.getDatasourceId());
        // Null or values below 1 give 60, and values above 1440 give 1440. For example, 30 stays
        // 30 and 5000 becomes 1440.
        int minutes = rangeMinutes == null || rangeMinutes < 1 ? 60 : Math.min(rangeMinutes, 1440);
        long end = Instant.now().getEpochSecond();
        // The 60L keeps the product in long arithmetic. For example, 90 minutes with end 1,000,000
        // gives start 994,600.
        long start = end - minutes * 60L;
        String query = templateService.renderPromql(template, target.getLabelSelector());
        // Bounds are epoch seconds, and the step is passed as the string "60".
        return prometheusClient.queryRange(datasource, query, start, end, "60");
    }

    /**
     * The target's fields are copied first, so even a failed panel still identifies its target.
     */
    private MiddlewareMonitorDTO.TargetPanel buildTargetPanel(MiddlewareTargetDTO target,
                                                              List<MiddlewareMetricTemplateDTO> templates) {
        MiddlewareMonitorDTO.TargetPanel targetPanel = new MiddlewareMonitorDTO.TargetPanel();
        targetPanel.setTargetId(target.getId());
        targetPanel.setTargetName(target.getName());
        targetPanel.setMiddlewareType(target.getMiddlewareType());
        targetPanel.setDatasourceName(target.getDatasourceName());
        targetPanel.setEnvironment(target.getEnvironment());
        targetPanel.setLabelSelector(target.getLabelSelector());

        PrometheusDatasourceDTO datasource;
        try {
            datasource = datasourceService.findForQuery(target.getDatasourceId());
        } catch (Exception e) {
            for (MiddlewareMetricTemplateDTO template : templates) {
                targetPanel.getMetrics().add(errorMetric(template, null, e));
            }
            return targetPanel;
        }

        for (MiddlewareMetricTemplateDTO template : templates) {
            // The query is declared outside the try so that a failure in the Prometheus call can
            // still report the rendered query, while a rendering failure reports null.
            String query = null;
            try {
                query = templateService.renderPromql(template, target.getLabelSelector());
                MiddlewareMonitorDTO.PrometheusResult result = prometheusClient.query(datasource, query);
                targetPanel.getMetrics().add(successMetric(template, query, result));
            } catch (Exception e) {
                targetPanel.getMetrics().add(errorMetric(template, query, e));
            }
        }
        return targetPanel;
    }

    /**
     * The status is OK even when the result has no series. In that case the value is "-", and
     * numericValue and labels stay unset. Only the first series is read.
     */
    private MiddlewareMonitorDTO.MetricValue successMetric(MiddlewareMetricTemplateDTO template,
                                                           String query,
                                                           MiddlewareMonitorDTO.PrometheusResult result) {
        MiddlewareMonitorDTO.MetricValue metric = baseMetric(template, query);
        metric.setStatus("OK");
        MiddlewareMonitorDTO.PrometheusSample first = firstSample(result);
        if (first != null) {
            metric.setValue(first.getValue());
            // For a sample value of "1.5", numericValue becomes 1.5. Unparsable text leaves it
            // null while the raw string is kept.
            metric.setNumericValue(parseDouble(first.getValue()));
            // An empty map replaces a missing label map, so consumers of an OK metric with a
            // sample do not see null labels.
            metric.setLabels(first.getMetric() == null ? Collections.emptyMap() : first.getMetric());
        } else {
            metric.setValue("-");
        }
        return metric;
    }

    private MiddlewareMonitorDTO.MetricValue errorMetric(MiddlewareMetricTemplateDTO template,
                                                         String query,
                                                         Exception e) {
        MiddlewareMonitorDTO.MetricValue metric = baseMetric(template, query);
        metric.setStatus("ERROR");
        metric.setValue("-");
        // The exception message may itself be null, in which case error is null.
        metric.setError(e.getMessage());
        return metric;
    }

    /**
     * Holds the fields shared by OK and ERROR metrics. The query may be null.
     */
    private MiddlewareMonitorDTO.MetricValue baseMetric(MiddlewareMetricTemplateDTO template, String query) {
        MiddlewareMonitorDTO.MetricValue metric = new MiddlewareMonitorDTO.MetricValue();
        metric.setMetricKey(template.getMetricKey());
        metric.setMetricName(template.getMetricName());
        metric.setUnit(template.getUnit());
        metric.setQuery(query);
        return metric;
    }

    private MiddlewareMonitorDTO.PrometheusSample firstSample(MiddlewareMonitorDTO.PrometheusResult result) {
        // Null results, null series lists and empty series lists all map to no sample.
        if (result == null || result.getSeries() == null || result.getSeries().isEmpty()) {
            return null;
        }
        return result.getSeries().get(0);
    }

    /**
     * Returns null for blank or non-numeric text, such as ordinary words, instead of throwing.
     * The raw string is still kept in the value.
     */
    private Double parseDouble(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
