/*
 * Request to run one query string against the datasource with the given id.
 */
package com.rallavex.can.dto;

import lombok.Data;

@Data
public class PrometheusQueryDTO {
    private Long datasourceId;
    private String query;
}
