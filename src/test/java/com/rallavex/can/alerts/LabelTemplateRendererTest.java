package com.rallavex.can.alerts;

import static org.assertj.core.api.Assertions.assertThat;

import com.rallavex.can.util.LabelTemplateRenderer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LabelTemplateRendererTest {
    private final Map<String, Object> labels = new HashMap<>(Map.of("host", "web1", "tags", List.of("a", "b")));

    @Test
    void rendersKnownPlaceholdersAndLeavesOtherBraces() {
        labels.put("none", null);
        assertThat(LabelTemplateRenderer.render("{\"h\":\"{host}\",\"x\":{missing},\"n\":\"{none}\"} {tags}", labels))
                .isEqualTo("{\"h\":\"web1\",\"x\":{missing},\"n\":\"\"} [\"a\",\"b\"]");
        assertThat(LabelTemplateRenderer.render(null, labels)).isNull();
        assertThat(LabelTemplateRenderer.render("{host}", Map.of())).isEqualTo("{host}");
    }

    @Test
    void renderDeepWalksMapsAndListsAndKeepsOtherValues() {
        Object rendered = LabelTemplateRenderer.renderDeep(
                Map.of("url", "http://{host}/r", "args", List.of("{host}", 3), "port", 22), labels);
        assertThat(rendered).isEqualTo(Map.of("url", "http://web1/r", "args", List.of("web1", 3), "port", 22));
    }
}
