/*
 * Reads and writes named string settings kept one row per name in a parameter table, and turns
 * them into typed values with fixed fallback defaults. Every read goes through getParameterValue
 * and every write through saveParameter, which upserts via saveOrUpdateParameter. getGlobalConfig
 * and saveGlobalConfig map a whole GlobalConfig to and from the individual keys. The two database
 * configs are stored as JSON whose password field is encrypted. The monitor API key and the
 * recovery link secret are generated the first time they are read. The class-level @Transactional
 * runs each public call made through the Spring proxy in one transaction, so the many writes of
 * saveGlobalConfig commit or roll back together.
 */
package com.rallavex.can.service;

import com.rallavex.can.dto.DatabaseConfig;
import com.rallavex.can.dto.GlobalConfig;
import com.rallavex.can.entity.ConfigParameter;
import com.rallavex.can.mapper.ConfigParameterMapper;
import com.rallavex.can.util.CryptoUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.LocalDateTime;
import java.util.Locale;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 配置参数服务
 * 提供代码级别的配置参数访问接口
 */
@Service
@Transactional
public class ConfigService {

    // 配置参数名称常量
    private static final String PARAM_MAX_DELAY_DEVIATION = "maxDelayDeviation";
    /**
     * Stored as a plain integer string; getGlobalConfig reads a missing or unparsable value as -1.
     */
    private static final String PARAM_HISTORY_RETENTION_DAYS = "historyRetentionDays";
    /** 增量补偿窗口，默认 2 */
    private static final String PARAM_INCREMENTAL_SYNC_WINDOW = "incrementalSyncWindow";
    /** 是否启用增量元数据同步，默认启用 */
    private static final String PARAM_INCREMENTAL_SYNC_ENABLED = "incrementalSyncEnabled";
    /** 是否启用监控能力，默认禁用 */
    private static final String PARAM_MONITORING_FEATURES_ENABLED = "monitoringFeaturesEnabled";

    /** 监控数据按日保留（天），空表示未设置 */
    private static final String PARAM_QUERY_LOG_DAILY_RETENTION_DAYS = "queryLogDailyRetentionDays";
    /** 监控数据按分钟保留（天），空表示未设置 */
    private static final String PARAM_QUERY_LOG_MINUTELY_RETENTION_DAYS = "queryLogMinutelyRetentionDays";
    /** 监控增量拉取窗口（分钟），默认 10 */
    private static final String PARAM_QUERY_LOG_INCREMENTAL_SYNC_WINDOW_MINUTES = "queryLogIncrementalSyncWindowMinutes";

    /** CAN 加速域名 */
    private static final String PARAM_ACCELERATE_DOMAIN = "accelerateDomain";
    /** TSE 任务实例日志 URL 模板，{taskInstanceId} 为占位符 */
    private static final String PARAM_TSE_TASK_INSTANCE_LOG_URL_TEMPLATE = "tseTaskInstanceLogUrlTemplate";

    /** 数据库配置 (加密存储 JSON) */
    private static final String PARAM_DB_CONFIG = "dbConfig";
    /** 查询日志数据库配置 (加密存储 JSON)，可选 */
    private static final String PARAM_QUERY_LOG_DB_CONFIG = "queryLogDbConfig";

    /** Grafana Loki 根地址，空表示未配置 */
    private static final String PARAM_LOKI_BASE_URL = "lokiBaseUrl";

    /** 监控 Agent API Key */
    private static final String PARAM_MONITOR_API_KEY = "monitor_api_key";

    /** 管理员账号是否禁用，默认不禁用 */
    private static final String PARAM_ADMIN_ACCOUNT_DISABLED = "adminAccountDisabled";

    /** CAN Web 前端根地址 */
    private static final String PARAM_DASHBOARD_BASE_URL = "dashboardBaseUrl";

    /** 回滚链接手动预置功能开关 */
    private static final String PARAM_RECOVERY_MANUAL_LINK_ENABLED = "recoveryManualLinkEnabled";

    /** 回滚链接签名密钥（首次调用时自动生成） */
    private static final String PARAM_RECOVERY_LINK_SECRET = "recovery_link_secret";

