/*
 * Runs the query-log aggregate queries against an external database whose connection settings come
 * from ConfigService. Each public select hands a lambda to execute, which checks the config,
 * chooses the MySQL or PostgreSQL mapper from dbType and gets or builds a session factory cached
 * under the queryLog namespace. It then opens one session for that call and applies the lambda to
 * the mapper. The work runs through ExternalDbRetry, with refresh passed as the recovery step and
 * "queryLog." plus the operation name as its label.
 */
package com.rallavex.can.service;

import com.rallavex.can.dto.DatabaseConfig;
import com.rallavex.can.dto.QueryLogDailyAccAgg;
import com.rallavex.can.dto.QueryLogDailyAgg;
import com.rallavex.can.dto.QueryLogDailyAnalysisViewAgg;
import com.rallavex.can.dto.QueryLogDailyDimensionAgg;
import com.rallavex.can.dto.QueryLogDailyMetricAgg;
import com.rallavex.can.dto.QueryLogDailyMetricDimCo;
import com.rallavex.can.dto.QueryLogMinutelyAgg;
import com.rallavex.can.mapper.querylog.QueryLogMapper;
import com.rallavex.can.mapper.querylog.QueryLogMySqlMapper;
import com.rallavex.can.mapper.querylog.QueryLogPgMapper;
import com.rallavex.can.util.external.ExternalDbRetry;
import com.rallavex.can.util.external.ExternalMyBatisSessionFactory;
import com.rallavex.can.util.external.ExternalMyBatisSessionFactoryRegistry;

import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.stereotype.Service;

/**
 * Reads the query-log aggregates from the outside query-log database (queryLogDbConfig). Times are
 * "yyyy-MM-dd HH:mm:ss". An incomplete config throws rather than answering an empty list.
 */
@Service
public class QueryLogService {
    /**
     * Registry key shared by refresh and getFactory, so a refresh reaches the same factory that
     * execute uses.
     */
    private static final String NAMESPACE = "queryLog";
    private static final int CONNECT_TIMEOUT_SECONDS = 10;
    /**
     * A ten-minute socket timeout, against a ten-second connect timeout.
     */
    private static final int SOCKET_TIMEOUT_SECONDS = 600;

    private final ConfigService configService;
    private final ExternalMyBatisSessionFactoryRegistry registry;

    public QueryLogService(ConfigService configService, ExternalMyBatisSessionFactoryRegistry registry) {
        this.configService = configService;
        this.registry = registry;
    }

    public void refresh() {
        registry.refresh(NAMESPACE);
    }

    public List<QueryLogDailyAgg> selectDailyAgg(String startInclusive, String endInclusive) {
        return execute("selectDailyAgg", m -> m.selectDailyAgg(startInclusive, endInclusive));
    }

    public List<QueryLogMinutelyAgg> selectMinutelyAgg(String start, String endExclusive) {
        return execute("selectMinutelyAgg", m -> m.selectMinutelyAgg(start, endExclusive));
    }

    public List<QueryLogDailyMetricAgg> selectDailyMetricAgg(String start, String endExclusive) {
        return execute("selectDailyMetricAgg", m -> m.selectDailyMetricAgg(start, endExclusive));
    }

    public List<QueryLogDailyDimensionAgg> selectDailyDimensionAgg(String start, String endExclusive) {
        return execute("selectDailyDimensionAgg", m -> m.selectDailyDimensionAgg(start, endExclusive));
    }

    public List<QueryLogDailyAnalysisViewAgg> selectDailyAnalysisViewAgg(String start, String endExclusive) {
        return execute("selectDailyAnalysisViewAgg", m -> m.selectDailyAnalysisViewAgg(start, endExclusive));
    }

    public List<QueryLogDailyAccAgg> selectDailyAccAgg(String start, String endExclusive) {
        return execute("selectDailyAccAgg", m -> m.selectDailyAccAgg(start, endExclusive));
    }

    public List<QueryLogDailyMetricDimCo> selectDailyMetricDimCo(String start, String endExclusive) {
        return execute("selectDailyMetricDimCo", m -> m.selectDailyMetricDimCo(start, endExclusive));
    }

    private <T> T execute(String operation, Function<QueryLogMapper, T> query) {
        // The config is read again on each call rather than held in a field.
        DatabaseConfig cfg = configService.getQueryLogDatabaseConfig();
        // Uses SemanticService's rule: host, database, username and password must have text and
        // the port must be positive.
        if (!SemanticService.isComplete(cfg)) {
            throw new IllegalStateException("查询日志数据库配置不完整");
        }
        // A dbType containing "mysql" or "doris", in any case, picks the MySQL mapper; anything
        // else, including null, picks PostgreSQL.
        boolean mysql = isMySql(cfg.getDbType());
        Class<? extends QueryLogMapper> mapperType = mysql ? QueryLogMySqlMapper.class : QueryLogPgMapper.class;
        return ExternalDbRetry.executeWithRetry(() -> {
            // The supplier builds a factory for the registry; the MySQL builder is given
            // milliseconds (10000 and 600000), while the PostgreSQL builder is given seconds (10
            // and 600).
            SqlSessionFactory factory = registry.getFactory(NAMESPACE, cfg.getDbType(), cfg, () -> mysql
                    ? ExternalMyBatisSessionFactory.buildMySql(NAMESPACE, cfg, CONNECT_TIMEOUT_SECONDS * 1000,
                    SOCKET_TIMEOUT_SECONDS * 1000, c -> c.setMapUnderscoreToCamelCase(true), mapperType)
                    : ExternalMyBatisSessionFactory.buildPostgres(NAMESPACE, cfg, CONNECT_TIMEOUT_SECONDS,
                    SOCKET_TIMEOUT_SECONDS, c -> c.setMapUnderscoreToCamelCase(true), mapperType));
            // The session is closed after each call, even on exception, so the lambda must finish
            // reading its results inside it.
            try (SqlSession session = factory.openSession()) {
                return query.apply(QueryLogMapper.from(session, mapperType));
            }
        }, this::refresh, "queryLog." + operation);
    }

    private static boolean isMySql(String dbType) {
        String type = dbType == null ? "" : dbType.toLowerCase(Locale.ROOT);
        return type.contains("mysql") || type.contains("doris");
    }
}
