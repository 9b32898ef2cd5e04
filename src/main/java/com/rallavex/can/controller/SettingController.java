/*
 * Handles the REST endpoints under /api/settings: read and save the global, main database,
 * query-log database and Loki settings, download a YAML export, and read or regenerate the API
 * key. Reads go through ConfigService, and both database configs have their password blanked
 * before they are returned. Saves take either a typed body for one section or, through the
 * combined PUT, a raw map whose present sections are rebuilt field by field. Each time the
 * query-log database config is saved, the optional QueryLogService is refreshed afterwards if that
 * bean exists. The JSON save routes report failures as success false with the exception message.
 */
package com.rallavex.can.controller;

import com.rallavex.can.dto.DatabaseConfig;
import com.rallavex.can.dto.GlobalConfig;
import com.rallavex.can.dto.LokiConfigDTO;
import com.rallavex.can.service.ConfigFileService;
import com.rallavex.can.service.ConfigService;
import com.rallavex.can.service.QueryLogService;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/api/settings")
public class SettingController {
    
    @Autowired
    private ConfigService configService;

    /**
     * required = false lets the controller start without a QueryLogService bean, which is why
     * every use is null-checked.
     */
    @Autowired(required = false)
    private QueryLogService queryLogService;

    @Autowired
    private ConfigFileService configFileService;

    @GetMapping("/export-yaml")
    @ResponseBody
    public ResponseEntity<byte[]> exportYaml(@RequestParam(name = "maskSecrets", defaultValue = "false") boolean maskSecrets) {
        String yaml = configFileService.exportYaml(maskSecrets);
        // The body is sent as UTF-8 bytes with an attachment disposition and the
        // application/x-yaml type, so a browser saves can-config.yaml instead of showing it.
        byte[] body = yaml.getBytes(StandardCharsets.UTF_8);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.parseMediaType("application/x-yaml"));
        headers.setContentDisposition(ContentDisposition.attachment().filename("can-config.yaml").build());

