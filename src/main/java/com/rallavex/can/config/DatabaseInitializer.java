/*
 * On startup, makes sure a ./db directory exists and, when a JdbcTemplate bean is present, brings
 * the database in line with the classpath schema.sql. Each CREATE TABLE IF NOT EXISTS statement is
 * parsed into a table definition keyed by lowercase name. A missing table gets its statement run
 * as written. An existing table gets ADD COLUMN for each parsed column that
 * INFORMATION_SCHEMA.COLUMNS does not list. After all tables are handled, the file's ALTER TABLE
 * and then CREATE INDEX statements run, so they find the tables already there. Each statement
 * catches and logs its own failure, so one bad statement stops neither the rest nor startup.
 */
package com.rallavex.can.config;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * 数据库初始化器
 * 在应用启动时自动创建数据库目录和所有表
 */
@Component
public class DatabaseInitializer {
    
    private static final Logger logger = LoggerFactory.getLogger(DatabaseInitializer.class);
    
    /**
     * Optional injection: with no JdbcTemplate bean, init only creates the directory and skips
     * every table step.
     */
    @Autowired(required = false)
    private JdbcTemplate jdbcTemplate;
    
    /**
     * Runs once, after injection, so jdbcTemplate is already set or known to be absent.
     */
    @PostConstruct
    public void init() {
        // 创建数据库目录
        File dbDir = new File("./db");
        // The relative path resolves against the process working directory. A failed mkdirs is
        // only logged, and the table step still runs.
        if (!dbDir.exists()) {
            boolean created = dbDir.mkdirs();
            if (created) {
                logger.info("数据库目录创建成功: {}", dbDir.getAbsolutePath());
            } else {
                logger.error("数据库目录创建失败: {}", dbDir.getAbsolutePath());
            }
        }
        
        // 初始化数据库表
        if (jdbcTemplate != null) {
            // Catches failures that escape the per-statement handlers, for example a missing or
            // unreadable schema.sql, so startup continues.
            try {
                initializeAndMigrateTables();
                logger.info("数据库表初始化完成");
            } catch (Exception e) {
                logger.error("初始化数据库表失败: {}", e.getMessage(), e);
            }
        }
    }
    
    /**
     * 从 schema.sql 文件初始化和迁移数据库表
     */
    private void initializeAndMigrateTables() throws Exception {
        // getContentAsString throws when the resource is absent; the exception reaches the catch
        // in init.
        ClassPathResource resource = new ClassPathResource("schema.sql");
        String sql = resource.getContentAsString(StandardCharsets.UTF_8).trim();
        
        // 解析schema.sql，提取所有CREATE TABLE语句
        Map<String, TableDefinition> schemaDefinitions = parseCreateTableStatements(sql);
        
        // 对于每个表，检查如何处理
        for (Map.Entry<String, TableDefinition> entry : schemaDefinitions.entrySet()) {
            String tableName = entry.getKey();
            TableDefinition schemaDef = entry.getValue();
            
            // Tables are visited in the order they appear in schema.sql because the map is a
            // LinkedHashMap. A failed existence query reports false, and since the stored
            // statement always carries IF NOT EXISTS, running it against a table that does exist
            // is harmless.
            if (tableExists(tableName)) {
                // 表已存在，检查并添加缺失的列
                migrateTableIfNeeded(tableName, schemaDef);
            } else {
                // 表不存在，创建表
                createTable(schemaDef.createStatement);
            }
        }

        // 执行 schema.sql 中声明的 ALTER TABLE 语句（用于表结构迁移/补齐）
        executeAlterTableStatements(sql);

        // 执行 schema.sql 中声明的 CREATE INDEX 语句（若索引不存在则创建；已存在则跳过）
        executeIndexStatements(sql);
    }

