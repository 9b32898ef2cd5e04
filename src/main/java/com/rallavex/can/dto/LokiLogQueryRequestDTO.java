/*
 * Log query input: start and end as strings, a label map, filter and level lists, and a nullable
 * limit and direction.
 */
package com.rallavex.can.dto;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class LokiLogQueryRequestDTO {
    private String start;
    private String end;
    private Map<String, String> labels;
    private List<String> filters;
    private List<String> levels;
    private Integer limit;
    private String direction;
}
