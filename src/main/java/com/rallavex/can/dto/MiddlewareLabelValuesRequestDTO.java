package com.rallavex.can.dto;

import lombok.Data;

/**
 * Asks for the values of one label; the datasource comes from datasourceId, or from the section of
 * middlewareType. query is an optional series selector.
 */
@Data
public class MiddlewareLabelValuesRequestDTO {
    /**
     * Boxed, so it can be null. In that case middlewareType chooses the datasource.
     */
    private Long datasourceId;
    private String middlewareType;
    private String label;
    private String query;
}
