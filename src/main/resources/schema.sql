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
CREATE TABLE IF NOT EXISTS prometheus_datasource (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(200) NOT NULL UNIQUE,
    base_url VARCHAR(500),
    auth_type VARCHAR(20),
    auth_config TEXT,
    timeout_sec INT,
    enabled BOOLEAN DEFAULT TRUE,
    remark VARCHAR(500),
    gmt_create TIMESTAMP,
    gmt_update TIMESTAMP
);

CREATE TABLE IF NOT EXISTS alert_channel (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(200),
    channel_type VARCHAR(32),
    enabled BOOLEAN DEFAULT TRUE,
    config_json TEXT,
    remark VARCHAR(500),
    gmt_create TIMESTAMP,
    gmt_update TIMESTAMP
);

CREATE TABLE IF NOT EXISTS alert_rule (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(200),
    source_type VARCHAR(32),
    datasource_id BIGINT,
    metric_template VARCHAR(200),
    query_text TEXT,
    rule_config_json TEXT,
    operator VARCHAR(8),
    threshold DOUBLE,
    probe_interval_seconds INT,
    duration_seconds INT,
    repeat_interval_seconds INT,
    recovery_notify_enabled BOOLEAN,
    enabled BOOLEAN,
    remark VARCHAR(500),
    last_eval_time TIMESTAMP,
    gmt_create TIMESTAMP,
    gmt_update TIMESTAMP
);

CREATE TABLE IF NOT EXISTS alert_rule_channel (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    rule_id BIGINT,
    channel_id BIGINT
);

CREATE TABLE IF NOT EXISTS alert_rule_state (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    rule_id BIGINT,
    fingerprint VARCHAR(255),
    label_json TEXT,
    status VARCHAR(16),
    current_value DOUBLE,
    first_trigger_time TIMESTAMP,
    last_eval_time TIMESTAMP,
    last_notify_time TIMESTAMP,
    last_recover_time TIMESTAMP,
    gmt_create TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    gmt_update TIMESTAMP,
    UNIQUE (rule_id, fingerprint)
);

CREATE TABLE IF NOT EXISTS alert_event (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    rule_id BIGINT,
    fingerprint VARCHAR(255),
    event_type VARCHAR(32),
    level VARCHAR(16),
    metric_value DOUBLE,
    condition_text VARCHAR(500),
    label_json TEXT,
    message TEXT,
    channel_results TEXT,
    success BOOLEAN,
    error_message TEXT,
    gmt_create TIMESTAMP
);

CREATE TABLE IF NOT EXISTS alert_metric_snapshot (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    metric_key VARCHAR(100),
    domain VARCHAR(50),
    window_type VARCHAR(32),
    window_minutes INT,
    offset_minutes INT,
    window_start TIMESTAMP,
    window_end TIMESTAMP,
    tenant_id VARCHAR(100),
    label_json TEXT,
    metric_value DOUBLE,
    sample_count BIGINT,
    freshness_lag_minutes INT,
    status VARCHAR(32),
    message TEXT,
    gmt_create TIMESTAMP
);

CREATE TABLE IF NOT EXISTS alert_recovery_action (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    rule_id BIGINT UNIQUE,
    name VARCHAR(200),
    action_type VARCHAR(32),
    enabled BOOLEAN,
    trigger_policy VARCHAR(32),
    max_attempts INT,
    retry_interval_seconds INT,
    cooldown_seconds INT,
    timeout_seconds INT,
    config_json TEXT,
    success_criteria_json TEXT,
    post_check_delay_seconds INT,
    post_check_type VARCHAR(32),
    post_check_config_json TEXT,
    gmt_create TIMESTAMP,
    gmt_update TIMESTAMP
);

CREATE TABLE IF NOT EXISTS alert_recovery_execution (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    rule_id BIGINT,
    alert_event_id BIGINT,
    action_id BIGINT,
    fingerprint VARCHAR(255),
    status VARCHAR(32),
    attempt_no INT,
    started_time TIMESTAMP,
    finished_time TIMESTAMP,
    request_summary TEXT,
    stdout TEXT,
    stderr TEXT,
    exit_code INT,
    error_message TEXT,
    recovery_check_result TEXT,
    triggered_by VARCHAR(200),
    trigger_source VARCHAR(32),
    trigger_ip VARCHAR(100),
    gmt_create TIMESTAMP,
    gmt_update TIMESTAMP
);

CREATE INDEX IF NOT EXISTS idx_alert_rule_channel_rule ON alert_rule_channel (rule_id);
CREATE INDEX IF NOT EXISTS idx_alert_rule_channel_channel ON alert_rule_channel (channel_id);
CREATE INDEX IF NOT EXISTS idx_alert_event_rule_create ON alert_event (rule_id, gmt_create);
CREATE INDEX IF NOT EXISTS idx_alert_event_create ON alert_event (gmt_create);
CREATE INDEX IF NOT EXISTS idx_alert_recovery_execution_lookup ON alert_recovery_execution (rule_id, fingerprint, action_id, gmt_create);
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