    /**
     * 执行 schema.sql 中以 "ALTER TABLE" 开头的语句。
     * 
     * 说明：
     * - 既然 schema.sql 作为结构真相，就把 ALTER 的迁移逻辑也放在 schema.sql 中，避免 Java 里硬编码大量 ALTER。
     * - 这里采取“容错执行”：即使某条 ALTER 失败（比如列已存在），也不影响其它 ALTER；不中断应用启动。
     */
    private void executeAlterTableStatements(String schemaSql) {
        if (jdbcTemplate == null || schemaSql == null || schemaSql.trim().isEmpty()) {
            return;
        }

        // Each statement runs on its own, so a failure such as "column already exists" does not
        // stop the later ones.
        List<String> alterStatements = parseAlterTableStatements(schemaSql);
        for (String stmt : alterStatements) {
            String sql = stmt.trim();
            if (sql.isEmpty()) continue;
            try {
                jdbcTemplate.execute(sql);
                logger.info("执行ALTER TABLE成功: {}", summarizeStatement(sql));
            } catch (Exception e) {
                // 容错：H2 等数据库在列已存在时会抛错，这里只记录日志不中断启动
                logger.warn("执行ALTER TABLE失败(可忽略): {} - {}", summarizeStatement(sql), e.getMessage());
            }
        }
    }

    /**
     * 从 schema.sql 中解析出以 ALTER TABLE 开头的语句。
     */
    private List<String> parseAlterTableStatements(String sql) {
        List<String> result = new ArrayList<>();
        if (sql == null || sql.isEmpty()) return result;

        // 按行剥离以 '--' 开头的注释行和空行，再按分号拆分语句（字符串中的分号不做处理）
        StringBuilder sb = new StringBuilder(sql.length());
        for (String line : sql.split("\\R")) {
            String trimmed = line.trim();
            if (trimmed.startsWith("--")) {
                continue;
            }
            if (trimmed.isEmpty()) {
                continue;
            }
            sb.append(line).append('\n');
        }
        String cleaned = sb.toString();

        // Example: "ALTER TABLE t ADD COLUMN c INT;\nCREATE INDEX i ON t(c)" splits into two
        // parts, and only the first is kept. A "--" comment at the end of a code line is not
        // stripped and stays inside the statement text.
        String[] statements = cleaned.split(";");
        for (String part : statements) {
            String stmt = part.trim();
            if (stmt.isEmpty()) continue;
            // Uppercasing with Locale.ROOT makes the prefix test case-insensitive without
            // locale-specific letter mapping.
            String upper = stmt.toUpperCase(Locale.ROOT);
            if (upper.startsWith("ALTER TABLE")) {
                result.add(stmt);
            }
        }

        return result;
    }

    /**
     * 执行 schema.sql 中声明的 CREATE INDEX 语句。
     *
     * 说明：
     * - 索引属于“结构真相（Schema）”的一部分，因此索引的创建也应由 schema.sql 驱动，
     *   避免在 Java 中硬编码大量 CREATE INDEX，导致结构变更点分裂。
     * - 这里采取“容错执行”：
     *   1) 优先按原 SQL 执行（通常包含 IF NOT EXISTS）
     *   2) 若执行失败，则尝试去掉 IF NOT EXISTS 重试（兼容不同数据库/版本的行为差异）
     *   3) 即使创建失败，不中断应用启动（例如索引已存在但数据库不支持 IF NOT EXISTS）
     */
    private void executeIndexStatements(String schemaSql) {
        if (jdbcTemplate == null || schemaSql == null || schemaSql.trim().isEmpty()) {
            return;
        }

        // Uses the same comment-line stripping and semicolon split as the ALTER parser, keeping
        // only CREATE INDEX and CREATE UNIQUE INDEX statements.
        List<String> indexStatements = parseCreateIndexStatements(schemaSql);
        if (indexStatements.isEmpty()) {
            return;
        }

        for (String stmt : indexStatements) {
            String sql = stmt.trim();
            if (sql.isEmpty()) continue;
            try {
                jdbcTemplate.execute(sql);
                logger.info("创建索引成功: {}", summarizeStatement(sql));
            } catch (Exception e) {
                // 容错：有些数据库/版本不支持 IF NOT EXISTS，或者索引已存在但语法/错误信息不同。
                String retry = removeIfNotExistsForIndex(sql);
                // A retry happens only when the regex actually removed IF NOT EXISTS. Otherwise
                // the retry text equals the original and the first error is logged.
                if (!retry.equals(sql)) {
                    try {
                        jdbcTemplate.execute(retry);
                        logger.info("创建索引成功(降级重试): {}", summarizeStatement(retry));
                        // Skips the warning, because the retried form succeeded.
                        continue;
                    } catch (Exception ignore) {
                        // ignore, fallthrough to warn
                    }
                }
                // The logged message is the original statement's error, not the retry's.
                logger.warn("创建索引失败(可忽略，可能已存在): {} - {}", summarizeStatement(sql), e.getMessage());
            }
        }
    }