    /** CAN 加速域名的内置默认值 */
    private static final String DEFAULT_ACCELERATE_DOMAIN = "http://can.company.example";
    /** TSE 任务日志 URL 模板的内置默认值 */
    private static final String DEFAULT_TSE_TASK_INSTANCE_LOG_URL_TEMPLATE = "http://tse.company.example/task-instance/log/{taskInstanceId}";

    /**
     * Only persistence access in this class, keyed by parameter name: lookups via findByParamName,
     * writes via updateByParamName or insert.
     */
    @Autowired
    private ConfigParameterMapper configParameterMapper;

    /**
     * Used only to turn DatabaseConfig into JSON and back for the two encrypted database config
     * keys.
     */
    @Autowired
    private ObjectMapper objectMapper;
    
    /**
     * 获取全局配置
     * 
     * 支持的配置项：
     * - maxDelayDeviation: 最大延迟偏差（分钟，默认 10 分钟）
     * - accelerateDomain: CAN 加速域名
     */
    public GlobalConfig getGlobalConfig() {
        // Missing or unparsable settings get fixed defaults: 10 minutes deviation, -1 (unlimited)
        // history, window 2, query-log window 10.
        GlobalConfig config = new GlobalConfig();
        
        // 读取最大延迟偏差
        String maxDelayDeviation = getParameterValue(PARAM_MAX_DELAY_DEVIATION);
        // The value is parsed as stored, so "15" gives 15, while "abc" or "" throws
        // NumberFormatException and falls back to 10 like a missing row.
        if (maxDelayDeviation != null) {
            try {
                config.setMaxDelayDeviation(Integer.parseInt(maxDelayDeviation));
            } catch (NumberFormatException e) {
                config.setMaxDelayDeviation(10); // 默认 10 分钟
            }
        } else {
            config.setMaxDelayDeviation(10); // 默认 10 分钟
        }
        
        // 读取历史结果保留天数
        String historyRetentionDays = getParameterValue(PARAM_HISTORY_RETENTION_DAYS);
        // -1 is the "no limit" value, and saveGlobalConfig writes whatever integer the config
        // holds, so -1 is stored and read back as "-1".
        if (historyRetentionDays != null) {
            try {
                config.setHistoryRetentionDays(Integer.parseInt(historyRetentionDays));
            } catch (NumberFormatException e) {
                config.setHistoryRetentionDays(-1); // 默认不限制
            }
        } else {
            config.setHistoryRetentionDays(-1); // 默认不限制
        }

        // Same pattern as the two settings above: default 2 both when the row is missing and when
        // its text does not parse.
        String incrementalSyncWindow = getParameterValue(PARAM_INCREMENTAL_SYNC_WINDOW);
        if (incrementalSyncWindow != null) {
            try {
                config.setIncrementalSyncWindow(Integer.parseInt(incrementalSyncWindow));
            } catch (NumberFormatException e) {
                config.setIncrementalSyncWindow(2);
            }
        } else {
            config.setIncrementalSyncWindow(2);
        }
        // Delegating to the single-flag readers keeps this result in line with direct callers:
        // incremental sync defaults to on, monitoring to off.
        config.setIncrementalSyncEnabled(isIncrementalSyncEnabled());
        config.setMonitoringFeaturesEnabled(isMonitoringFeaturesEnabled());

        // These two may legitimately be null, because saveNullableIntParam stores null as "" and
        // readNullableIntParam maps "" back to null, so "not set" survives a round trip.
        config.setQueryLogDailyRetentionDays(readNullableIntParam(PARAM_QUERY_LOG_DAILY_RETENTION_DAYS));
        config.setQueryLogMinutelyRetentionDays(readNullableIntParam(PARAM_QUERY_LOG_MINUTELY_RETENTION_DAYS));
        // Unlike the integers above, this one is trimmed before parsing, so " 15 " gives 15;
        // missing or unparsable gives 10.
        String qlIncWindow = getParameterValue(PARAM_QUERY_LOG_INCREMENTAL_SYNC_WINDOW_MINUTES);
        if (qlIncWindow != null) {
            try {
                config.setQueryLogIncrementalSyncWindowMinutes(Integer.parseInt(qlIncWindow.trim()));
            } catch (NumberFormatException e) {
                config.setQueryLogIncrementalSyncWindowMinutes(10);
            }
        } else {
            config.setQueryLogIncrementalSyncWindowMinutes(10);
        }
        // Blank stored text counts as unset, as in getAccelerateDomain, and saveGlobalConfig
        // stores null as "", which therefore reads back as the built-in default.
        String accelerateDomain = getParameterValue(PARAM_ACCELERATE_DOMAIN);
        if (accelerateDomain != null) {
            String trimmed = accelerateDomain.trim();
            config.setAccelerateDomain(trimmed.isEmpty() ? DEFAULT_ACCELERATE_DOMAIN : trimmed);
        } else {
            config.setAccelerateDomain(DEFAULT_ACCELERATE_DOMAIN);
        }
        // Same blank-means-default rule as the domain above, applied to the task log URL template.
        String tseUrlTpl = getParameterValue(PARAM_TSE_TASK_INSTANCE_LOG_URL_TEMPLATE);
        if (tseUrlTpl != null) {
            String trimmed = tseUrlTpl.trim();
            config.setTseTaskInstanceLogUrlTemplate(trimmed.isEmpty() ? DEFAULT_TSE_TASK_INSTANCE_LOG_URL_TEMPLATE : trimmed);
        } else {
            config.setTseTaskInstanceLogUrlTemplate(DEFAULT_TSE_TASK_INSTANCE_LOG_URL_TEMPLATE);
        }
        // Boolean.parseBoolean is true only for "true" in any case, so "yes" or "1" leave the
        // admin account enabled.
        String adminDisabled = getParameterValue(PARAM_ADMIN_ACCOUNT_DISABLED);
        if (adminDisabled == null || adminDisabled.trim().isEmpty()) {
            config.setAdminAccountDisabled(false);
        } else {
            config.setAdminAccountDisabled(Boolean.parseBoolean(adminDisabled.trim()));
        }
        String dashboardBaseUrl = getParameterValue(PARAM_DASHBOARD_BASE_URL);
        config.setDashboardBaseUrl(dashboardBaseUrl == null ? "" : dashboardBaseUrl.trim());
        String recoveryLinkEnabled = getParameterValue(PARAM_RECOVERY_MANUAL_LINK_ENABLED);
        // Missing row or any text other than "true" leaves the feature off.
        config.setRecoveryManualLinkEnabled(recoveryLinkEnabled != null && Boolean.parseBoolean(recoveryLinkEnabled.trim()));

        return config;
    }

