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
-- == end middleware ==

-- == sync ==
-- == end sync ==