        return ResponseEntity.ok()
            .headers(headers)
            .body(body);
    }
    
    /**
     * 获取所有配置
     */
    @GetMapping
    @ResponseBody
    public Map<String, Object> getSettings() {
        Map<String, Object> response = new HashMap<>();
        
        GlobalConfig globalConfig = configService.getGlobalConfig();
        DatabaseConfig databaseConfig = configService.getDatabaseConfig();
        DatabaseConfig queryLogDatabaseConfig = configService.getQueryLogDatabaseConfig();
        
        response.put("globalConfig", globalConfig);
        // The global config is returned as loaded, while both database configs go through
        // maskPassword.
        response.put("databaseConfig", maskPassword(databaseConfig));
        response.put("queryLogDatabaseConfig", maskPassword(queryLogDatabaseConfig));
        
        return response;
    }

    /**
     * Blanks the password on the object passed in, not on a copy, and returns that same object. A
     * null config passes through as null.
     */
    private DatabaseConfig maskPassword(DatabaseConfig config) {
        if (config != null) {
            config.setPassword("");
        }
        return config;
    }
    
    /**
     * 获取全局配置
     */
    @GetMapping("/global")
    @ResponseBody
    public GlobalConfig getGlobalConfig() {
        return configService.getGlobalConfig();
    }
    
    /**
     * 保存全局配置
     */
    @PutMapping("/global")
    @ResponseBody
    public Map<String, Object> saveGlobalConfig(@RequestBody GlobalConfig globalConfig) {
        Map<String, Object> response = new HashMap<>();
        try {
            configService.saveGlobalConfig(globalConfig);
            response.put("success", true);
            response.put("message", "全局配置保存成功");
        } catch (Exception e) {
            response.put("success", false);
            response.put("message", "保存失败: " + e.getMessage());
        }
        return response;
    }
    
    /**
     * 获取数据库配置
     */
    @GetMapping("/database")
    @ResponseBody
    public DatabaseConfig getDatabaseConfig() {
        // A client that PUTs back what this GET returned sends an empty password string.
        return maskPassword(configService.getDatabaseConfig());
    }
    
    /**
     * 保存数据库配置
     */
    @PutMapping("/database")
    @ResponseBody
    public Map<String, Object> saveDatabaseConfig(@RequestBody DatabaseConfig databaseConfig) {
        Map<String, Object> response = new HashMap<>();
        try {
            configService.saveDatabaseConfig(databaseConfig);
            response.put("success", true);
            response.put("message", "数据库配置保存成功");
        } catch (Exception e) {
            response.put("success", false);
            response.put("message", "保存失败: " + e.getMessage());
        }
        return response;
    }

    @GetMapping("/query-log-database")
    @ResponseBody
    public DatabaseConfig getQueryLogDatabaseConfig() {
        return maskPassword(configService.getQueryLogDatabaseConfig());
    }

    @PutMapping("/query-log-database")
    @ResponseBody
    public Map<String, Object> saveQueryLogDatabaseConfig(@RequestBody DatabaseConfig config) {
        Map<String, Object> response = new HashMap<>();
        try {
            configService.saveQueryLogDatabaseConfig(config);
            // The refresh runs only after the save returns. If the save throws, the refresh is
            // skipped and the catch reports the error.
            if (queryLogService != null) {
                queryLogService.refresh();
            }
            response.put("success", true);
            response.put("message", "查询日志数据库配置保存成功");
        } catch (Exception e) {
            response.put("success", false);
            response.put("message", "保存失败: " + e.getMessage());
        }
        return response;
    }

    @GetMapping("/loki")
    @ResponseBody
    public Map<String, Object> getLokiConfig() {
        Map<String, Object> response = new HashMap<>();
        try {
            LokiConfigDTO dto = new LokiConfigDTO();
            dto.setBaseUrl(configService.getLokiBaseUrl());
            dto.setConfigured(configService.isLokiConfigured());
            response.put("success", true);
            response.put("data", dto);
        } catch (Exception e) {
            response.put("success", false);
            response.put("message", e.getMessage());
        }
        return response;
    }

    @PutMapping("/loki")
    @ResponseBody
    public Map<String, Object> saveLokiConfig(@RequestBody LokiConfigDTO input) {
        Map<String, Object> response = new HashMap<>();
        try {
            // A missing body becomes a null base URL rather than a failure, and ConfigService
            // decides how to treat it.
            configService.saveLokiBaseUrl(input == null ? null : input.getBaseUrl());
            response.put("success", true);
            response.put("message", "Loki配置保存成功");
        } catch (Exception e) {
            response.put("success", false);
            response.put("message", e.getMessage());
        }
        return response;
    }

    @GetMapping("/api-key")
    @ResponseBody
    public Map<String, Object> getApiKey() {
        Map<String, Object> response = new HashMap<>();
        try {
            response.put("success", true);
            response.put("apiKey", configService.getOrCreateApiKey());
        } catch (Exception e) {
            response.put("success", false);
            response.put("message", e.getMessage());
        }
        return response;
    }

    @PostMapping("/api-key/regenerate")
    @ResponseBody
    public Map<String, Object> regenerateApiKey() {
        Map<String, Object> response = new HashMap<>();
        try {
            // As in the other handlers, success is set first and overwritten with false in the
            // catch if regeneration throws.
            response.put("success", true);
            response.put("apiKey", configService.regenerateApiKey());
            response.put("message", "API Key 已重新生成");
        } catch (Exception e) {
            response.put("success", false);
            response.put("message", e.getMessage());
        }
        return response;
    }
    
    /**
     * 保存配置（统一入口）
     */
    @PutMapping
    @ResponseBody
    public Map<String, Object> updateSettings(@RequestBody Map<String, Object> request) {
        Map<String, Object> response = new HashMap<>();
        try {
            updateGlobalSettings(request);
            updateDatabaseSettings(request);
            updateQueryLogDatabaseSettings(request);

            response.put("success", true);
            response.put("message", "配置保存成功");
        } catch (Exception e) {
            response.put("success", false);
            response.put("message", "保存失败: " + e.getMessage());
        }
        return response;
    }
    
    @SuppressWarnings("unchecked")
    private void updateDatabaseSettings(Map<String, Object> request) {
        if (request.containsKey("databaseConfig")) {
            Map<String, Object> dbConfigMap = (Map<String, Object>) request.get("databaseConfig");
            DatabaseConfig databaseConfig = new DatabaseConfig();
            if (dbConfigMap.containsKey("dbType")) {
                databaseConfig.setDbType((String) dbConfigMap.get("dbType"));
            }
            if (dbConfigMap.containsKey("host")) {
                databaseConfig.setHost((String) dbConfigMap.get("host"));
            }
            if (dbConfigMap.containsKey("port")) {
                // port must be a JSON number; intValue truncates it, so 5432.9 becomes 5432.
                databaseConfig.setPort(((Number) dbConfigMap.get("port")).intValue());
            }
            if (dbConfigMap.containsKey("database")) {
                databaseConfig.setDatabase((String) dbConfigMap.get("database"));
            }
            if (dbConfigMap.containsKey("schema")) {
                databaseConfig.setSchema((String) dbConfigMap.get("schema"));
            }
            if (dbConfigMap.containsKey("cipDatabase")) {
                databaseConfig.setCipDatabase((String) dbConfigMap.get("cipDatabase"));
            }
            if (dbConfigMap.containsKey("cipSchema")) {
                databaseConfig.setCipSchema((String) dbConfigMap.get("cipSchema"));
            }
            if (dbConfigMap.containsKey("username")) {
                databaseConfig.setUsername((String) dbConfigMap.get("username"));
            }
            if (dbConfigMap.containsKey("password")) {
                databaseConfig.setPassword((String) dbConfigMap.get("password"));
            }
            configService.saveDatabaseConfig(databaseConfig);
        }
    }

    @SuppressWarnings("unchecked")
    private void updateQueryLogDatabaseSettings(Map<String, Object> request) {
        if (request.containsKey("queryLogDatabaseConfig")) {
            Map<String, Object> dbConfigMap = (Map<String, Object>) request.get("queryLogDatabaseConfig");
            DatabaseConfig config = new DatabaseConfig();
            if (dbConfigMap.containsKey("dbType")) {
                config.setDbType((String) dbConfigMap.get("dbType"));
            }
            if (dbConfigMap.containsKey("host")) {
                config.setHost((String) dbConfigMap.get("host"));
            }
            if (dbConfigMap.containsKey("port")) {
                config.setPort(((Number) dbConfigMap.get("port")).intValue());
            }
            if (dbConfigMap.containsKey("database")) {
                config.setDatabase((String) dbConfigMap.get("database"));
            }
            if (dbConfigMap.containsKey("schema")) {
                config.setSchema((String) dbConfigMap.get("schema"));
            }
            if (dbConfigMap.containsKey("username")) {
                config.setUsername((String) dbConfigMap.get("username"));
            }
            if (dbConfigMap.containsKey("password")) {
                config.setPassword((String) dbConfigMap.get("password"));
            }
            configService.saveQueryLogDatabaseConfig(config);
            if (queryLogService != null) {
                queryLogService.refresh();
            }
        }
    }
    
    @SuppressWarnings("unchecked")
    private void updateGlobalSettings(Map<String, Object> request) {
        if (request.containsKey("globalConfig")) {
            Map<String, Object> globalConfigMap = (Map<String, Object>) request.get("globalConfig");
            GlobalConfig globalConfig = new GlobalConfig();
            
            if (globalConfigMap.containsKey("maxDelayDeviation")) {
                globalConfig.setMaxDelayDeviation(((Number) globalConfigMap.get("maxDelayDeviation")).intValue());
            }
            if (globalConfigMap.containsKey("historyRetentionDays")) {
                globalConfig.setHistoryRetentionDays(((Number) globalConfigMap.get("historyRetentionDays")).intValue());
            }
            if (globalConfigMap.containsKey("incrementalSyncWindow")) {
                globalConfig.setIncrementalSyncWindow(((Number) globalConfigMap.get("incrementalSyncWindow")).intValue());
            }
            // Boolean flags accept a real boolean or a string. Strings go through
            // Boolean.parseBoolean, so only "true" in any letter case becomes true and "yes" or
            // "1" become false. Any other type, including null, is ignored and leaves the flag
            // unset.
            if (globalConfigMap.containsKey("incrementalSyncEnabled")) {
                Object enabledValue = globalConfigMap.get("incrementalSyncEnabled");
                if (enabledValue instanceof Boolean) {
                    globalConfig.setIncrementalSyncEnabled((Boolean) enabledValue);
                } else if (enabledValue instanceof String) {
                    globalConfig.setIncrementalSyncEnabled(Boolean.parseBoolean((String) enabledValue));
                }
            }
            if (globalConfigMap.containsKey("monitoringFeaturesEnabled")) {
                Object enabledValue = globalConfigMap.get("monitoringFeaturesEnabled");
                if (enabledValue instanceof Boolean) {
                    globalConfig.setMonitoringFeaturesEnabled((Boolean) enabledValue);
                } else if (enabledValue instanceof String) {
                    globalConfig.setMonitoringFeaturesEnabled(Boolean.parseBoolean((String) enabledValue));
                }
            }
            // Retention days accept a number, a numeric string or null via parseNullableInteger,
            // so an unparseable value is stored as null instead of failing the request.
            if (globalConfigMap.containsKey("queryLogDailyRetentionDays")) {
                Object v = globalConfigMap.get("queryLogDailyRetentionDays");
                globalConfig.setQueryLogDailyRetentionDays(parseNullableInteger(v));
            }
            if (globalConfigMap.containsKey("queryLogMinutelyRetentionDays")) {
                Object v = globalConfigMap.get("queryLogMinutelyRetentionDays");
                globalConfig.setQueryLogMinutelyRetentionDays(parseNullableInteger(v));
            }
            if (globalConfigMap.containsKey("queryLogIncrementalSyncWindowMinutes")) {
                Object v = globalConfigMap.get("queryLogIncrementalSyncWindowMinutes");
                Integer n = parseNullableInteger(v);
                // Unlike the retention fields, a null or unparseable window falls back to 10:
                // "abc" gives null and then 10, while "15" gives 15.
                globalConfig.setQueryLogIncrementalSyncWindowMinutes(n == null ? 10 : n.intValue());
            }
            // Strings are stored as given and other non-null values through String.valueOf, so 123
            // becomes "123". A null value is skipped, so this route can set the field to an empty
            // string but not clear it to null.
            if (globalConfigMap.containsKey("accelerateDomain")) {
                Object v = globalConfigMap.get("accelerateDomain");
                if (v instanceof String) {
                    globalConfig.setAccelerateDomain((String) v);
                } else if (v != null) {
                    globalConfig.setAccelerateDomain(String.valueOf(v));
                }
            }
            if (globalConfigMap.containsKey("tseTaskInstanceLogUrlTemplate")) {
                Object v = globalConfigMap.get("tseTaskInstanceLogUrlTemplate");
                if (v instanceof String) {
                    globalConfig.setTseTaskInstanceLogUrlTemplate((String) v);
                } else if (v != null) {
                    globalConfig.setTseTaskInstanceLogUrlTemplate(String.valueOf(v));
                }
            }
            // Follows the same boolean-or-string rule as the other flags, so "TRUE" disables the
            // admin account and "1" does not.
            if (globalConfigMap.containsKey("adminAccountDisabled")) {
                Object disabledValue = globalConfigMap.get("adminAccountDisabled");
                if (disabledValue instanceof Boolean) {
                    globalConfig.setAdminAccountDisabled((Boolean) disabledValue);
                } else if (disabledValue instanceof String) {
                    globalConfig.setAdminAccountDisabled(Boolean.parseBoolean((String) disabledValue));
                }
            }
            if (globalConfigMap.containsKey("dashboardBaseUrl")) {
                Object v = globalConfigMap.get("dashboardBaseUrl");
                if (v instanceof String) {
                    globalConfig.setDashboardBaseUrl((String) v);
                } else if (v != null) {
                    globalConfig.setDashboardBaseUrl(String.valueOf(v));
                }
            }
            if (globalConfigMap.containsKey("recoveryManualLinkEnabled")) {
                Object enabledValue = globalConfigMap.get("recoveryManualLinkEnabled");
                if (enabledValue instanceof Boolean) {
                    globalConfig.setRecoveryManualLinkEnabled((Boolean) enabledValue);
                } else if (enabledValue instanceof String) {
                    globalConfig.setRecoveryManualLinkEnabled(Boolean.parseBoolean((String) enabledValue));
                }
            }
            
            // The saved object holds only the fields present in the request; any field not sent
            // carries GlobalConfig's own default into the save.
            configService.saveGlobalConfig(globalConfig);
        }
    }

    /**
     * A number is truncated by intValue, so 7.9 gives 7. A string is trimmed, and empty or "null"
     * in any letter case gives null. Parse failures such as "7.5" or "abc" give null instead of
     * throwing, and any other type, such as a boolean, also gives null.
     */
    private Integer parseNullableInteger(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        if (v instanceof String) {
            String t = ((String) v).trim();
            if (t.isEmpty() || "null".equalsIgnoreCase(t)) {
                return null;
            }
            try {
                return Integer.parseInt(t);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
