/*
 * Converts system settings to and from a YAML document with three top-level sections: the global
 * settings and two database connection configs. Export reads each config from ConfigService,
 * flattens it into ordered maps and prefixes a comment header. Import parses YAML with SnakeYAML's
 * safe constructor and saves each present section back through ConfigService, merging global over
 * the current values while converting each database section whole.
 */
package com.rallavex.can.service;

import com.rallavex.can.dto.DatabaseConfig;
import com.rallavex.can.dto.GlobalConfig;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * 系统设置配置文件（YAML）导入导出服务。
 *
 * <ul>
 *   <li>导出：生成 global / taskDatabase / queryLogDatabase 三段 YAML，可选将数据库密码置空。</li>
 *   <li>导入：仅处理文件中出现的段，未出现的段保持系统中原有配置；
 *       global 段以现有配置为底合并文件中提供的字段。</li>
 * </ul>
 */
@Service
public class ConfigFileService {

    private static final Logger logger = LoggerFactory.getLogger(ConfigFileService.class);

    /** YAML section 名常量 */
    static final String SECTION_GLOBAL = "global";
    static final String SECTION_TASK_DB = "taskDatabase";
    static final String SECTION_QUERY_LOG_DB = "queryLogDatabase";

    @Autowired
    private ConfigService configService;

    @Autowired
    private ObjectMapper objectMapper;

    /**
     * 导出当前系统配置为 YAML 文本。
     *
     * @param maskSecrets true 时数据库密码置空，false 时导出明文
     * @return YAML 文本
     */
    public String exportYaml(boolean maskSecrets) {
        // LinkedHashMap keeps sections and keys in insertion order, so the dumped YAML lists them
        // in the order written here.
        Map<String, Object> root = new LinkedHashMap<>();

        // global section：按 GlobalConfig 字段展开
        GlobalConfig global = configService.getGlobalConfig();
        Map<String, Object> globalMap = new LinkedHashMap<>();
        // Import maps these keys back onto GlobalConfig through ObjectMapper, so they need to stay
        // in step with the property names ObjectMapper uses for that type.
        globalMap.put("maxDelayDeviation", global.getMaxDelayDeviation());
        globalMap.put("historyRetentionDays", global.getHistoryRetentionDays());
        globalMap.put("incrementalSyncWindow", global.getIncrementalSyncWindow());
        globalMap.put("incrementalSyncEnabled", global.getIncrementalSyncEnabled());
        globalMap.put("monitoringFeaturesEnabled", global.getMonitoringFeaturesEnabled());
        globalMap.put("queryLogDailyRetentionDays", global.getQueryLogDailyRetentionDays());
        globalMap.put("queryLogMinutelyRetentionDays", global.getQueryLogMinutelyRetentionDays());
        globalMap.put("queryLogIncrementalSyncWindowMinutes", global.getQueryLogIncrementalSyncWindowMinutes());
        globalMap.put("accelerateDomain", global.getAccelerateDomain());
        globalMap.put("tseTaskInstanceLogUrlTemplate", global.getTseTaskInstanceLogUrlTemplate());
        globalMap.put("adminAccountDisabled", global.getAdminAccountDisabled());
        globalMap.put("dashboardBaseUrl", global.getDashboardBaseUrl());
        globalMap.put("recoveryManualLinkEnabled", global.getRecoveryManualLinkEnabled());
        root.put(SECTION_GLOBAL, globalMap);

        // database sections：复用 DatabaseConfig JSON 字段名
        root.put(SECTION_TASK_DB, databaseToMap(configService.getDatabaseConfig(), maskSecrets));
        root.put(SECTION_QUERY_LOG_DB, databaseToMap(configService.getQueryLogDatabaseConfig(), maskSecrets));

        DumperOptions options = new DumperOptions();
        // BLOCK style writes nested maps as indented key lines instead of inline braces.
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setPrettyFlow(true);
        options.setIndent(2);
        Yaml yaml = new Yaml(options);

        String body = yaml.dump(root);
        // The header lines are YAML comments, so loading the exported text ignores them.
        String header = "# CAN Admin Dashboard 系统设置配置文件\n"
                + "# 启动时通过 --can.config.file=<路径> 指定本文件即可自动同步以下配置并运行。\n"
                + "# 顶层三段均可选；仅覆盖文件中出现的段与键，未出现的项保持系统中原有配置。\n"
                + "# 数据库 password 留空表示保留系统中已有的旧密码。\n\n";
        return header + body;
    }