    /**
     * 从 schema.sql 中解析出 CREATE INDEX / CREATE UNIQUE INDEX 语句。
     */
    private List<String> parseCreateIndexStatements(String sql) {
        List<String> result = new ArrayList<>();
        if (sql == null || sql.isEmpty()) return result;

        // 行级剥离以 '--' 开头的注释行和空行，再按分号拆分语句
        StringBuilder sb = new StringBuilder(sql.length());
        for (String line : sql.split("\\R")) {
            String trimmed = line.trim();
            if (trimmed.startsWith("--")) {
                continue;
            }
            if (trimmed.isEmpty()) {
                continue;
            }
            sb.append(line).append('\n');
        }
        String cleaned = sb.toString();

        String[] statements = cleaned.split(";");
        for (String part : statements) {
            String stmt = part.trim();
            if (stmt.isEmpty()) continue;
            String upper = stmt.toUpperCase(Locale.ROOT);
            if (upper.startsWith("CREATE INDEX") || upper.startsWith("CREATE UNIQUE INDEX")) {
                result.add(stmt);
            }
        }
        return result;
    }

    /**
     * Example: "create unique index if not exists idx_a on t(a)" becomes "CREATE UNIQUE INDEX
     * idx_a on t(a)". When UNIQUE is absent, the unmatched group $1 is replaced with nothing,
     * giving "CREATE INDEX ...". A null input yields "".
     */
    private String removeIfNotExistsForIndex(String sql) {
        if (sql == null) return "";
        // 仅对 CREATE INDEX/CREATE UNIQUE INDEX 做降级
        return sql.replaceAll("(?i)CREATE\\s+(UNIQUE\\s+)?INDEX\\s+IF\\s+NOT\\s+EXISTS\\s+", "CREATE $1INDEX ");
    }

    /**
     * Collapses every run of whitespace to one space, so multi-line SQL logs on one line. Text
     * longer than 160 characters becomes its first 157 characters plus "...", which is exactly
     * 160.
     */
    private String summarizeStatement(String sql) {
        String s = sql == null ? "" : sql.trim().replaceAll("\\s+", " ");
        if (s.length() <= 160) return s;
        return s.substring(0, 157) + "...";
    }
    
