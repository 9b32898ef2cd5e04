/*
 * Reads CIP users and cloud accounts from an external PostgreSQL database. execute checks the
 * configuration, copies host, port and account from the main database config while swapping in the
 * CIP database and schema, and asks the registry for a session factory, passing a builder for
 * first use. Each attempt opens its own session and applies the given mapper call; ExternalDbRetry
 * runs the attempt, with a registry refresh of the cip namespace as its recovery step.
 */
package com.rallavex.can.service;

import com.rallavex.can.dto.DatabaseConfig;
import com.rallavex.can.mapper.CipMapper;
import com.rallavex.can.util.external.ExternalDbRetry;
import com.rallavex.can.util.external.ExternalMyBatisSessionFactory;
import com.rallavex.can.util.external.ExternalMyBatisSessionFactoryRegistry;

import java.util.List;
import java.util.function.Function;

import lombok.Data;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.stereotype.Service;

/**
 * Reads the CIP user tables: same host and account as dbConfig, database cipDatabase and schema
 * cipSchema. Uses its own pool namespace; CipMapper is opened on the outside session only.
 */
@Service
public class CipService {
    /**
     * The same key goes to getFactory, buildPostgres and refresh, tying all three to this
     * service's pool.
     */
    private static final String NAMESPACE = "cip";
    private static final int CONNECT_TIMEOUT_SECONDS = 10;
    private static final int SOCKET_TIMEOUT_SECONDS = 60;

    private final ConfigService configService;
    private final ExternalMyBatisSessionFactoryRegistry registry;

    public CipService(ConfigService configService, ExternalMyBatisSessionFactoryRegistry registry) {
        this.configService = configService;
        this.registry = registry;
    }

    public boolean hasValidConfig() {
        DatabaseConfig cfg = configService.getDatabaseConfig();
        // cipSchema is not checked; only the base settings and a non-blank cipDatabase are
        // required.
        return SemanticService.isComplete(cfg) && SemanticService.hasText(cfg.getCipDatabase());
    }

    public List<SourceCipUserRow> fetchCipUsers(String startTime) {
        return execute("selectCipUsers", m -> m.selectCipUsers(startTime));
    }

    public List<SourceCipCloudAccountRow> fetchCipCloudAccounts() {
        return execute("selectCipCloudAccounts", CipMapper::selectCipCloudAccounts);
    }

    private <T> T execute(String operation, Function<CipMapper, T> query) {
        if (!hasValidConfig()) {
            throw new IllegalStateException("CIP 数据库配置不完整");
        }
        DatabaseConfig base = configService.getDatabaseConfig();
        // A fresh object keeps the shared base config unchanged; only the fields set below are
        // carried, so anything else on the base config does not reach the CIP connection.
        DatabaseConfig cfg = new DatabaseConfig();
        cfg.setDbType(base.getDbType());
        cfg.setHost(base.getHost());
        cfg.setPort(base.getPort());
        cfg.setUsername(base.getUsername());
        cfg.setPassword(base.getPassword());
        cfg.setDatabase(base.getCipDatabase());
        cfg.setSchema(base.getCipSchema());
        return ExternalDbRetry.executeWithRetry(() -> {
            SqlSessionFactory factory = registry.getFactory(NAMESPACE, cfg.getDbType(), cfg,
                    () -> ExternalMyBatisSessionFactory.buildPostgres(NAMESPACE, cfg, CONNECT_TIMEOUT_SECONDS,
                            SOCKET_TIMEOUT_SECONDS, c -> c.setMapUnderscoreToCamelCase(true), CipMapper.class));
            // Try-with-resources closes the session once the mapper call returns, so the query
            // must return fully loaded results.
            try (SqlSession session = factory.openSession()) {
                return query.apply(session.getMapper(CipMapper.class));
            }
        }, () -> registry.refresh(NAMESPACE), "cip." + operation);
    }

    /**
     * Filled by MyBatis through the underscore-to-camel-case mapping set on the factory, so a
     * column tenant_id lands in tenantId.
     */
    @Data
    public static class SourceCipUserRow {
        private Long id;
        private String account;
        private String password;
        private String userId;
        private String username;
        private String tenantId;
        private Boolean isDelete;
    }

    @Data
    public static class SourceCipCloudAccountRow {
        private Long id;
        private String subjectId;
        private String cloudAccount;
    }
}