    /**
     * 读取可空整型参数（配置表中缺失 → null；"null" / 空串 → null；合法整数 → 该值）
     */
    private Integer readNullableIntParam(String paramName) {
        // Examples: no row gives null, " 7 " gives 7, "NULL" or "" gives null, and "abc" gives
        // null instead of throwing.
        String v = getParameterValue(paramName);
        if (v == null) {
            return null;
        }
        String trimmed = v.trim();
        if (trimmed.isEmpty() || "null".equalsIgnoreCase(trimmed)) {
            return null;
        }
        try {
            return Integer.parseInt(trimmed);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Null is written as an empty string rather than deleting the row, and readNullableIntParam
     * turns that empty string back into null.
     */
    private void saveNullableIntParam(String paramName, Integer value) {
        saveParameter(paramName, value == null ? "" : String.valueOf(value));
    }
    
    /**
     * 保存全局配置
     */
    public void saveGlobalConfig(GlobalConfig config) {
        // Each setting is upserted as its own row, one mapper lookup and one write per key.
        saveParameter(PARAM_MAX_DELAY_DEVIATION, String.valueOf(config.getMaxDelayDeviation()));
        saveParameter(PARAM_HISTORY_RETENTION_DAYS, String.valueOf(config.getHistoryRetentionDays()));
        saveParameter(PARAM_INCREMENTAL_SYNC_WINDOW, String.valueOf(config.getIncrementalSyncWindow()));
        Boolean incrementalSyncEnabled = config.getIncrementalSyncEnabled();
        // Null defaults follow each flag's read default: a null incremental-sync flag is saved as
        // "true", while the other null booleans below are saved as "false".
        saveParameter(PARAM_INCREMENTAL_SYNC_ENABLED, String.valueOf(incrementalSyncEnabled == null || incrementalSyncEnabled));
        Boolean monitoringFeaturesEnabled = config.getMonitoringFeaturesEnabled();
        saveParameter(PARAM_MONITORING_FEATURES_ENABLED, String.valueOf(monitoringFeaturesEnabled != null && monitoringFeaturesEnabled));
        saveNullableIntParam(PARAM_QUERY_LOG_DAILY_RETENTION_DAYS, config.getQueryLogDailyRetentionDays());
        saveNullableIntParam(PARAM_QUERY_LOG_MINUTELY_RETENTION_DAYS, config.getQueryLogMinutelyRetentionDays());
        Integer qlIncWindow = config.getQueryLogIncrementalSyncWindowMinutes();
        // A null window is saved as "10", the same value getGlobalConfig falls back to.
        saveParameter(PARAM_QUERY_LOG_INCREMENTAL_SYNC_WINDOW_MINUTES, String.valueOf(qlIncWindow == null ? 10 : qlIncWindow));
        String accelerateDomain = config.getAccelerateDomain();
        // Null is stored as "", which the readers treat as unset and replace with the built-in
        // default.
        saveParameter(PARAM_ACCELERATE_DOMAIN, accelerateDomain == null ? "" : accelerateDomain.trim());
        String tseUrlTpl = config.getTseTaskInstanceLogUrlTemplate();
        saveParameter(PARAM_TSE_TASK_INSTANCE_LOG_URL_TEMPLATE, tseUrlTpl == null ? "" : tseUrlTpl.trim());
        Boolean adminAccountDisabled = config.getAdminAccountDisabled();
        saveParameter(PARAM_ADMIN_ACCOUNT_DISABLED, String.valueOf(adminAccountDisabled != null && adminAccountDisabled));
        String dashboardBaseUrl = config.getDashboardBaseUrl();
        saveParameter(PARAM_DASHBOARD_BASE_URL, dashboardBaseUrl == null ? "" : dashboardBaseUrl.trim());
        Boolean recoveryManualLinkEnabled = config.getRecoveryManualLinkEnabled();
        saveParameter(PARAM_RECOVERY_MANUAL_LINK_ENABLED, String.valueOf(recoveryManualLinkEnabled != null && recoveryManualLinkEnabled));
    }

    /**
     * 获取 CAN 加速域名。
     * 无配置或空时返回内置默认值。
     */
    public String getAccelerateDomain() {
        // Missing or whitespace-only values give the built-in domain; otherwise the trimmed stored
        // text is returned.
        String v = getParameterValue(PARAM_ACCELERATE_DOMAIN);
        if (v == null) {
            return DEFAULT_ACCELERATE_DOMAIN;
        }
        String t = v.trim();
        return t.isEmpty() ? DEFAULT_ACCELERATE_DOMAIN : t;
    }

    /**
     * Only a stored "true" (any case, surrounding spaces ignored) turns monitoring on; a missing
     * row, blank or other text means off.
     */
    public boolean isMonitoringFeaturesEnabled() {
        String value = getParameterValue(PARAM_MONITORING_FEATURES_ENABLED);
        return value != null && Boolean.parseBoolean(value.trim());
    }

    /**
     * 获取 TSE 任务实例日志跳转 URL 模板，{taskInstanceId} 为占位符。
     * 无配置或空时返回内置默认值。
     */
    public String getTseTaskInstanceLogUrlTemplate() {
        String v = getParameterValue(PARAM_TSE_TASK_INSTANCE_LOG_URL_TEMPLATE);
        if (v == null) {
            return DEFAULT_TSE_TASK_INSTANCE_LOG_URL_TEMPLATE;
        }
        String t = v.trim();
        return t.isEmpty() ? DEFAULT_TSE_TASK_INSTANCE_LOG_URL_TEMPLATE : t;
    }

    /**
     * 获取已保存的 Loki 根地址。未配置或为空时返回空串。
     */
    public String getLokiBaseUrl() {
        return normalizeLokiBaseUrl(getParameterValue(PARAM_LOKI_BASE_URL));
    }

    /**
     * 保存 Loki 根地址。空串表示清空配置；非空时必须为 http:// 或 https:// 开头的根地址（不含路径、查询串和用户信息）。
     */
    public void saveLokiBaseUrl(String baseUrl) {
        String normalized = normalizeLokiBaseUrl(baseUrl);
        if (!normalized.isEmpty() && !isHttpUrl(normalized)) {
            throw new IllegalArgumentException("Loki 地址必须以 http:// 或 https:// 开头");
        }
        // Clearing stores an empty string; the row itself is kept.
        saveParameter(PARAM_LOKI_BASE_URL, normalized);
    }

    /**
     * 检查 Loki 是否已配置
     */
    public boolean isLokiConfigured() {
        // Only checks that the normalized value is non-empty; it does not run isHttpUrl again.
        return !getLokiBaseUrl().isEmpty();
    }

    private String normalizeLokiBaseUrl(String baseUrl) {
        if (baseUrl == null) {
            return "";
        }
        String normalized = baseUrl.trim();
        // Removes every trailing slash, so "a///" becomes "a" and "/" alone becomes "".
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * Accepts only an absolute http or https URL with a host and optional port, with no user info,
     * query, fragment or path other than "/".
     */
    private boolean isHttpUrl(String value) {
        if (value == null || value.isBlank()) {
            return false;
        }
        // Whitespace and control characters are rejected before parsing, including ones inside the
        // string.
        if (value.chars().anyMatch(Character::isWhitespace)
                || value.chars().anyMatch(Character::isISOControl)) {
            return false;
        }
        try {
            // Text that java.net.URI cannot parse lands in the catch below and yields false.
            URI uri = new URI(value);
            String scheme = uri.getScheme();
            if (scheme == null) {
                return false;
            }
            // Locale.ROOT keeps lower-casing independent of the default locale, so "HTTPS" matches
            // "https".
            String lowerScheme = scheme.toLowerCase(Locale.ROOT);
            if (!"http".equals(lowerScheme) && !"https".equals(lowerScheme)) {
                return false;
            }
            // Opaque forms such as "http:example" have no host and are rejected here.
            String host = uri.getHost();
            if (host == null || host.isBlank()) {
                return false;
            }
            if (uri.getRawUserInfo() != null) {
                return false;
            }
            String authority = uri.getRawAuthority();
            if (authority != null && authority.endsWith(":")) {
                return false;
            }
            int port = uri.getPort();
            // -1 means no port was given; any explicit port must be in 1..65535.
            if (port != -1 && (port < 1 || port > 65535)) {
                return false;
            }
            // Raw forms are checked so that even an empty query ("?") or fragment ("#") is
            // rejected.
            if (uri.getRawQuery() != null || uri.getRawFragment() != null) {
                return false;
            }
            String path = uri.getRawPath();
            return path == null || path.isEmpty() || "/".equals(path);
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * 获取数据库配置 (自动解密)
     */
    public DatabaseConfig getDatabaseConfig() {
        // Never returns null: an empty DatabaseConfig comes back when nothing is stored or the
        // JSON cannot be parsed.
        return readAndDecryptConfig(PARAM_DB_CONFIG);
    }

    /**
     * 保存数据库配置 (自动加密)
     */
    public void saveDatabaseConfig(DatabaseConfig config) {
        encryptAndSaveConfig(PARAM_DB_CONFIG, config, "保存数据库配置失败");
    }

    /**
     * 获取查询日志数据库配置（自动解密）；未配置时返回空配置
     */
    public DatabaseConfig getQueryLogDatabaseConfig() {
        return readAndDecryptConfig(PARAM_QUERY_LOG_DB_CONFIG);
    }

    /**
     * 保存查询日志数据库配置（自动加密）
     */
    public void saveQueryLogDatabaseConfig(DatabaseConfig config) {
        encryptAndSaveConfig(PARAM_QUERY_LOG_DB_CONFIG, config, "保存查询日志数据库配置失败");
    }

    /**
     * A missing value, an empty string and malformed JSON all yield a fresh DatabaseConfig, so
     * callers cannot tell unset from unreadable.
     */
    private DatabaseConfig readAndDecryptConfig(String paramName) {
        String json = getParameterValue(paramName);
        if (json == null || json.isEmpty()) {
            return new DatabaseConfig();
        }
        try {
            DatabaseConfig config = objectMapper.readValue(json, DatabaseConfig.class);
            // The JSON holds the password encrypted; it is decrypted here so the returned object
            // holds plaintext, the reverse of encryptAndSaveConfig.
            config.setPassword(CryptoUtils.decrypt(config.getPassword()));
            return config;
        } catch (JsonProcessingException e) {
            return new DatabaseConfig();
        }
    }

    /**
     * Mutates the caller's config only for the duration of serialization; the finally block
     * restores its password even when serialization throws.
     */
    private void encryptAndSaveConfig(String paramName, DatabaseConfig config, String errorMessage) {
        // 如果新密码为空，则保留旧密码（先读出旧密码以加密）
        String passwordToPersist = config.getPassword();
        // A null or empty incoming password means keep the stored one: e.g. saving a new host with
        // password "" reads and decrypts the old config and re-encrypts its password below.
        if (passwordToPersist == null || passwordToPersist.isEmpty()) {
            DatabaseConfig old = readAndDecryptConfig(paramName);
            passwordToPersist = old.getPassword();
        }

        // Kept separately because passwordToPersist may now hold the old password, and the
        // caller's own value is what must be restored.
        String originalPassword = config.getPassword();
        try {
            // Only the password field is encrypted; the other fields are written as plain JSON
            // under the same key.
            config.setPassword(CryptoUtils.encrypt(passwordToPersist));
            String jsonValue = objectMapper.writeValueAsString(config);
            saveParameter(paramName, jsonValue);
        } catch (JsonProcessingException e) {
            // Wrapped as an unchecked exception, which by Spring's default marks the surrounding
            // transaction for rollback.
            throw new RuntimeException(errorMessage, e);
        } finally {
            // Restore original password in the object
            config.setPassword(originalPassword);
        }
    }

    private void saveOrUpdateParameter(String paramName, String paramValue) {
        // Upsert by name: an existing row keeps its createdTime and gets a new value and
        // updatedTime; a new row gets both timestamps set to the same instant.
        ConfigParameter existing = configParameterMapper.findByParamName(paramName);
        LocalDateTime now = LocalDateTime.now();
        if (existing != null) {
            existing.setParamValue(paramValue);
            existing.setUpdatedTime(now);
            configParameterMapper.updateByParamName(existing);
        } else {
            ConfigParameter parameter = new ConfigParameter();
            parameter.setParamName(paramName);
            parameter.setParamValue(paramValue);
            parameter.setCreatedTime(now);
            parameter.setUpdatedTime(now);
            configParameterMapper.insert(parameter);
        }
    }

    /**
     * 获取配置参数值
     * 
     * @param paramName 参数名称
     * @return 参数值，如果不存在则返回 null
     */
    public String getParameterValue(String paramName) {
        // Null means either no row or a row whose value is null; callers treat both as unset.
        ConfigParameter param = configParameterMapper.findByParamName(paramName);
        return param != null ? param.getParamValue() : null;
    }
    
    /**
     * 保存配置参数
     * 
     * @param paramName 参数名称
     * @param paramValue 参数值
     */
    public void saveParameter(String paramName, String paramValue) {
        // The value is stored exactly as given; an empty string does not delete the row.
        saveOrUpdateParameter(paramName, paramValue);
    }
    
    /**
     * 获取延迟阈值（秒）
     * 
     * 默认值：600 秒（10 分钟）
     * 与 maxDelayDeviation 单位一致（分钟），返回时转换为秒
     * 
     * @return 延迟阈值（秒）
     */
    public int getDelayThresholdSeconds() {
        // Example: "15" gives 15 * 60 = 900 seconds; a missing, blank or unparsable value gives
        // 600, as do any exceptions from the lookup, which the broad catch also swallows.
        try {
            String value = getParameterValue(PARAM_MAX_DELAY_DEVIATION);
            if (value != null && !value.trim().isEmpty()) {
                int minutes = Integer.parseInt(value.trim());
                return minutes * 60;  // 转换为秒
            }
        } catch (Exception e) {
            // 默认值：600 秒（10 分钟）
        }
        return 600;  // 默认 600 秒（10 分钟）
    }

    /**
     * 是否启用了增量元数据同步。
     */
    public boolean isIncrementalSyncEnabled() {
        // Default on: missing or blank means true, but any other non-blank text except "true" in
        // any case means false, e.g. "yes" gives false.
        String value = getParameterValue(PARAM_INCREMENTAL_SYNC_ENABLED);
        if (value == null || value.trim().isEmpty()) {
            return true; // 默认启用
        }
        return Boolean.parseBoolean(value.trim());
    }

    /**
     * 获取或创建 Monitor API Key
     * 如果不存在则自动生成 UUID 并存储
     */
    public String getOrCreateApiKey() {
        // A blank stored key is treated like a missing one and replaced by a new random UUID
        // string, which is saved and returned.
        String key = getParameterValue(PARAM_MONITOR_API_KEY);
        if (key == null || key.trim().isEmpty()) {
            key = UUID.randomUUID().toString();
            saveParameter(PARAM_MONITOR_API_KEY, key);
        }
        return key;
    }

    /**
     * 强制重新生成 Monitor API Key（不检查已有 key）
     */
    public String regenerateApiKey() {
        // Overwrites the stored key without reading it, so the previous value is replaced in the
        // same row.
        String key = UUID.randomUUID().toString();
        saveParameter(PARAM_MONITOR_API_KEY, key);
        return key;
    }

    /**
     * 获取管理员配置的 CAN Web 前端根地址。
     * 尾部斜杠会被去除；未配置返回空串。
     */
    public String getDashboardBaseUrl() {
        String v = getParameterValue(PARAM_DASHBOARD_BASE_URL);
        if (v == null) {
            return "";
        }
        String trimmed = v.trim();
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }

    /**
     * 管理员是否开启回滚链接手动预置功能。
     * 默认关闭。
     */
    public boolean isRecoveryManualLinkEnabled() {
        try {
            // Any exception from the lookup is turned into false, so the feature stays off when
            // the value cannot be read.
            String value = getParameterValue(PARAM_RECOVERY_MANUAL_LINK_ENABLED);
            return value != null && Boolean.parseBoolean(value.trim());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 获取回滚链接签名密钥；不存在时由两个随机 UUID 拼接生成并保存。
     * 更换会让已签发链接验签失败，请谨慎重置。
     */
    public String getOrCreateRecoveryLinkSecret() {
        // A blank stored secret counts as missing; the new one is two random UUID strings joined
        // with no separator, and it is saved before being returned.
        String secret = getParameterValue(PARAM_RECOVERY_LINK_SECRET);
        if (secret == null || secret.trim().isEmpty()) {
            secret = UUID.randomUUID().toString() + UUID.randomUUID();
            saveParameter(PARAM_RECOVERY_LINK_SECRET, secret);
        }
        return secret;
    }

    /**
     * Only a stored "true" disables the admin account; a missing row, blank text, other text or
     * any exception during the lookup leaves it enabled.
     */
    public boolean isAdminAccountDisabled() {
        try {
            String value = getParameterValue(PARAM_ADMIN_ACCOUNT_DISABLED);
            if (value == null || value.trim().isEmpty()) {
                return false;
            }
            return Boolean.parseBoolean(value.trim());
        } catch (Exception e) {
            return false;
        }
    }
}
