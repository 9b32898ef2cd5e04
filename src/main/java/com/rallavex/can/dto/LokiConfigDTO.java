package com.rallavex.can.dto;

import lombok.Data;

/**
 * Loki 配置 DTO（不包含密码字段）
 */
@Data
public class LokiConfigDTO {
    /**
     * Loki 基础地址
     */
    private String baseUrl;
    
    /**
     * 是否已配置
     */
    private Boolean configured;
}
