/*
 * Query result: the LogQL text that was run, its lines, their count and a limit flag.
 */
package com.rallavex.can.dto;

import java.util.List;

import lombok.Data;

@Data
public class LokiLogQueryResponseDTO {
    private String logql;
    private List<LokiLogLineDTO> items;
    private int count;
    private boolean limitReached;
}