    /**
     * 检查表是否存在
     */
    private boolean tableExists(String tableName) {
        try {
            // The name comparison is case-insensitive and has no schema filter, so a same-named
            // table in any visible schema counts as existing.
            String sql = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME) = ?";
            Integer count = jdbcTemplate.queryForObject(sql, Integer.class, tableName.toUpperCase());
            return count != null && count > 0;
        } catch (Exception e) {
            // 查询失败也返回false，让后续代码处理
            return false;
        }
    }
    
    /**
     * 创建表
     */
    private void createTable(String createStatement) {
        // Failure is logged and not rethrown, so the remaining tables, ALTERs and indexes are
        // still processed.
        try {
            jdbcTemplate.execute(createStatement);
            logger.info("创建表成功: {}", extractTableName(createStatement));
        } catch (Exception e) {
            logger.error("创建表失败: {}", e.getMessage());
        }
    }
    
    /**
     * 迁移表结构（添加缺失的列）
     */
    private void migrateTableIfNeeded(String tableName, TableDefinition schemaDef) {
        try {
            // 获取现有表的列信息
            Map<String, ColumnInfo> existingColumns = getExistingColumns(tableName);
            
            // 对比列定义并生成ALTER TABLE语句
            List<String> alterStatements = generateAlterStatements(tableName, existingColumns, schemaDef.columns);
            
            // 执行ALTER TABLE语句
            for (String alterSql : alterStatements) {
                try {
                    // Each generated ADD COLUMN runs separately; one failure leaves the other
                    // columns to be tried.
                    jdbcTemplate.execute(alterSql);
                    logger.info("执行表结构变更: {}", alterSql);
                } catch (Exception e) {
                    logger.warn("执行表结构变更失败: {} - {}", alterSql, e.getMessage());
                }
            }
            
            if (alterStatements.isEmpty()) {
                logger.debug("表 {} 结构无需更新", tableName);
            }
        } catch (Exception e) {
            logger.error("迁移表结构失败: {} - {}", tableName, e.getMessage());
        }
    }
    
    /**
     * 获取表的现有列信息
     */
    private Map<String, ColumnInfo> getExistingColumns(String tableName) {
        // Keys are lowercase column names in ordinal order. generateAlterStatements compares by
        // key only.
        Map<String, ColumnInfo> columns = new LinkedHashMap<>();
        String sql = "SELECT COLUMN_NAME, DATA_TYPE, CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION, " +
                     "IS_NULLABLE, COLUMN_DEFAULT " +
                     "FROM INFORMATION_SCHEMA.COLUMNS " +
                     "WHERE UPPER(TABLE_NAME) = ? " +
                     "ORDER BY ORDINAL_POSITION";
        
        jdbcTemplate.query(sql, (rs) -> {
            String columnName = rs.getString("COLUMN_NAME").toLowerCase();
            String dataType = rs.getString("DATA_TYPE");
            
            // 安全地获取 CHARACTER_MAXIMUM_LENGTH，可能不存在或为null
            Long charMaxLength = null;
            // getObject is checked first because getLong returns 0 for SQL NULL. This keeps "no
            // length" as null rather than 0.
            try {
                Object charMaxLengthObj = rs.getObject("CHARACTER_MAXIMUM_LENGTH");
                if (charMaxLengthObj != null) {
                    charMaxLength = rs.getLong("CHARACTER_MAXIMUM_LENGTH");
                }
            } catch (Exception e) {
                // 字段不存在或无法获取，保持为null
            }
            
            // 安全地获取 NUMERIC_PRECISION
            Long numericPrecision = null;
            try {
                Object numericPrecisionObj = rs.getObject("NUMERIC_PRECISION");
                if (numericPrecisionObj != null) {
                    numericPrecision = rs.getLong("NUMERIC_PRECISION");
                }
            } catch (Exception e) {
                // 字段不存在或无法获取，保持为null
            }
            
            String isNullable = rs.getString("IS_NULLABLE");
            String columnDefault = rs.getString("COLUMN_DEFAULT");
            
            // nullable is true only when IS_NULLABLE is exactly "YES".
            columns.put(columnName, new ColumnInfo(
                columnName, dataType, charMaxLength, numericPrecision,
                "YES".equals(isNullable), columnDefault
            ));
        }, tableName.toUpperCase());
        
        return columns;
    }
    
    /**
     * 生成ALTER TABLE语句
     */
    private List<String> generateAlterStatements(String tableName, 
                                                 Map<String, ColumnInfo> existingColumns,
                                                 Map<String, ColumnDefinition> schemaColumns) {
        List<String> alterStatements = new ArrayList<>();
        
        // 找出需要添加的列
        for (Map.Entry<String, ColumnDefinition> entry : schemaColumns.entrySet()) {
            String columnName = entry.getKey();
            ColumnDefinition columnDef = entry.getValue();
            
            // Example: the schema lists "remark VARCHAR(255) DEFAULT ''" and the table lacks
            // remark, giving "ALTER TABLE task_error_rule ADD COLUMN remark VARCHAR(255) DEFAULT
            // ''". The definition text is reused verbatim, including NOT NULL or DEFAULT clauses.
            if (!existingColumns.containsKey(columnName.toLowerCase())) {
                // 列不存在，生成ADD COLUMN语句
                String alterSql = String.format("ALTER TABLE %s ADD COLUMN %s %s",
                    tableName, columnName, columnDef.fullDefinition);
                alterStatements.add(alterSql);
            }
        }
        
        // 只补齐缺失的列，不处理多余的列
        
        return alterStatements;
    }
    
    /**
     * 解析schema.sql中的CREATE TABLE语句
     */
    private Map<String, TableDefinition> parseCreateTableStatements(String sql) {
        // Keyed by lowercase table name; a table declared twice keeps the later definition.
        Map<String, TableDefinition> definitions = new LinkedHashMap<>();
        
        // 匹配CREATE TABLE语句
        Pattern tablePattern = Pattern.compile(
            "CREATE\\s+TABLE\\s+IF\\s+NOT\\s+EXISTS\\s+(\\w+)\\s*\\(([^;]+)\\)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL
        );
        
        // Only CREATE TABLE IF NOT EXISTS is recognised. Greedy [^;]+ backtracks to the last ')'
        // before the next ';'. Example: "CREATE TABLE IF NOT EXISTS t (id INT, v DECIMAL(10,2));"
        // gives group 1 "t" and group 2 "id INT, v DECIMAL(10,2)". A semicolon inside the body
        // ends the match early.
        Matcher matcher = tablePattern.matcher(sql);
        while (matcher.find()) {
            String tableName = matcher.group(1).toLowerCase();
            String columnsStr = matcher.group(2);
            // The whole match, without the trailing semicolon, is the statement later run for a
            // missing table.
            String fullStatement = matcher.group(0);
            
            Map<String, ColumnDefinition> columns = parseColumns(columnsStr);
            definitions.put(tableName, new TableDefinition(tableName, fullStatement, columns));
        }
        
        return definitions;
    }
    
    /**
     * 解析列定义（支持多行语句）
     */
    private Map<String, ColumnDefinition> parseColumns(String columnsStr) {
        Map<String, ColumnDefinition> columns = new LinkedHashMap<>();
        
        // 先剥离独立行注释和空行
        columnsStr = stripStandaloneLineComments(columnsStr);

        // 按逗号分割列定义，但要注意括号内的逗号（如VARCHAR(255)）
        List<String> columnDefs = splitColumnDefinitions(columnsStr);
        
        for (String colDef : columnDefs) {
            colDef = colDef.trim();
            if (colDef.isEmpty()) {
                continue;
            }
            
            // 跳过PRIMARY KEY、FOREIGN KEY、CHECK等约束定义（按整词匹配，check_time 等列名不算）
            String upperDef = colDef.toUpperCase();
            // Splitting on whitespace or '(' isolates the first word. "UNIQUE(code)" yields
            // "UNIQUE" and is skipped, while "check_time TIMESTAMP" yields "CHECK_TIME" and is
            // kept as a column. PRIMARY KEY and FOREIGN KEY are tested as two-word prefixes.
            String firstWord = upperDef.split("[\\s(]", 2)[0];
            if (firstWord.equals("CONSTRAINT") || 
                upperDef.startsWith("PRIMARY KEY") || 
                firstWord.equals("UNIQUE") ||
                upperDef.startsWith("FOREIGN KEY") ||
                firstWord.equals("CHECK") ||
                firstWord.equals("INDEX")) {
                continue;
            }
            
            // 提取列名（第一个单词，去除可能的换行符）
            String[] parts = colDef.split("\\s+", 2);
            // An entry with no text after its first word has no definition to reuse and is
            // dropped.
            if (parts.length >= 2) {
                String columnName = parts[0].toLowerCase();
                String definition = parts[1];
                columns.put(columnName, new ColumnDefinition(columnName, definition));
            }
        }
        
        return columns;
    }

    /**
     * 删除“独立行”的 SQL 注释（以 -- 开头）。
     *
     * 注意：
     * - 只处理行首是 '--' 的情况，避免误伤类似 DEFAULT '--' 这类内容（虽然不常见）
     * - 用于初始化器解析 schema.sql 时把注释从列定义串里剥离掉，避免 split(',') 被注释文本污染
     */
    private String stripStandaloneLineComments(String sql) {
        // Null or empty input gives "", which later parses to no columns.
        if (sql == null || sql.isEmpty()) return "";
        StringBuilder sb = new StringBuilder(sql.length());
        for (String line : sql.split("\\R")) {
            String trimmed = line.trim();
            if (trimmed.startsWith("--")) {
                continue;
            }
            if (trimmed.isEmpty()) {
                continue;
            }
            sb.append(line).append('\n');
        }
        return sb.toString();
    }
    
    /**
     * 分割列定义（处理括号内的逗号）
     */
    private List<String> splitColumnDefinitions(String columnsStr) {
        // Commas split entries only at parenthesis depth zero. Example: "a DECIMAL(10,2), b INT"
        // yields ["a DECIMAL(10,2)", "b INT"].
        List<String> result = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        int parenDepth = 0;
        
        for (char c : columnsStr.toCharArray()) {
            if (c == '(') {
                parenDepth++;
                current.append(c);
            } else if (c == ')') {
                parenDepth--;
                current.append(c);
            } else if (c == ',' && parenDepth == 0) {
                result.add(current.toString().trim());
                current = new StringBuilder();
            } else {
                current.append(c);
            }
        }
        
        // Adds the last entry, which has no comma after it.
        if (current.length() > 0) {
            result.add(current.toString().trim());
        }
        
        return result;
    }
    
    /**
     * 从CREATE TABLE语句中提取表名
     */
    private String extractTableName(String createStatement) {
        // Returns the name with its original case, or "unknown"; the result is used only in the
        // success log.
        Pattern pattern = Pattern.compile(
            "CREATE\\s+TABLE\\s+IF\\s+NOT\\s+EXISTS\\s+(\\w+)",
            Pattern.CASE_INSENSITIVE
        );
        Matcher matcher = pattern.matcher(createStatement);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "unknown";
    }
    
    // 内部类：表定义
    private static class TableDefinition {
        /**
         * createStatement is the matched CREATE TABLE text, run unchanged when the table is
         * missing. columns are keyed by lowercase name, in declaration order.
         */
        String tableName;
        String createStatement;
        Map<String, ColumnDefinition> columns;
        
        TableDefinition(String tableName, String createStatement, Map<String, ColumnDefinition> columns) {
            this.tableName = tableName;
            this.createStatement = createStatement;
            this.columns = columns;
        }
    }
    
    // 内部类：列定义
    private static class ColumnDefinition {
        String name;
        /**
         * Everything after the column name, such as "VARCHAR(255) NOT NULL DEFAULT ''", used
         * verbatim after ADD COLUMN.
         */
        String fullDefinition;
        
        ColumnDefinition(String name, String fullDefinition) {
            this.name = name;
            this.fullDefinition = fullDefinition;
        }
    }
    
    // 内部类：数据库列信息
    private static class ColumnInfo {
        /**
         * One INFORMATION_SCHEMA.COLUMNS row. charMaxLength and numericPrecision stay null when
         * the database reports NULL or lacks the column.
         */
        String name;
        String dataType;
        Long charMaxLength;
        Long numericPrecision;
        boolean nullable;
        String defaultValue;
        
        ColumnInfo(String name, String dataType, Long charMaxLength, Long numericPrecision,
                   boolean nullable, String defaultValue) {
            this.name = name;
            this.dataType = dataType;
            this.charMaxLength = charMaxLength;
            this.numericPrecision = numericPrecision;
            this.nullable = nullable;
            this.defaultValue = defaultValue;
        }
    }
}
