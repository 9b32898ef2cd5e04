package com.rallavex.can.dto;

import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

/**
 * The mapper fills configJson only; config is the parsed form that AlertDeliveryService reads.
 */
@Data
public class AlertChannelDTO {
    private Long id;
    private String name;
    private String channelType;
    private Boolean enabled;
    private String configJson;
    /**
     * Starts as an empty map, so readers can iterate without a null check. Entries keep their
     * insertion order.
     */
    private Map<String, Object> config = new LinkedHashMap<>();
    private String remark;
    private Timestamp gmtCreate;
    private Timestamp gmtUpdate;
}
