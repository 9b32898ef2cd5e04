/*
 * Describes one built-in metric by key, domain, name and description; the all-args constructor
 * takes them in that field order.
 */
package com.rallavex.can.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class BuiltinMetricDefinitionDTO {
    private String metricKey;
    private String domain;
    private String name;
    private String description;
}
