/*
 * Stores PromQL metric templates per middleware type through a mapper and fills them in with a
 * label selector. Writes pass through buildRow, which normalizes the type and trims the input into
 * a fresh DTO. validate then requires a key, a name and a template containing ${selector}. create
 * and update re-read the row after writing. The class-level @Transactional runs each public method
 * in a transaction.
 */
package com.rallavex.can.service;

import com.rallavex.can.dto.MiddlewareMetricTemplateDTO;
import com.rallavex.can.mapper.MiddlewareMetricTemplateMapper;

import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class MiddlewareMetricTemplateService {

    /**
     * Every saved template must contain this token, and renderPromql replaces it.
     */
    public static final String SELECTOR_PLACEHOLDER = "${selector}";

    private final MiddlewareMetricTemplateMapper mapper;

    public MiddlewareMetricTemplateService(MiddlewareMetricTemplateMapper mapper) {
        this.mapper = mapper;
    }

    /**
     * A null result from the mapper is turned into an empty list.
     */
    public List<MiddlewareMetricTemplateDTO> list() {
        List<MiddlewareMetricTemplateDTO> rows = mapper.selectAll();
        return rows == null ? Collections.emptyList() : rows;
    }

    /**
     * The type is normalized the same way as on write, so lookups match stored values.
     */
    public List<MiddlewareMetricTemplateDTO> listEnabledByType(String middlewareType) {
        String type = MiddlewareTypeSupport.normalize(middlewareType);
        List<MiddlewareMetricTemplateDTO> rows = mapper.selectEnabledByType(type);
        return rows == null ? Collections.emptyList() : rows;
    }

    /**
     * The row is re-read by row.getId(); buildRow leaves that null, so the mapper's insert must
     * populate it.
     */
    public MiddlewareMetricTemplateDTO create(MiddlewareMetricTemplateDTO input) {
        MiddlewareMetricTemplateDTO row = buildRow(input, null);
        validate(row);
        mapper.insert(row);
        return mapper.findById(row.getId());
    }

    /**
     * Existence is checked before the full overwrite. Fields missing from input become null,
     * except enabled, which defaults to true.
     */
    public MiddlewareMetricTemplateDTO update(Long id, MiddlewareMetricTemplateDTO input) {
        if (id == null) {
            throw new IllegalArgumentException("id不能为空");
        }
        if (mapper.findById(id) == null) {
            throw new IllegalArgumentException("中间件指标模板不存在");
        }
        MiddlewareMetricTemplateDTO row = buildRow(input, id);
        validate(row);
        mapper.update(row);
        return mapper.findById(id);
    }

    /**
     * There is no existence check here, unlike update.
     */
    public void delete(Long id) {
        mapper.delete(id);
    }

    /**
     * Every occurrence of the placeholder is replaced. Example: rate(x{${selector}}[5m]) with "
     * job=\"a\" " becomes rate(x{job="a"}[5m]).
     */
    public String renderPromql(MiddlewareMetricTemplateDTO template, String labelSelector) {
        if (template == null || isBlank(template.getPromqlTemplate())) {
            throw new IllegalArgumentException("promqlTemplate不能为空");
        }
        if (isBlank(labelSelector)) {
            throw new IllegalArgumentException("labelSelector不能为空");
        }
        return template.getPromqlTemplate().replace(SELECTOR_PLACEHOLDER, labelSelector.trim());
    }

    /**
     * The id comes only from the argument, never from input. Remark is copied untrimmed, while the
     * other text fields are trimmed.
     */
    private MiddlewareMetricTemplateDTO buildRow(MiddlewareMetricTemplateDTO input, Long id) {
        MiddlewareMetricTemplateDTO row = new MiddlewareMetricTemplateDTO();
        row.setId(id);
        row.setMiddlewareType(MiddlewareTypeSupport.normalize(input == null ? null : input.getMiddlewareType()));
        row.setMetricKey(trim(input == null ? null : input.getMetricKey()));
        row.setMetricName(trim(input == null ? null : input.getMetricName()));
        row.setPromqlTemplate(trim(input == null ? null : input.getPromqlTemplate()));
        row.setUnit(trim(input == null ? null : input.getUnit()));
        row.setEnabled(input == null || input.getEnabled() == null || input.getEnabled());
        row.setRemark(input == null ? null : input.getRemark());
        return row;
    }

    /**
     * Checks run on trimmed values, so whitespace-only fields are rejected. middlewareType and
     * unit are not checked here.
     */
    private void validate(MiddlewareMetricTemplateDTO row) {
        if (isBlank(row.getMetricKey())) {
            throw new IllegalArgumentException("metricKey不能为空");
        }
        if (isBlank(row.getMetricName())) {
            throw new IllegalArgumentException("metricName不能为空");
        }
        if (isBlank(row.getPromqlTemplate())) {
            throw new IllegalArgumentException("promqlTemplate不能为空");
        }
        if (!row.getPromqlTemplate().contains(SELECTOR_PLACEHOLDER)) {
            throw new IllegalArgumentException("promqlTemplate必须包含" + SELECTOR_PLACEHOLDER);
        }
    }

    private boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private String trim(String value) {
        return value == null ? null : value.trim();
    }
}
