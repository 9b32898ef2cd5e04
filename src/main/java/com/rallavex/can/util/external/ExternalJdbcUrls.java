package com.rallavex.can.util.external;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * 外部数据库 JDBC URL 构造工具类 —— 集中设置各种超时参数、SSL 配置等。
 */
public final class ExternalJdbcUrls {

    private ExternalJdbcUrls() {
    }

    /**
     * 构造 PostgreSQL JDBC URL，schema 默认为 public。
     *
     * @param host                主机名
     * @param port                端口号
     * @param database            数据库名
     * @param connectTimeoutSeconds 连接超时（秒）
     * @param socketTimeoutSeconds  socket 读取超时（秒）
     * @return JDBC URL
     */
    public static String postgres(String host, Integer port, String database,
                                  int connectTimeoutSeconds, int socketTimeoutSeconds) {
        // A null schema falls back to "public" in the overload below.
        return postgres(host, port, database, null, connectTimeoutSeconds, socketTimeoutSeconds);
    }

    public static String postgres(String host, Integer port, String database, String schema,
                                  int connectTimeoutSeconds, int socketTimeoutSeconds) {
        // A blank or whitespace-only schema becomes "public"; otherwise the trimmed value is
        // URL-encoded so characters such as & cannot break the query string.
        String effectiveSchema = schema != null && !schema.trim().isEmpty() ? schema.trim() : "public";
        // The PostgreSQL driver takes these timeouts in seconds, e.g. 10 and 60 give
        // connectTimeout=10&socketTimeout=60. A null port is written as 0, and host and database
        // are inserted without encoding.
        return String.format(
                "jdbc:postgresql://%s:%d/%s?connectTimeout=%d&socketTimeout=%d&tcpKeepAlive=true&currentSchema=%s",
                host, port == null ? 0 : port, database,
                connectTimeoutSeconds, socketTimeoutSeconds,
                URLEncoder.encode(effectiveSchema, StandardCharsets.UTF_8));
    }

    /**
     * 构造 MySQL JDBC URL。
     *
     * @param host                主机名
     * @param port                端口号
     * @param database            数据库名
     * @param connectTimeoutMs    连接超时（毫秒）
     * @param socketTimeoutMs     socket 读取超时（毫秒）
     * @return JDBC URL
     */
    public static String mysql(String host, Integer port, String database,
                               int connectTimeoutMs, int socketTimeoutMs) {
        // Unlike the PostgreSQL builder, the MySQL driver takes timeouts in milliseconds, e.g.
        // 10000 for ten seconds. A null port also becomes 0.
        return String.format(
                "jdbc:mysql://%s:%d/%s?useUnicode=true&characterEncoding=UTF-8"
                        + "&useSSL=false&serverTimezone=UTC&allowPublicKeyRetrieval=true"
                        + "&connectTimeout=%d&socketTimeout=%d&tcpKeepAlive=true",
                host, port == null ? 0 : port, database,
                connectTimeoutMs, socketTimeoutMs);
    }
}
