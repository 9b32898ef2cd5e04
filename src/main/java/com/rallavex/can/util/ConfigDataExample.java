/*
 * Prints to standard output a reference of how configuration parameters are stored in the
 * config_parameter table, one row per parameter. The tool works in three steps: record listings
 * for four parameters, matching INSERT statements, then the table definition and summary notes.
 * Only the dbConfig value is computed, by serializing a DatabaseConfig with Jackson. Every other
 * value, id and note is a hard-coded string, so the record listing, INSERT block and summary must
 * be edited together to stay consistent.
 */
package com.rallavex.can.util;

import com.rallavex.can.dto.DatabaseConfig;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

/**
 * 配置项表数据存储示例
 * 展示每个配置项在表中存储的数据格式
 */
public class ConfigDataExample {

    /**
     * A standalone entry point: it creates no Spring context and connects to no database, so
     * everything printed is text only.
     */
    public static void main(String[] args) {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            // The pretty printer makes the dbConfig JSON multi-line, and that same string is
            // reused unchanged inside the INSERT statement further down.
            ObjectWriter writer = objectMapper.writerWithDefaultPrettyPrinter();
            
            System.out.println("=".repeat(80));
            System.out.println("配置项表 (config_parameter) 存储数据示例");
            System.out.println("=".repeat(80));
            System.out.println();
            
            // 1. maxDelayDeviation 配置项
            System.out.println("【示例1】maxDelayDeviation 参数");
            System.out.println("-".repeat(80));
            System.out.println("表记录：");
            // Ids 1 to 4 printed in these listings are repeated literally in the INSERT rows below
            // and are not generated.
            System.out.println("  id: 1");
            System.out.println("  param_name: 'maxDelayDeviation'");
            System.out.println("  param_value: '10'");
            System.out.println("  created_time: 2024-01-07 10:00:00");
            System.out.println("  updated_time: 2024-01-07 10:00:00");
            System.out.println();
            
            // 2. historyRetentionDays 配置项
            System.out.println("【示例2】historyRetentionDays 参数");
            System.out.println("-".repeat(80));
            System.out.println("表记录：");
            System.out.println("  id: 2");
            System.out.println("  param_name: 'historyRetentionDays'");
            // The value is printed exactly as stored text, with no interpretation given anywhere
            // in this program.
            System.out.println("  param_value: '-1'");
            System.out.println("  created_time: 2024-01-07 10:00:00");
            System.out.println("  updated_time: 2024-01-07 10:00:00");
            System.out.println();
            
            // 3. incrementalSyncWindow 配置项
            System.out.println("【示例3】incrementalSyncWindow 参数");
            System.out.println("-".repeat(80));
            System.out.println("表记录：");
            System.out.println("  id: 3");
            System.out.println("  param_name: 'incrementalSyncWindow'");
            System.out.println("  param_value: '2'");
            System.out.println("  created_time: 2024-01-07 10:00:00");
            System.out.println("  updated_time: 2024-01-07 10:00:00");
            System.out.println();
            
            // 4. dbConfig 配置项（JSON格式）
            System.out.println("【示例4】dbConfig 参数（数据库配置）");
            System.out.println("-".repeat(80));
            System.out.println("表记录：");
            System.out.println("  id: 4");
            System.out.println("  param_name: 'dbConfig'");
            System.out.println("  param_value: (JSON格式，见下方)");
            System.out.println("  created_time: 2024-01-07 10:00:00");
            System.out.println("  updated_time: 2024-01-07 10:00:00");
            System.out.println();
            
            // 构建 DatabaseConfig 对象
            DatabaseConfig databaseConfig = new DatabaseConfig();
            databaseConfig.setDbType("PostgreDB");
            databaseConfig.setHost("localhost");
            databaseConfig.setPort(5432);
            databaseConfig.setDatabase("can_db");
            databaseConfig.setUsername("postgres");
            databaseConfig.setPassword("password123");
            
            // 转换为JSON字符串（param_value存储的内容）
            String databaseConfigJson = writer.writeValueAsString(databaseConfig);
            System.out.println("param_value 存储的JSON内容：");
            System.out.println(databaseConfigJson);
            System.out.println();
            
            // 5. 完整数据示例
            System.out.println("=".repeat(80));
            System.out.println("完整的表数据示例（SQL INSERT语句格式）");
            System.out.println("=".repeat(80));
            System.out.println();
            
            // maxDelayDeviation
            System.out.println("-- maxDelayDeviation");
            // The first three INSERT rows repeat the values from the listings above as fixed
            // strings. Changing a value in one place requires changing it in the other.
            System.out.println("INSERT INTO config_parameter (id, param_name, param_value, created_time, updated_time) VALUES");
            System.out.println("(1, 'maxDelayDeviation', '10', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP);");
            System.out.println();
            
            // historyRetentionDays
            System.out.println("-- historyRetentionDays");
            System.out.println("INSERT INTO config_parameter (id, param_name, param_value, created_time, updated_time) VALUES");
            System.out.println("(2, 'historyRetentionDays', '-1', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP);");
            System.out.println();
            
            // incrementalSyncWindow
            System.out.println("-- incrementalSyncWindow");
            System.out.println("INSERT INTO config_parameter (id, param_name, param_value, created_time, updated_time) VALUES");
            System.out.println("(3, 'incrementalSyncWindow', '2', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP);");
            System.out.println();
            
            // dbConfig
            System.out.println("-- dbConfig");
            System.out.println("INSERT INTO config_parameter (id, param_name, param_value, created_time, updated_time) VALUES");
            // Single quotes inside the JSON are doubled to keep the SQL string literal well
            // formed: a value containing it's would be printed as it''s. Line breaks from the
            // pretty printer remain inside the literal.
            System.out.println("(4, 'dbConfig', '" + databaseConfigJson.replace("'", "''") + "', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP);");
            System.out.println();
            
            // 6. 表结构说明
            System.out.println("=".repeat(80));
            System.out.println("表结构说明");
            System.out.println("=".repeat(80));
            System.out.println();
            // The UNIQUE constraint on param_name is what ties each parameter to exactly one row,
            // matching the one-record-per-parameter rule in the notes.
            System.out.println("CREATE TABLE config_parameter (");
            System.out.println("    id BIGINT PRIMARY KEY AUTO_INCREMENT,");
            System.out.println("    param_name VARCHAR(100) NOT NULL UNIQUE,");
            System.out.println("    param_value TEXT,");
            System.out.println("    created_time TIMESTAMP,");
            System.out.println("    updated_time TIMESTAMP");
            System.out.println(");");
            System.out.println();
            System.out.println("=".repeat(80));
            // The notes restate the stored values as literals, so they also need updating whenever
            // a sample value above changes.
            System.out.println("说明：");
            System.out.println("1. 每个配置参数单独存储为一条记录：");
            System.out.println("   - maxDelayDeviation: 存储值为 '10'");
            System.out.println("   - historyRetentionDays: 存储值为 '-1'");
            System.out.println("   - incrementalSyncWindow: 存储值为 '2'");
            System.out.println("   - dbConfig: 存储值为JSON格式的数据库配置");
            System.out.println("2. 每个配置项对应表中的一条记录");
            System.out.println("3. 数据库配置以JSON格式存储在 dbConfig 参数中");
            System.out.println("=".repeat(80));
            
        } catch (Exception e) {
            // Any failure is printed to standard error and main then returns normally, leaving
            // whatever was already printed in place.
            e.printStackTrace();
        }
    }
}
