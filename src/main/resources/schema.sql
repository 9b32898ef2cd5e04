-- Local H2 tables. DatabaseInitializer creates each missing table and adds missing columns;
-- ALTER TABLE and CREATE INDEX statements run at every start. No semicolon inside a table body.

-- == settings ==
CREATE TABLE IF NOT EXISTS config_parameter (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    param_name VARCHAR(200) NOT NULL UNIQUE,
    param_value TEXT,
    created_time TIMESTAMP,
    updated_time TIMESTAMP
);

CREATE TABLE IF NOT EXISTS task_error_rule (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    keyword VARCHAR(1000) NOT NULL,
    error_type VARCHAR(200) NOT NULL,
    match_mode VARCHAR(20) DEFAULT 'CONTAINS',
    priority INT,
    enabled BOOLEAN DEFAULT TRUE,
    remark VARCHAR(500),
    gmt_create TIMESTAMP,
    gmt_update TIMESTAMP NULL
);
-- == end settings ==

-- == alerts ==
-- == end alerts ==

-- == middleware ==
CREATE TABLE IF NOT EXISTS middleware_target (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(200),
    middleware_type VARCHAR(50),
    datasource_id BIGINT,
    environment VARCHAR(100),
    label_selector VARCHAR(2000),
    enabled BOOLEAN,
    remark VARCHAR(500),
    gmt_create TIMESTAMP,
    gmt_update TIMESTAMP
);

CREATE TABLE IF NOT EXISTS middleware_metric_template (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    middleware_type VARCHAR(50),
    metric_key VARCHAR(100),
    metric_name VARCHAR(200),
    promql_template TEXT,
    unit VARCHAR(32),
    enabled BOOLEAN,
    remark VARCHAR(500),
    gmt_create TIMESTAMP,
    gmt_update TIMESTAMP,
    UNIQUE (middleware_type, metric_key)
);

CREATE TABLE IF NOT EXISTS middleware_monitor_section (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    middleware_type VARCHAR(50) UNIQUE,
    title VARCHAR(200),
    datasource_id BIGINT,
    labels_json TEXT,
    label_config_json TEXT,
    label_selector VARCHAR(2000),
    order_no INT,
    enabled BOOLEAN,
    remark VARCHAR(500),
    gmt_create TIMESTAMP,
    gmt_update TIMESTAMP
);

CREATE TABLE IF NOT EXISTS middleware_monitor_chart (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    middleware_type VARCHAR(50),
    title VARCHAR(200),
    datasource_id BIGINT,
    chart_type VARCHAR(32),
    promql TEXT,
    queries_json TEXT,
    table_join_labels VARCHAR(500),
    query_mode VARCHAR(16),
    unit VARCHAR(32),
    span INT,
    order_no INT,
    range_minutes INT,
    step VARCHAR(32),
    thresholds_json TEXT,
    display_config_json TEXT,
    enabled BOOLEAN,
    remark VARCHAR(500),
    gmt_create TIMESTAMP,
    gmt_update TIMESTAMP
);

CREATE TABLE IF NOT EXISTS builtin_monitor_template (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    template_key VARCHAR(100) UNIQUE,
    name VARCHAR(200),
    middleware_type VARCHAR(50),
    deployment_type VARCHAR(50),
    section_template_json TEXT,
    chart_templates_json TEXT,
    alert_rule_templates_json TEXT,
    enabled BOOLEAN,
    remark VARCHAR(500),
    gmt_create TIMESTAMP,
    gmt_update TIMESTAMP
);

CREATE INDEX IF NOT EXISTS idx_middleware_target_type ON middleware_target (middleware_type);
CREATE INDEX IF NOT EXISTS idx_middleware_monitor_chart_type_order ON middleware_monitor_chart (middleware_type, order_no);
-- == end middleware ==

-- == sync ==
-- == end sync ==
