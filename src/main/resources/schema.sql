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

-- == end middleware ==

-- == sync ==
-- Task runs copied from the semantic database: today's rows and the daily archive.
CREATE TABLE IF NOT EXISTS task_instance (
    id BIGINT,
    name VARCHAR(500),
    task_id VARCHAR(100),
    task_type VARCHAR(100),
    platform_type VARCHAR(50),
    tse_task_instance_id BIGINT,
    status VARCHAR(50),
    error_type VARCHAR(200),
    engine_type VARCHAR(100),
    priority VARCHAR(20),
    gmt_init TIMESTAMP,
    gmt_ready TIMESTAMP,
    gmt_running TIMESTAMP,
    gmt_finish TIMESTAMP,
    gmt_success TIMESTAMP,
    tenant_id VARCHAR(100),
    is_deleted BOOLEAN,
    gmt_create TIMESTAMP,
    gmt_update TIMESTAMP,
    gmt_delete TIMESTAMP,
    create_operator VARCHAR(200),
    update_operator VARCHAR(200),
    version INT,
    server_info VARCHAR(500),
    run_type VARCHAR(50),
    trigger_key VARCHAR(200),
    retry_cnt INT,
    reached_max_try_times BOOLEAN,
    temp_mt_name VARCHAR(500),
    dt VARCHAR(8)
);

CREATE TABLE IF NOT EXISTS task_instance_history (
    id BIGINT,
    name VARCHAR(500),
    task_id VARCHAR(100),
    task_type VARCHAR(100),
    platform_type VARCHAR(50),
    tse_task_instance_id BIGINT,
    status VARCHAR(50),
    error_type VARCHAR(200),
    engine_type VARCHAR(100),
    priority VARCHAR(20),
    gmt_init TIMESTAMP,
    gmt_ready TIMESTAMP,
    gmt_running TIMESTAMP,
    gmt_finish TIMESTAMP,
    gmt_success TIMESTAMP,
    tenant_id VARCHAR(100),
    is_deleted BOOLEAN,
    gmt_create TIMESTAMP,
    gmt_update TIMESTAMP,
    gmt_delete TIMESTAMP,
    create_operator VARCHAR(200),
    update_operator VARCHAR(200),
    version INT,
    server_info VARCHAR(500),
    run_type VARCHAR(50),
    trigger_key VARCHAR(200),
    retry_cnt INT,
    reached_max_try_times BOOLEAN,
    temp_mt_name VARCHAR(500),
    dt VARCHAR(8)
);

