/*
 * One log line: two timestamp strings, level, message and the stream's label map.
 */
package com.rallavex.can.dto;

import java.util.Map;

import lombok.Data;

@Data
public class LokiLogLineDTO {
    private String timestampNanos;
    private String timestamp;
    private String level;
    private String message;
    private Map<String, String> stream;
}
