/*
 * Reads and writes middleware section configuration rows and merges them with defaults for the
 * built-in types. Writes go through buildRow and reads through normalizeOutput, and both run the
 * same label pipeline. That pipeline cleans the label config (list or JSON), writes it back as
 * JSON, derives labels from config items that have values, cleans explicit labels falling back to
 * the derived ones, and renders a label selector from the result. The class is @Transactional, so
 * each public method runs in a Spring transaction, and a thrown IllegalArgumentException rolls it
 * back.
 */
package com.rallavex.can.service;

import com.rallavex.can.dto.MiddlewareSectionDTO;
import com.rallavex.can.mapper.MiddlewareSectionMapper;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class MiddlewareSectionService {

    /**
     * Label names must start with a letter or underscore, followed by letters, digits or
     * underscores. "job_name" passes, while "2xx" or "app-name" makes cleaning throw.
     */
    private static final Pattern LABEL_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
    /**
     * A LinkedHashMap keeps the JSON key order, so the generated selector lists labels in stored
     * order.
     */
    private static final TypeReference<LinkedHashMap<String, String>> LABELS_TYPE =
            new TypeReference<>() {};
    private static final TypeReference<List<MiddlewareSectionDTO.LabelConfigItem>> LABEL_CONFIG_TYPE =
            new TypeReference<>() {};

    private final MiddlewareSectionMapper mapper;
    private final ObjectMapper objectMapper;

    public MiddlewareSectionService(MiddlewareSectionMapper mapper, ObjectMapper objectMapper) {
        this.mapper = mapper;
        this.objectMapper = objectMapper;
    }

    /**
     * Rows are keyed by normalized type. When two rows share a type, the first one is kept.
     */
    public List<MiddlewareSectionDTO> list() {
        Map<String, MiddlewareSectionDTO> stored = safeRows().stream()
                .map(this::normalizeOutput)
                .collect(Collectors.toMap(MiddlewareSectionDTO::getMiddlewareType, row -> row,
                        (a, b) -> a, LinkedHashMap::new));
        List<MiddlewareSectionDTO> result = new ArrayList<>();
        // Built-in types come first in their built-in order. A type with no stored row gets a
        // default section whose order number is its index plus one.
        for (int i = 0; i < MiddlewareTypeSupport.builtInTypes().size(); i++) {
            String type = MiddlewareTypeSupport.builtInTypes().get(i);
            result.add(stored.getOrDefault(type, defaultSection(type, i + 1)));
        }
        // Built-in rows were already placed by the loop. The builtIn flag, recomputed by
        // normalizeOutput, filters them out here, so each built-in appears exactly once and custom
        // types follow.
        stored.values().stream()
                .filter(row -> !Boolean.TRUE.equals(row.getBuiltIn()))
                .forEach(result::add);
        return result;
    }

    /**
     * An unstored type yields a default section, not null. For a type that is not built in, its
     * order number is 1000.
     */
    public MiddlewareSectionDTO findByType(String middlewareType) {
        String type = MiddlewareTypeSupport.normalize(middlewareType);
        MiddlewareSectionDTO stored = mapper.findByType(type);
        if (stored == null) {
            return defaultSection(type, defaultOrder(type));
        }
        return normalizeOutput(stored);
    }

    public MiddlewareSectionDTO create(MiddlewareSectionDTO input) {
        String type = MiddlewareTypeSupport.normalize(input == null ? null : input.getMiddlewareType());
        // The duplicate check uses the normalized type, so inputs that normalize to the same type
        // conflict.
        if (mapper.findByType(type) != null) {
            throw new IllegalArgumentException("中间件区块已存在: " + type);
        }
        MiddlewareSectionDTO row = buildRow(type, input);
        mapper.insert(row);
        return normalizeOutput(row);
    }

    /**
     * Acts as an upsert. The row is built, and so validated, before any lookup or write, so
     * invalid labels throw without touching storage. An existing row keeps its id.
     */
    public MiddlewareSectionDTO update(String middlewareType, MiddlewareSectionDTO input) {
        String type = MiddlewareTypeSupport.normalize(middlewareType);
        MiddlewareSectionDTO row = buildRow(type, input);
        MiddlewareSectionDTO existing = mapper.findByType(type);
        if (existing == null) {
            mapper.insert(row);
        } else {
            row.setId(existing.getId());
            mapper.update(row);
        }
        return normalizeOutput(row);
    }

    public void delete(String middlewareType) {
        String type = MiddlewareTypeSupport.normalize(middlewareType);
        // Built-in sections can never be deleted, only disabled. The checks run before the
        // dependency counts are read.
        if (MiddlewareTypeSupport.isBuiltIn(type)) {
            throw new IllegalArgumentException("内置区块不能删除，可以在区块配置中停用隐藏");
        }
        if (mapper.findByType(type) == null) {
            throw new IllegalArgumentException("中间件区块不存在: " + type);
        }
        // Charts, targets and templates of the type are summed. Any non-zero total blocks
        // deletion.
        int dependencies = mapper.countChartsByType(type)
                + mapper.countTargetsByType(type)
                + mapper.countTemplatesByType(type);
        if (dependencies > 0) {
            throw new IllegalArgumentException("区块存在图表/目标/模板关联配置，请先删除关联配置或停用区块");
        }
        mapper.deleteByType(type);
    }

    private List<MiddlewareSectionDTO> safeRows() {
        List<MiddlewareSectionDTO> rows = mapper.selectAll();
        return rows == null ? Collections.emptyList() : rows;
    }

    /**
     * Label config is cleaned before labels because labels derived from config values become the
     * fallback. For example, a config item with key "instance" and value "db1", plus no labels,
     * gives labels {instance=db1} and the selector instance="db1".
     */
    private MiddlewareSectionDTO buildRow(String type, MiddlewareSectionDTO input) {
        MiddlewareSectionDTO row = new MiddlewareSectionDTO();
        row.setMiddlewareType(type);
        row.setTitle(defaultIfBlank(trim(input == null ? null : input.getTitle()),
                MiddlewareTypeSupport.title(type)));
        row.setDatasourceId(input == null ? null : input.getDatasourceId());
        row.setLabelConfig(cleanLabelConfig(input == null ? null : input.getLabelConfig(),
                input == null ? null : input.getLabelConfigJson()));
        row.setLabelConfigJson(writeLabelConfig(row.getLabelConfig()));
        Map<String, String> derivedLabels = deriveLabels(row.getLabelConfig());
        row.setLabels(cleanLabels(input == null ? null : input.getLabels(),
                input == null ? null : input.getLabelsJson(),
                derivedLabels));
        row.setLabelsJson(writeLabels(row.getLabels()));
        row.setLabelSelector(buildLabelSelector(row.getLabels()));
        // A missing order number falls back to defaultOrder and a missing enabled flag to true.
        // builtIn is always recomputed from the type and ignores the input.
        row.setOrderNo(input == null || input.getOrderNo() == null ? defaultOrder(type) : input.getOrderNo());
        row.setEnabled(input == null || input.getEnabled() == null ? Boolean.TRUE : input.getEnabled());
        row.setBuiltIn(MiddlewareTypeSupport.isBuiltIn(type));
        row.setRemark(input == null ? null : trim(input.getRemark()));
        return row;
    }

    /**
     * The given row is changed in place and returned. Rows stored with only JSON columns, or with
     * missing order or enabled values, come out fully populated.
     */
    private MiddlewareSectionDTO normalizeOutput(MiddlewareSectionDTO row) {
        if (row == null) {
            return null;
        }
        String type = MiddlewareTypeSupport.normalize(row.getMiddlewareType());
        row.setMiddlewareType(type);
        row.setTitle(defaultIfBlank(row.getTitle(), MiddlewareTypeSupport.title(type)));
        row.setLabelConfig(cleanLabelConfig(row.getLabelConfig(), row.getLabelConfigJson()));
        row.setLabelConfigJson(writeLabelConfig(row.getLabelConfig()));
        row.setLabels(cleanLabels(row.getLabels(), row.getLabelsJson(), deriveLabels(row.getLabelConfig())));
        row.setLabelsJson(writeLabels(row.getLabels()));
        row.setLabelSelector(buildLabelSelector(row.getLabels()));
        if (row.getOrderNo() == null) {
            row.setOrderNo(defaultOrder(type));
        }
        if (row.getEnabled() == null) {
            row.setEnabled(true);
        }
        row.setBuiltIn(MiddlewareTypeSupport.isBuiltIn(type));
        return row;
    }

    private MiddlewareSectionDTO defaultSection(String type, int orderNo) {
        MiddlewareSectionDTO section = new MiddlewareSectionDTO();
        section.setMiddlewareType(type);
        section.setTitle(MiddlewareTypeSupport.title(type));
        section.setLabels(new LinkedHashMap<>());
        section.setLabelsJson("{}");
        section.setLabelConfig(new ArrayList<>());
        section.setLabelConfigJson("[]");
        section.setLabelSelector("");
        section.setOrderNo(orderNo);
        section.setEnabled(true);
        section.setBuiltIn(MiddlewareTypeSupport.isBuiltIn(type));
        return section;
    }

    private int defaultOrder(String type) {
        int index = MiddlewareTypeSupport.builtInTypes().indexOf(type);
        return index >= 0 ? index + 1 : 1000;
    }

    /**
     * Precedence is a non-empty map, then the parsed JSON, then the fallback. JSON that parses to
     * an empty object also falls through to the fallback.
     */
    private LinkedHashMap<String, String> cleanLabels(Map<String, String> labels,
                                                      String labelsJson,
                                                      Map<String, String> fallbackLabels) {
        Map<String, String> source = labels != null && !labels.isEmpty()
                ? labels
                : readLabels(labelsJson);
        if (source == null || source.isEmpty()) {
            source = fallbackLabels;
        }
        LinkedHashMap<String, String> cleaned = new LinkedHashMap<>();
        if (source == null) {
            return cleaned;
        }
        // Blank keys are dropped and null values become "". Keys that collide after trimming, such
        // as " a" and "a", keep the value seen last.
        source.forEach((key, value) -> {
            String label = trim(key);
            if (label == null || label.isEmpty()) {
                return;
            }
            if (!LABEL_NAME.matcher(label).matches()) {
                throw new IllegalArgumentException("label名称不合法: " + label);
            }
            cleaned.put(label, value == null ? "" : value.trim());
        });
        return cleaned;
    }

    /**
     * A non-empty list wins over the JSON. Null items and blank keys are skipped, invalid keys
     * throw, the name defaults to the key, and null options become an empty immutable list.
     */
    private List<MiddlewareSectionDTO.LabelConfigItem> cleanLabelConfig(List<MiddlewareSectionDTO.LabelConfigItem> labelConfig,
                                                                        String labelConfigJson) {
        List<MiddlewareSectionDTO.LabelConfigItem> source = labelConfig != null && !labelConfig.isEmpty()
                ? labelConfig
                : readLabelConfig(labelConfigJson);
        List<MiddlewareSectionDTO.LabelConfigItem> cleaned = new ArrayList<>();
        if (source == null) {
            return cleaned;
        }
        for (MiddlewareSectionDTO.LabelConfigItem item : source) {
            if (item == null) {
                continue;
            }
            String key = trim(item.getKey());
            if (key == null || key.isEmpty()) {
                continue;
            }
            if (!LABEL_NAME.matcher(key).matches()) {
                throw new IllegalArgumentException("label名称不合法: " + key);
            }
            MiddlewareSectionDTO.LabelConfigItem cleanedItem = new MiddlewareSectionDTO.LabelConfigItem();
            cleanedItem.setKey(key);
            cleanedItem.setName(defaultIfBlank(item.getName(), key));
            cleanedItem.setQuery(trim(item.getQuery()));
            cleanedItem.setValue(trim(item.getValue()));
            cleanedItem.setOptions(item.getOptions() == null ? List.of() : item.getOptions());
            cleaned.add(cleanedItem);
        }
        return cleaned;
    }

    /**
     * Blank text yields an empty map. Malformed JSON becomes IllegalArgumentException with the
     * parse error as its cause.
     */
    private LinkedHashMap<String, String> readLabels(String labelsJson) {
        if (labelsJson == null || labelsJson.trim().isEmpty()) {
            return new LinkedHashMap<>();
        }
        try {
            return objectMapper.readValue(labelsJson, LABELS_TYPE);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("labelsJson不是合法JSON对象", e);
        }
    }

    private List<MiddlewareSectionDTO.LabelConfigItem> readLabelConfig(String labelConfigJson) {
        if (labelConfigJson == null || labelConfigJson.trim().isEmpty()) {
            return new ArrayList<>();
        }
        try {
            JsonNode root = objectMapper.readTree(labelConfigJson);
            // Either a bare array or an object with an "items" array is accepted. For example,
            // {"items":[{"key":"job"}]} reads the inner array. Anything else throws.
            JsonNode items = root.isObject() && root.has("items") ? root.path("items") : root;
            if (!items.isArray()) {
                throw new IllegalArgumentException("labelConfigJson不是合法JSON数组");
            }
            // Jackson's convertValue signals elements that do not fit LabelConfigItem with
            // IllegalArgumentException, which passes through this catch unchanged.
            return objectMapper.convertValue(items, LABEL_CONFIG_TYPE);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("labelConfigJson不是合法JSON", e);
        }
    }

    private String writeLabels(Map<String, String> labels) {
        try {
            return objectMapper.writeValueAsString(labels == null ? Map.of() : labels);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("labels序列化失败", e);
        }
    }

    private String writeLabelConfig(List<MiddlewareSectionDTO.LabelConfigItem> labelConfig) {
        try {
            return objectMapper.writeValueAsString(labelConfig == null ? List.of() : labelConfig);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("labelConfig序列化失败", e);
        }
    }

    /**
     * Only items with both a non-blank key and a non-blank value contribute, each trimmed. Items
     * with only query or options add nothing.
     */
    private LinkedHashMap<String, String> deriveLabels(List<MiddlewareSectionDTO.LabelConfigItem> labelConfig) {
        LinkedHashMap<String, String> labels = new LinkedHashMap<>();
        if (labelConfig == null) {
            return labels;
        }
        for (MiddlewareSectionDTO.LabelConfigItem item : labelConfig) {
            if (item != null && item.getKey() != null && !item.getKey().trim().isEmpty()
                    && item.getValue() != null && !item.getValue().trim().isEmpty()) {
                labels.put(item.getKey().trim(), item.getValue().trim());
            }
        }
        return labels;
    }

    /**
     * Braces are not added. For example, {job=mysql, env=a"b} gives job="mysql",env="a\"b", and no
     * labels give "".
     */
    public String buildLabelSelector(Map<String, String> labels) {
        if (labels == null || labels.isEmpty()) {
            return "";
        }
        return labels.entrySet().stream()
                .map(entry -> entry.getKey() + "=\"" + escapeLabelValue(entry.getValue()) + "\"")
                .collect(Collectors.joining(","));
    }

    /**
     * Backslashes are escaped before quotes, so the backslash added for a quote is not doubled
     * again. For example, a\b becomes a\\b.
     */
    private String escapeLabelValue(String value) {
        return (value == null ? "" : value)
                .replace("\\", "\\\\")
                .replace("\"", "\\\"");
    }

    /**
     * A non-blank value is returned trimmed, not as given.
     */
    private String defaultIfBlank(String value, String defaultValue) {
        return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
    }

    private String trim(String value) {
        return value == null ? null : value.trim();
    }
}
