/*
 * Reads task instance, accelerate and semantic metadata rows from an external PostgreSQL database
 * whose settings come from ConfigService. Each fetch method hands a mapper call to execute, which
 * checks that the config is complete, obtains a session factory cached under the semantic
 * namespace and opens one session for the call. It returns the mapper's result through
 * ExternalDbRetry, with a registry refresh of that namespace as the recovery step. The nested
 * classes are the row shapes the mapper fills, with underscore column names mapped to camelCase
 * fields.
 */
package com.rallavex.can.service;

import com.rallavex.can.dto.DatabaseConfig;
import com.rallavex.can.mapper.SemanticMapper;
import com.rallavex.can.util.external.ExternalDbRetry;
import com.rallavex.can.util.external.ExternalMyBatisSessionFactory;
import com.rallavex.can.util.external.ExternalMyBatisSessionFactoryRegistry;

import java.sql.Timestamp;
import java.util.List;
import java.util.function.Function;

import lombok.Data;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.stereotype.Service;

/**
 * Reads the task/semantic source tables from the outside PostgreSQL database (dbConfig). Times are
 * "yyyyMMdd HH:mm:ss" or null. SemanticMapper is opened on the outside session only.
 */
@Service
public class SemanticService {
    /**
     * Registry key used by both getFactory and refresh in execute.
     */
    private static final String NAMESPACE = "semantic";
    private static final int CONNECT_TIMEOUT_SECONDS = 10;
    /**
     * A one-minute socket timeout, shorter than the query-log reader's ten minutes.
     */
    private static final int SOCKET_TIMEOUT_SECONDS = 60;

    private final ConfigService configService;
    private final ExternalMyBatisSessionFactoryRegistry registry;

    public SemanticService(ConfigService configService, ExternalMyBatisSessionFactoryRegistry registry) {
        this.configService = configService;
        this.registry = registry;
    }

    /**
     * Lets callers check first, since every fetch throws IllegalStateException on an incomplete
     * config.
     */
    public boolean hasValidConfig() {
        return isComplete(configService.getDatabaseConfig());
    }

    public List<SourceTaskInstanceRow> fetchFullSyncRows(String startTime) {
        return execute("selectFullSync", m -> m.selectFullSync(startTime));
    }

    public List<SourceTaskInstanceRow> fetchIncrementalRows(String startTime) {
        return execute("selectIncremental", m -> m.selectIncremental(startTime));
    }

    public SourceTaskInstanceDetail fetchInstanceDetail(Long instanceId) {
        return execute("selectInstanceDetail", m -> m.selectInstanceDetail(instanceId));
    }

    public List<SourceSemanticAccelerateMtRow> fetchSemanticAccelerateMtRows(String startTime) {
        return execute("selectSemanticAccelerateMt", m -> m.selectSemanticAccelerateMt(startTime));
    }

    public List<SourceSemanticAccelerateResultPlanRow> fetchSemanticAccelerateResultPlanRows(String startTime) {
        return execute("selectSemanticAccelerateResultPlan", m -> m.selectSemanticAccelerateResultPlan(startTime));
    }

    public List<SourceSemanticMetricRow> fetchSemanticMetricRows(String startTime) {
        return execute("selectSemanticMetric", m -> m.selectSemanticMetric(startTime));
    }

    public List<SourceSemanticDimensionRow> fetchSemanticDimensionRows(String startTime) {
        return execute("selectSemanticDimension", m -> m.selectSemanticDimension(startTime));
    }

    public List<SourceTaskOwnerAccountRow> fetchTaskOwnerAccounts() {
        // A method reference, because this query takes no argument.
        return execute("selectTaskOwnerAccounts", SemanticMapper::selectTaskOwnerAccounts);
    }

    private <T> T execute(String operation, Function<SemanticMapper, T> query) {
        // The config is read again on each call, not cached in this class.
        DatabaseConfig cfg = configService.getDatabaseConfig();
        if (!isComplete(cfg)) {
            throw new IllegalStateException("语义库数据库配置不完整");
        }
        return ExternalDbRetry.executeWithRetry(() -> {
            // dbType only goes into the registry key; the factory built here is PostgreSQL
            // whatever the type says.
            SqlSessionFactory factory = registry.getFactory(NAMESPACE, cfg.getDbType(), cfg,
                    () -> ExternalMyBatisSessionFactory.buildPostgres(NAMESPACE, cfg, CONNECT_TIMEOUT_SECONDS,
                            SOCKET_TIMEOUT_SECONDS, c -> c.setMapUnderscoreToCamelCase(true), SemanticMapper.class));
            try (SqlSession session = factory.openSession()) {
                // The mapper is bound to this session and must not be used after it closes.
                return query.apply(session.getMapper(SemanticMapper.class));
            }
        }, () -> registry.refresh(NAMESPACE), "semantic." + operation);
    }

    /**
     * Package-private so QueryLogService applies the same rule; e.g. a port of 0 or a
     * whitespace-only password makes the config incomplete.
     */
    static boolean isComplete(DatabaseConfig cfg) {
        return cfg != null && hasText(cfg.getHost()) && cfg.getPort() != null && cfg.getPort() > 0
                && hasText(cfg.getDatabase()) && hasText(cfg.getUsername()) && hasText(cfg.getPassword());
    }