    /**
     * 将 YAML 输入流中的配置应用到系统。
     * Each section is applied on its own, only when its top-level key is present and not null.
     *
     * @param in YAML 输入流
     * @return 已应用的 section 名称列表
     */
    @SuppressWarnings("unchecked")
    public List<String> importYaml(InputStream in) {
        // SafeConstructor restricts loading to standard YAML types such as maps, lists and
        // scalars, never arbitrary Java classes named in tags.
        Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
        Object parsed = yaml.load(in);
        // An empty document loads as null and is treated as nothing to apply rather than as an
        // error.
        if (parsed == null) {
            logger.warn("配置文件为空，未应用任何配置");
            return new ArrayList<>();
        }
        if (!(parsed instanceof Map)) {
            throw new IllegalArgumentException("配置文件格式错误：根节点必须是对象（含 global/taskDatabase/queryLogDatabase 段）");
        }
        Map<String, Object> root = (Map<String, Object>) parsed;

        List<String> applied = new ArrayList<>();

        Object globalNode = root.get(SECTION_GLOBAL);
        // Sections run in a fixed order and no transaction is declared here, so sections saved
        // before a later failing one are not undone by this method.
        if (globalNode != null) {
            applyGlobal(asMap(globalNode, SECTION_GLOBAL));
            applied.add(SECTION_GLOBAL);
        }

        Object taskDbNode = root.get(SECTION_TASK_DB);
        if (taskDbNode != null) {
            // Database sections are not merged with the current config here, so any field the file
            // omits stays unset on the new DatabaseConfig passed to configService.
            DatabaseConfig cfg = objectMapper.convertValue(asMap(taskDbNode, SECTION_TASK_DB), DatabaseConfig.class);
            configService.saveDatabaseConfig(cfg);
            applied.add(SECTION_TASK_DB);
        }

        Object queryLogDbNode = root.get(SECTION_QUERY_LOG_DB);
        if (queryLogDbNode != null) {
            DatabaseConfig cfg = objectMapper.convertValue(asMap(queryLogDbNode, SECTION_QUERY_LOG_DB), DatabaseConfig.class);
            configService.saveQueryLogDatabaseConfig(cfg);
            applied.add(SECTION_QUERY_LOG_DB);
        }

        return applied;
    }

    /**
     * 以「现有 GlobalConfig 为底、YAML 中提供的字段覆盖」的合并方式保存 global 配置。
     */
    @SuppressWarnings("unchecked")
    private void applyGlobal(Map<String, Object> yamlGlobal) {
        // Round-trips the current config through a map so file keys override single fields; e.g. a
        // global section holding only historyRetentionDays keeps every other field, while a key
        // given as null overwrites its field with null.
        Map<String, Object> merged = objectMapper.convertValue(configService.getGlobalConfig(), Map.class);
        merged.putAll(yamlGlobal);
        GlobalConfig result = objectMapper.convertValue(merged, GlobalConfig.class);
        configService.saveGlobalConfig(result);
    }

    private Map<String, Object> databaseToMap(DatabaseConfig config, boolean maskSecrets) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("dbType", config.getDbType());
        map.put("host", config.getHost());
        map.put("port", config.getPort());
        map.put("database", config.getDatabase());
        map.put("schema", config.getSchema());
        map.put("cipDatabase", config.getCipDatabase());
        map.put("cipSchema", config.getCipSchema());
        map.put("username", config.getUsername());
        // Masking writes an empty string rather than dropping the key, so the exported section
        // still lists password.
        map.put("password", maskSecrets ? "" : config.getPassword());
        return map;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> asMap(Object node, String section) {
        // A section given as a list or scalar is rejected with the section name in the message.
        if (!(node instanceof Map)) {
            throw new IllegalArgumentException("配置文件格式错误：" + section + " 段必须是对象");
        }
        return (Map<String, Object>) node;
    }
}
