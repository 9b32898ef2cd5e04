/*
 * Builds MyBatis session factories for databases configured at run time, each backed by its own
 * PooledDataSource, and returns the pool together with the factory so callers can shut its
 * connections down later. build does the shared work: a pool with credentials and an
 * idle-connection ping, then an Environment and Configuration, optional customisation and mapper
 * registration, then the factory. buildPostgres and buildMySql only produce the JDBC URL through
 * ExternalJdbcUrls and pick the driver class before delegating to build. Callers use factory() to
 * open sessions and closeQuietly to release the pool.
 */
package com.rallavex.can.util.external;

import com.rallavex.can.dto.DatabaseConfig;

import java.util.function.Consumer;

import org.apache.ibatis.datasource.pooled.PooledDataSource;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;

public final class ExternalMyBatisSessionFactory {

    private static final int POOL_PING_IDLE_MILLIS = 30_000;

    private final SqlSessionFactory factory;
    /**
     * The same pool the factory's Environment uses, kept here so closeQuietly can reach it.
     */
    private final PooledDataSource dataSource;

    public ExternalMyBatisSessionFactory(SqlSessionFactory factory, PooledDataSource dataSource) {
        this.factory = factory;
        this.dataSource = dataSource;
    }

    public SqlSessionFactory factory() {
        return factory;
    }

    public void closeQuietly() {
        try {
            if (dataSource != null) {
                // forceCloseAll closes the pool's active and idle connections; exceptions are
                // swallowed so a cleanup loop over many holders keeps going.
                dataSource.forceCloseAll();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * 构建外部数据库 SqlSessionFactory 的通用方法。
     *
     * 连接池自检：idle > POOL_PING_IDLE_MILLIS 的连接在借出前会执行 SELECT 1 验证，
     * 失效的连接会被自动弃用并重建，避免"池里有死连接"导致的下一次 SQL 执行报错。
     *
     * @param environmentId Mybatis environment id
     * @param driver JDBC driver class
     * @param jdbcUrl JDBC URL
     * @param config 数据库配置（用户名/密码）
     * @param configurer 可选：对 Configuration 进一步配置
     * @param mapperTypes 可选：直接注册的 mapper 类型
     */
    public static ExternalMyBatisSessionFactory build(String environmentId,
                                                      String driver,
                                                      String jdbcUrl,
                                                      DatabaseConfig config,
                                                      Consumer<Configuration> configurer,
                                                      Class<?>... mapperTypes) {
        PooledDataSource dataSource = new PooledDataSource();
        dataSource.setDriver(driver);
        dataSource.setUrl(jdbcUrl);
        // A null config leaves the credentials null instead of failing here.
        dataSource.setUsername(config == null ? null : config.getUsername());
        dataSource.setPassword(config == null ? null : config.getPassword());

        // 连接池自检：默认启用，空闲 >30s 的连接在借出前 SELECT 1 探测
        try {
            dataSource.setPoolPingEnabled(true);
            dataSource.setPoolPingQuery("SELECT 1");
            dataSource.setPoolPingConnectionsNotUsedFor(POOL_PING_IDLE_MILLIS);
        } catch (Throwable ignored) {
            // 设置失败不阻断构建
        }

        // JdbcTransactionFactory makes sessions commit and roll back on the JDBC connection
        // itself.
        Environment environment = new Environment(environmentId, new JdbcTransactionFactory(), dataSource);
        Configuration configuration = new Configuration(environment);
        // The configurer sees the Configuration before any mapper in mapperTypes is added and
        // before the factory is built.
        if (configurer != null) {
            configurer.accept(configuration);
        }
        if (mapperTypes != null) {
            for (Class<?> type : mapperTypes) {
                // Null entries in the varargs array are skipped.
                if (type != null) {
                    configuration.addMapper(type);
                }
            }
        }
        // The pool opens connections lazily, so a wrong URL or credential surfaces on the first
        // session rather than here.
        SqlSessionFactory factory = new SqlSessionFactoryBuilder().build(configuration);
        return new ExternalMyBatisSessionFactory(factory, dataSource);
    }

    /**
     * PostgreSQL 变体。
     *
     * @param environmentId     Mybatis environment id
     * @param config            数据库配置
     * @param connectTimeoutSeconds 连接超时（秒）
     * @param socketTimeoutSeconds  socket 读取超时（秒）
     * @param configurer 可选配置回调
     * @param mapperTypes 可选 mapper 类
     */
    public static ExternalMyBatisSessionFactory buildPostgres(String environmentId,
                                                               DatabaseConfig config,
                                                               int connectTimeoutSeconds,
                                                               int socketTimeoutSeconds,
                                                               Consumer<Configuration> configurer,
                                                               Class<?>... mapperTypes) {
        // config is read directly here, so these variants need a non-null config; a blank schema
        // becomes public in the URL's currentSchema.
        String url = ExternalJdbcUrls.postgres(config.getHost(), config.getPort(), config.getDatabase(),
                config.getSchema(), connectTimeoutSeconds, socketTimeoutSeconds);
        // Timeouts reach the URL unchanged, in seconds for PostgreSQL.
        return build(environmentId, "org.postgresql.Driver", url, config, configurer, mapperTypes);
    }

    /**
     * MySQL 变体。
     *
     * @param environmentId     Mybatis environment id
     * @param config            数据库配置
     * @param connectTimeoutMs  连接超时（毫秒）
     * @param socketTimeoutMs   socket 读取超时（毫秒）
     * @param configurer 可选配置回调
     * @param mapperTypes 可选 mapper 类
     */
    public static ExternalMyBatisSessionFactory buildMySql(String environmentId,
                                                            DatabaseConfig config,
                                                            int connectTimeoutMs,
                                                            int socketTimeoutMs,
                                                            Consumer<Configuration> configurer,
                                                            Class<?>... mapperTypes) {
        // MySQL timeouts are in milliseconds and the URL carries no schema.
        String url = ExternalJdbcUrls.mysql(config.getHost(), config.getPort(), config.getDatabase(),
                connectTimeoutMs, socketTimeoutMs);
        return build(environmentId, "com.mysql.cj.jdbc.Driver", url, config, configurer, mapperTypes);
    }
}