CREATE TABLE IF NOT EXISTS task_duration (
    tenant_id VARCHAR(100),
    instance_id BIGINT,
    task_id VARCHAR(100),
    wait_duration_sec INT,
    run_duration_sec INT,
    total_duration_sec INT,
    wait_avg_7d_sec INT,
    run_avg_7d_sec INT,
    total_avg_7d_sec INT,
    wait_delay_sec INT,
    run_delay_sec INT,
    total_delay_sec INT,
    stat_time TIMESTAMP,
    gmt_create TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    gmt_update TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS task_stats_hourly (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    dt VARCHAR(10),
    hour_of_day INT,
    completed_count INT DEFAULT 0,
    success_count INT DEFAULT 0,
    failed_count INT DEFAULT 0,
    running_count INT DEFAULT 0,
    not_run_count INT DEFAULT 0,
    paused_count INT DEFAULT 0,
    waiting_count INT DEFAULT 0,
    delayed_count INT DEFAULT 0,
    tenant_id VARCHAR(100),
    gmt_create TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    gmt_update TIMESTAMP
);

CREATE TABLE IF NOT EXISTS task_stats_daily (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    dt VARCHAR(10),
    completed_count INT DEFAULT 0,
    success_count INT DEFAULT 0,
    failed_count INT DEFAULT 0,
    running_count INT DEFAULT 0,
    not_run_count INT DEFAULT 0,
    paused_count INT DEFAULT 0,
    waiting_count INT DEFAULT 0,
    delayed_count INT DEFAULT 0,
    tenant_id VARCHAR(100),
    gmt_create TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    gmt_update TIMESTAMP
);

CREATE TABLE IF NOT EXISTS task_owner (
    task_id VARCHAR(100) PRIMARY KEY,
    owner_account VARCHAR(200),
    tenant_id VARCHAR(100),
    owner_user_id VARCHAR(200),
    owner_name VARCHAR(200)
);

CREATE TABLE IF NOT EXISTS semantic_accelerate_mt (
    id BIGINT,
    name VARCHAR(500),
    guid VARCHAR(200),
    guid_part VARCHAR(200),
    tag VARCHAR(500),
    etl_index VARCHAR(200),
    rel_node_uuid VARCHAR(200),
    uuid_list TEXT,
    state VARCHAR(100),
    task_name VARCHAR(500),
    message TEXT,
    attributes TEXT,
    gmt_create TIMESTAMP,
    gmt_update TIMESTAMP,
    gmt_delete TIMESTAMP,
    create_operator VARCHAR(200),
    update_operator VARCHAR(200),
    delete_operator VARCHAR(200),
    is_deleted BOOLEAN,
    tenant_id VARCHAR(100),
    display_name VARCHAR(500),
    owner VARCHAR(200),
    latest_task_instance_id BIGINT,
    latest_all_task_instance_id BIGINT,
    metric_id BIGINT,
    is_main_mt BOOLEAN,
    main_mt_guid VARCHAR(200),
    build_engine_type VARCHAR(100),
    time_granularity_with_flag VARCHAR(200)
);

CREATE TABLE IF NOT EXISTS semantic_accelerate_result_plan (
    id BIGINT,
    uuid VARCHAR(200),
    name VARCHAR(500),
    display_name VARCHAR(500),
    metrics TEXT,
    dimensions TEXT,
    filter TEXT,
    tenant_id VARCHAR(100),
    gmt_create TIMESTAMP,
    gmt_update TIMESTAMP,
    gmt_delete TIMESTAMP,
    create_operator VARCHAR(200),
    update_operator VARCHAR(200),
    delete_operator VARCHAR(200),
    is_deleted BOOLEAN,
    owner VARCHAR(200),
    status VARCHAR(100),
    type VARCHAR(100),
    display_name_ci VARCHAR(500),
    name_ci VARCHAR(500),
    view_id VARCHAR(200),
    build_engine_type VARCHAR(100),
    priority INT,
    materialize_type VARCHAR(100),
    parent_plan_uuid VARCHAR(200),
    has_draft BOOLEAN,
    is_published BOOLEAN,
    plan_version INT,
    platform_type VARCHAR(50),
    resource_queue_priority INT,
    resource_queue_id VARCHAR(200)
);

CREATE TABLE IF NOT EXISTS semantic_metric (
    id BIGINT,
    tenant_id VARCHAR(100),
    name VARCHAR(500),
    description TEXT,
    type VARCHAR(100),
    owner VARCHAR(200),
    is_deleted BOOLEAN,
    display_name VARCHAR(500),
    status VARCHAR(100),
    en_display_name VARCHAR(500),
    metric_code VARCHAR(200)
);

CREATE TABLE IF NOT EXISTS semantic_dimension (
    id BIGINT,
    name VARCHAR(500),
    description TEXT,
    display_name VARCHAR(500),
    type VARCHAR(100),
    origin_data_type VARCHAR(100),
    value_type VARCHAR(100),
    is_deleted BOOLEAN,
    tenant_id VARCHAR(100),
    dataset_guid VARCHAR(200),
    status VARCHAR(100),
    en_display_name VARCHAR(500),
    dim_code VARCHAR(200),
    business_type VARCHAR(100),
    is_open_display BOOLEAN
);

CREATE TABLE IF NOT EXISTS cip_user (
    id BIGINT,
    account VARCHAR(200),
    password VARCHAR(500),
    user_id VARCHAR(200),
    username VARCHAR(200),
    tenant_id VARCHAR(100),
    is_delete BOOLEAN
);

CREATE TABLE IF NOT EXISTS cip_cloud_account (
    id BIGINT,
    subject_id VARCHAR(200),
    cloud_account VARCHAR(200) UNIQUE
);

-- Query-log aggregates copied from the query-log database.
CREATE TABLE IF NOT EXISTS query_log_stats_daily (
    dt VARCHAR(8),
    tenant_id VARCHAR(100),
    user_id VARCHAR(200),
    query_origin_type VARCHAR(100),
    status VARCHAR(50),
    hit_acc BOOLEAN,
    usage_count BIGINT,
    avg_cost DOUBLE,
    total_cost DOUBLE,
    max_cost DOUBLE,
    min_cost DOUBLE,
    within_1s BIGINT,
    within_2s BIGINT,
    within_3s BIGINT,
    within_5s BIGINT,
    within_10s BIGINT,
    over_10s BIGINT,
    gmt_create TIMESTAMP,
    gmt_update TIMESTAMP
);

CREATE TABLE IF NOT EXISTS query_log_stats_minutely (
    dt VARCHAR(8),
    minute_key VARCHAR(4),
    tenant_id VARCHAR(100),
    query_origin_type VARCHAR(100),
    status VARCHAR(50),
    hit_acc BOOLEAN,
    usage_count BIGINT,
    avg_cost DOUBLE,
    total_cost DOUBLE,
    max_cost DOUBLE,
    min_cost DOUBLE,
    within_1s BIGINT,
    within_2s BIGINT,
    within_3s BIGINT,
    within_5s BIGINT,
    within_10s BIGINT,
    over_10s BIGINT,
    gmt_create TIMESTAMP,
    gmt_update TIMESTAMP
);

CREATE TABLE IF NOT EXISTS query_log_stats_daily_metric (
    dt VARCHAR(8),
    tenant_id VARCHAR(100),
    user_id VARCHAR(200),
    metric VARCHAR(500),
    query_origin_type VARCHAR(100),
    status VARCHAR(50),
    hit_acc BOOLEAN,
    usage_count BIGINT,
    avg_cost DOUBLE,
    total_cost DOUBLE,
    max_cost DOUBLE,
    min_cost DOUBLE,
    within_1s BIGINT,
    within_2s BIGINT,
    within_3s BIGINT,
    within_5s BIGINT,
    within_10s BIGINT,
    over_10s BIGINT,
    gmt_create TIMESTAMP,
    gmt_update TIMESTAMP
);

CREATE TABLE IF NOT EXISTS query_log_stats_daily_dimension (
    dt VARCHAR(8),
    tenant_id VARCHAR(100),
    user_id VARCHAR(200),
    dimension VARCHAR(500),
    query_origin_type VARCHAR(100),
    status VARCHAR(50),
    hit_acc BOOLEAN,
    usage_count BIGINT,
    avg_cost DOUBLE,
    total_cost DOUBLE,
    max_cost DOUBLE,
    min_cost DOUBLE,
    within_1s BIGINT,
    within_2s BIGINT,
    within_3s BIGINT,
    within_5s BIGINT,
    within_10s BIGINT,
    over_10s BIGINT,
    gmt_create TIMESTAMP,
    gmt_update TIMESTAMP
);

CREATE TABLE IF NOT EXISTS query_log_stats_daily_analysis_view (
    dt VARCHAR(8),
    tenant_id VARCHAR(100),
    user_id VARCHAR(200),
    analysis_view VARCHAR(500),
    query_origin_type VARCHAR(100),
    status VARCHAR(50),
    hit_acc BOOLEAN,
    usage_count BIGINT,
    avg_cost DOUBLE,
    total_cost DOUBLE,
    max_cost DOUBLE,
    min_cost DOUBLE,
    within_1s BIGINT,
    within_2s BIGINT,
    within_3s BIGINT,
    within_5s BIGINT,
    within_10s BIGINT,
    over_10s BIGINT,
    gmt_create TIMESTAMP,
    gmt_update TIMESTAMP
);

CREATE TABLE IF NOT EXISTS query_log_stats_daily_acc (
    dt VARCHAR(8),
    tenant_id VARCHAR(100),
    query_origin_type VARCHAR(100),
    acc VARCHAR(500),
    status VARCHAR(50),
    usage_count BIGINT,
    avg_cost DOUBLE,
    total_cost DOUBLE,
    max_cost DOUBLE,
    min_cost DOUBLE,
    within_1s BIGINT,
    within_2s BIGINT,
    within_3s BIGINT,
    within_5s BIGINT,
    within_10s BIGINT,
    over_10s BIGINT,
    gmt_create TIMESTAMP,
    gmt_update TIMESTAMP
);

CREATE TABLE IF NOT EXISTS query_log_metric_dim_co_daily (
    dt VARCHAR(8),
    tenant_id VARCHAR(100),
    metric VARCHAR(500),
    dimension VARCHAR(500),
    co_query_count BIGINT,
    gmt_create TIMESTAMP,
    gmt_update TIMESTAMP
);

CREATE UNIQUE INDEX IF NOT EXISTS uk_task_instance_id_tenant ON task_instance (id, tenant_id);
CREATE UNIQUE INDEX IF NOT EXISTS uk_task_duration_instance ON task_duration (instance_id, task_id, tenant_id);
CREATE UNIQUE INDEX IF NOT EXISTS uk_semantic_accelerate_mt_id ON semantic_accelerate_mt (id, tenant_id);
CREATE UNIQUE INDEX IF NOT EXISTS uk_semantic_result_plan_id ON semantic_accelerate_result_plan (id, tenant_id);
CREATE UNIQUE INDEX IF NOT EXISTS uk_semantic_metric_id ON semantic_metric (id, tenant_id);
CREATE UNIQUE INDEX IF NOT EXISTS uk_semantic_dimension_id ON semantic_dimension (id, tenant_id);
CREATE UNIQUE INDEX IF NOT EXISTS uk_cip_user_id ON cip_user (id, user_id);
-- == end sync ==