    /**
     * A whitespace-only string counts as having no text.
     */
    static boolean hasText(String value) {
        return value != null && !value.trim().isEmpty();
    }

    @Data
    public static class SourceTaskInstanceRow {
        private Long id;
        private String mtName;
        private Long taskId;
        private String taskType;
        private String platformType;
        private Long tseTaskInstanceId;
        private String status;
        private String params;
        private String tenantId;
        private Boolean isDeleted;
        /**
         * The time columns arrive as java.sql.Timestamp, not as the formatted strings passed in as
         * startTime filters.
         */
        private Timestamp gmtCreate;
        private Timestamp gmtUpdate;
        private Timestamp gmtDelete;
        private String createOperator;
        private String updateOperator;
        private Integer version;
        private String serverInfo;
        private String runType;
        private String triggerKey;
        private Integer retryCnt;
        private Boolean reachedMaxTryTimes;
        private String tempMtName;
        private Timestamp scheduleTime;
        private Timestamp startTime;
        private Timestamp endTime;
        private Timestamp readyTime;
        private Timestamp createTime;
    }

    /**
     * Unlike SourceTaskInstanceRow, taskId here is a String, the schedule and timing columns are
     * absent, and msg, config and failedStrategy are added.
     */
    @Data
    public static class SourceTaskInstanceDetail {
        private String taskId;
        private String status;
        private String params;
        private String msg;
        private String tenantId;
        private Boolean isDeleted;
        private String platformType;
        private Long tseTaskInstanceId;
        private Timestamp gmtCreate;
        private Timestamp gmtUpdate;
        private Timestamp gmtDelete;
        private String createOperator;
        private String updateOperator;
        private String deleteOperator;
        private Integer version;
        private String serverInfo;
        private String runType;
        private String triggerKey;
        private Integer retryCnt;
        private String config;
        private Boolean reachedMaxTryTimes;
        private String failedStrategy;
        private String tempMtName;
    }

    /**
     * Row shape for fetchSemanticAccelerateMtRows.
     */
    @Data
    public static class SourceSemanticAccelerateMtRow {
        private Long id;
        private String name;
        private String guid;
        private String guidPart;
        private String tag;
        private String etlIndex;
        private String relNodeUuid;
        private String uuidList;
        private String state;
        private String taskName;
        private String message;
        private String attributes;
        private Timestamp gmtCreate;
        private Timestamp gmtUpdate;
        private Timestamp gmtDelete;
        private String createOperator;
        private String updateOperator;
        private String deleteOperator;
        private Boolean isDeleted;
        private String tenantId;
        private String displayName;
        private String owner;
        private Long latestTaskInstanceId;
        private Long latestAllTaskInstanceId;
        private Long metricId;
        private Boolean isMainMt;
        private String mainMtGuid;
        private String buildEngineType;
        private String timeGranularityWithFlag;
    }

    /**
     * Row shape for fetchSemanticMetricRows; it carries no timestamp columns.
     */
    @Data
    public static class SourceSemanticMetricRow {
        private Long id;
        private String tenantId;
        private String name;
        private String description;
        private String type;
        private String owner;
        private Boolean isDeleted;
        private String displayName;
        private String status;
        private String enDisplayName;
        private String metricCode;
    }

    /**
     * Row shape for fetchSemanticDimensionRows.
     */
    @Data
    public static class SourceSemanticDimensionRow {
        private Long id;
        private String name;
        private String description;
        private String displayName;
        private String type;
        private String originDataType;
        private String valueType;
        private Boolean isDeleted;
        private String tenantId;
        private String datasetGuid;
        private String status;
        private String enDisplayName;
        private String dimCode;
        private String businessType;
        private Boolean isOpenDisplay;
    }

    /**
     * Row shape for fetchSemanticAccelerateResultPlanRows; metrics, dimensions and filter are kept
     * as raw strings and are not parsed here.
     */
    @Data
    public static class SourceSemanticAccelerateResultPlanRow {
        private Long id;
        private String uuid;
        private String name;
        private String displayName;
        private String metrics;
        private String dimensions;
        private String filter;
        private String tenantId;
        private Timestamp gmtCreate;
        private Timestamp gmtUpdate;
        private Timestamp gmtDelete;
        private String createOperator;
        private String updateOperator;
        private String deleteOperator;
        private Boolean isDeleted;
        private String owner;
        private String status;
        private String type;
        private String displayNameCi;
        private String nameCi;
        private String viewId;
        private String buildEngineType;
        private Integer priority;
        private String materializeType;
        private String parentPlanUuid;
        private Boolean hasDraft;
        private Boolean isPublished;
        private Integer planVersion;
        private String platformType;
        private Integer resourceQueuePriority;
        private String resourceQueueId;
    }

    /**
     * Only the three columns that pair a task with its owner account within a tenant.
     */
    @Data
    public static class SourceTaskOwnerAccountRow {
        private String taskId;
        private String ownerAccount;
        private String tenantId;
    }
}
