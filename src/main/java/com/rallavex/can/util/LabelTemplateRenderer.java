/*
 * Fills {key} placeholders from a label map, either in one string (render) or throughout nested
 * maps and lists (renderDeep), which hands each string leaf to render. Label values become text
 * through text(), which writes maps and lists as JSON with one shared ObjectMapper.
 */
package com.rallavex.can.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 用告警标签渲染 {label} 占位符。只替换标签中存在的键，其它花括号（如 JSON 报文）原样保留。
 */
public final class LabelTemplateRenderer {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private LabelTemplateRenderer() {
    }

    public static String render(String template, Map<String, Object> labels) {
        // Returns the same string, not a copy, when there is nothing to replace or no opening
        // brace at all.
        if (template == null || labels == null || labels.isEmpty() || template.indexOf('{') < 0) {
            return template;
        }
        String result = template;
        for (Map.Entry<String, Object> entry : labels.entrySet()) {
            // Only exact keys are replaced, each at every occurrence: with labels {host=db1}, disk
            // {host} {"a":1} becomes disk db1 {"a":1}.
            String placeholder = "{" + entry.getKey() + "}";
            if (result.contains(placeholder)) {
                result = result.replace(placeholder, text(entry.getValue()));
            }
        }
        return result;
    }

    public static Object renderDeep(Object value, Map<String, Object> labels) {
        if (value instanceof String text) {
            return render(text, labels);
        }
        if (value instanceof Map<?, ?> map) {
            // New containers are built and the input is left untouched; keys become strings via
            // String.valueOf, and LinkedHashMap keeps the source order.
            Map<String, Object> rendered = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                rendered.put(String.valueOf(entry.getKey()), renderDeep(entry.getValue(), labels));
            }
            return rendered;
        }
        if (value instanceof List<?> list) {
            List<Object> rendered = new ArrayList<>();
            for (Object item : list) {
                rendered.add(renderDeep(item, labels));
            }
            return rendered;
        }
        return value;
    }

    private static String text(Object value) {
        if (value == null) {
            return "";
        }
        // A map or list value is written as JSON, e.g. [1,2], falling back to toString() if
        // serialization fails.
        if (value instanceof Map<?, ?> || value instanceof List<?>) {
            try {
                return OBJECT_MAPPER.writeValueAsString(value);
            } catch (JsonProcessingException e) {
                return value.toString();
            }
        }
        return String.valueOf(value);
    }
}
