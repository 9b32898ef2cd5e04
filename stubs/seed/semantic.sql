-- Stand-in for the semantic/task source database (dbConfig, database "semantic", schema public).
-- Drops and recreates the tables SemanticMapper reads and fills them with a few rows of today.
-- msg values are hex(Base64(zstd(text))) computed with CompressUtils.zstdCompressBase64; params
-- carry today's times, so they are encoded here by can_zstd_hex, which wraps the text in a zstd
-- frame with one raw (uncompressed) block - the same hex(Base64(...)) the program decodes.
CREATE OR REPLACE FUNCTION can_zstd_hex(t text) RETURNS text LANGUAGE sql IMMUTABLE AS $fn$
    SELECT encode(convert_to(replace(encode(
               '\x28b52ffda0'::bytea
               || set_byte(set_byte(set_byte(set_byte('\x00000000'::bytea, 0, n & 255), 1, (n >> 8) & 255),
                                    2, (n >> 16) & 255), 3, (n >> 24) & 255)
               || set_byte(set_byte(set_byte('\x000000'::bytea, 0, (1 + (n << 3)) & 255),
                                    1, ((1 + (n << 3)) >> 8) & 255), 2, ((1 + (n << 3)) >> 16) & 255)
               || b, 'base64'), E'\n', ''), 'UTF8'), 'hex')
    FROM (SELECT convert_to(t, 'UTF8') AS b, octet_length(convert_to(t, 'UTF8')) AS n) s
$fn$;

-- params JSON of a run: priority, engine and the times of its states (today + offsets).
CREATE OR REPLACE FUNCTION can_params(prio int, engine text, fmt text, VARIADIC st text[]) RETURNS text
LANGUAGE sql STABLE AS $fn$
    SELECT can_zstd_hex(json_build_object('priority', prio,
               'concurrencyConfig', json_build_object('engineType', engine),
               'status', (SELECT json_object_agg(st[i], to_char(CURRENT_DATE + st[i + 1]::interval, fmt))
                          FROM generate_series(1, array_length(st, 1), 2) i))::text)
$fn$;

DROP TABLE IF EXISTS semantic_scheduler_task_instance;
CREATE TABLE semantic_scheduler_task_instance (
    id BIGINT PRIMARY KEY, "name" VARCHAR(200), task_id BIGINT, task_type VARCHAR(50),
    platform_type VARCHAR(50), tse_task_instance_id BIGINT, status VARCHAR(50), params TEXT, msg TEXT,
    tenant_id VARCHAR(50), is_deleted BOOLEAN DEFAULT false, gmt_create TIMESTAMP, gmt_update TIMESTAMP,
    gmt_delete TIMESTAMP, create_operator VARCHAR(50), update_operator VARCHAR(50), delete_operator VARCHAR(50),
    version INT, server_info VARCHAR(100), run_type VARCHAR(50), trigger_key VARCHAR(100), retry_cnt INT,
    reached_max_try_times BOOLEAN, temp_mt_name VARCHAR(200), schedule_time TIMESTAMP, start_time TIMESTAMP,
    end_time TIMESTAMP, ready_time TIMESTAMP, create_time TIMESTAMP, config TEXT, failed_strategy VARCHAR(50)
);
INSERT INTO semantic_scheduler_task_instance (id, "name", task_id, task_type, platform_type, tse_task_instance_id,
    status, params, msg, tenant_id, is_deleted, gmt_create, gmt_update, create_operator, update_operator, version,
    server_info, run_type, trigger_key, retry_cnt, reached_max_try_times, schedule_time, start_time, end_time,
    ready_time, config, failed_strategy) VALUES
(1001, 'TASK_MT_Sales_Daily', 501, 'MATERIALIZE', 'SCHEDULER', NULL, 'SUCCESS',
 can_params(1, 'SPARK', 'YYYY-MM-DD HH24:MI:SS', 'INIT', '01:00', 'READY', '01:00', 'RUNNING', '01:01', 'SUCCESS', '01:21'),
 '4b4c55762f5341705351454165794a6a6232526c496a6f774c434a745a584e7a5957646c496a6f69354c753735597168356f6d6e364b474d356f695135597166496e303d',
 't1', false, CURRENT_DATE + interval '1 hour', CURRENT_DATE + interval '81 minutes', 'alice', 'alice', 1,
 'node-1', 'SCHEDULE', 'daily', 0, false, NULL, NULL, NULL, NULL, '{"queue":"default"}', 'RETRY'),
(1002, 'task_mt_orders', 502, 'MATERIALIZE', 'SCHEDULER', NULL, 'FAILED',
 can_params(2, 'HIVE', 'YYYY-MM-DD HH24:MI:SS', 'INIT', '02:00', 'READY', '02:00', 'RUNNING', '02:00:30'),
 '4b4c55762f5343596a514d41416f63594847434c633573643257734250486f6b306268414956745a3458796f526f6a5451424b38424552705055534e6e583065336765696874353330656253733352312f4f6b454c78633578305263784e4143677132444b596e474638716e4b397859613478567267554176612f58665a2b5a77444277346b4a63437032594a43594268536f444147304d77704b51514a354f5051453d',
 't1', false, CURRENT_DATE + interval '2 hours', CURRENT_DATE + interval '2 hours 3 minutes 13 seconds', 'bob', 'bob', 1,
 'node-2', 'SCHEDULE', 'daily', 3, true, NULL, NULL, NULL, NULL, NULL, 'STOP'),
(1003, 'task_mt_sales_daily', 501, 'MATERIALIZE', 'SCHEDULER', NULL, 'RUNNING',
 can_params(1, 'SPARK', 'YYYY-MM-DD"T"HH24:MI:SS.MS', 'INIT', '03:00:00.123', 'READY', '03:00:05.5', 'RUNNING', '03:10'),
 NULL, 't1', false, CURRENT_DATE + interval '3 hours', CURRENT_DATE + interval '190 minutes', 'alice', 'alice', 1,
 'node-1', 'MANUAL', 'rerun', 0, false, NULL, NULL, NULL, NULL, NULL, 'RETRY'),
(1004, 'task_mt_users', 503, 'MATERIALIZE', 'TSE', 9001, 'FAILED',
 can_params(3, 'FLINK', 'YYYY-MM-DD HH24:MI:SS', 'INIT', '04:00'), NULL,
 't2', false, CURRENT_DATE + interval '4 hours', CURRENT_DATE + interval '242 minutes', 'carol', 'carol', 2,
 'tse-1', 'SCHEDULE', 'hourly', 1, false, CURRENT_DATE + interval '4 hours', CURRENT_DATE + interval '240 minutes 10 seconds',
 CURRENT_DATE + interval '242 minutes', CURRENT_DATE + interval '4 hours', NULL, 'RETRY'),
(1005, 'task_mt_users', 503, 'MATERIALIZE', 'TSE', 9002, 'SUCCESS',
 can_params(3, 'FLINK', 'YYYY-MM-DD HH24:MI:SS', 'INIT', '05:00'), NULL,
 't2', false, CURRENT_DATE + interval '5 hours', CURRENT_DATE + interval '306 minutes', 'carol', 'carol', 1,
 'tse-1', 'SCHEDULE', 'hourly', 0, false, CURRENT_DATE + interval '5 hours', CURRENT_DATE + interval '305 minutes',
 CURRENT_DATE + interval '306 minutes', CURRENT_DATE + interval '5 hours', NULL, 'RETRY'),
(1006, 'task_mt_orders', 502, 'MATERIALIZE', 'SCHEDULER', NULL, 'WAITING',
 can_params(2, 'HIVE', 'YYYY-MM-DD HH24:MI:SS', 'INIT', '06:00', 'READY', '06:00'), 'not-compressed',
 't1', false, CURRENT_DATE + interval '6 hours', CURRENT_DATE + interval '6 hours', 'bob', 'bob', 1,
 'node-2', 'SCHEDULE', 'daily', 0, false, NULL, NULL, NULL, NULL, NULL, 'RETRY'),
(1007, 'task_mt_sales_daily', 501, 'MATERIALIZE', 'SCHEDULER', NULL, 'SUCCESS',
 can_params(1, 'SPARK', 'YYYY-MM-DD HH24:MI:SS', 'INIT', '07:00'), NULL,
 't1', true, CURRENT_DATE + interval '7 hours', CURRENT_DATE + interval '7 hours', 'alice', 'alice', 1,
 'node-1', 'SCHEDULE', 'daily', 0, false, NULL, NULL, NULL, NULL, NULL, 'RETRY'),
(1008, 'task_unknown', 999, 'MATERIALIZE', 'SCHEDULER', NULL, 'SUCCESS',
 can_params(1, 'SPARK', 'YYYY-MM-DD HH24:MI:SS', 'INIT', '07:00'), NULL,
 't1', false, CURRENT_DATE + interval '7 hours', CURRENT_DATE + interval '7 hours', 'alice', 'alice', 1,
 'node-1', 'SCHEDULE', 'daily', 0, false, NULL, NULL, NULL, NULL, NULL, 'RETRY'),
(1009, 'task_mt_comma', 504, 'MATERIALIZE', 'SCHEDULER', NULL, 'SUCCESS',
 can_params(5, 'SPARK', 'YYYY-MM-DD HH24:MI:SS', 'INIT', '07:00', 'READY', '07:00', 'RUNNING', '07:00:20', 'SUCCESS', '07:02'),
 NULL, 't1', false, CURRENT_DATE + interval '7 hours', CURRENT_DATE + interval '422 minutes', 'alice', 'alice', 1,
 'node-1', 'SCHEDULE', 'daily', 0, false, NULL, NULL, NULL, NULL, NULL, 'RETRY'),
(1010, 'task_mt_orders', 502, 'MATERIALIZE', 'SCHEDULER', NULL, 'INIT',
 can_params(2, 'HIVE', 'YYYY-MM-DD HH24:MI:SS', 'INIT', '08:00'), NULL,
 't1', false, CURRENT_DATE + interval '8 hours', CURRENT_DATE + interval '8 hours', 'bob', 'bob', 1,
 'node-2', 'SCHEDULE', 'daily', 0, false, NULL, NULL, NULL, NULL, NULL, 'RETRY');

DROP TABLE IF EXISTS semantic_scheduler_task_instance_basic;
CREATE TABLE semantic_scheduler_task_instance_basic (
    task_id BIGINT, owner_account VARCHAR(100), tenant_id VARCHAR(50), is_deleted BOOLEAN DEFAULT false
);
INSERT INTO semantic_scheduler_task_instance_basic VALUES
(501, 'alice@cloud', 't1', false), (502, 'bob@cloud', 't1', false), (503, 'carol@cloud', 't2', false),
(504, 'alice@cloud', 't1', false), (505, 'gone@cloud', 't1', true);

DROP TABLE IF EXISTS semantic_accelerate_mt;
CREATE TABLE semantic_accelerate_mt (
    id BIGINT, "name" VARCHAR(200), guid VARCHAR(100), guid_part VARCHAR(100), tag VARCHAR(100),
    etl_index VARCHAR(100), rel_node_uuid VARCHAR(100), uuid_list TEXT, state VARCHAR(50), task_name VARCHAR(200),
    message TEXT, "attributes" TEXT, gmt_create TIMESTAMP, gmt_update TIMESTAMP, gmt_delete TIMESTAMP,
    create_operator VARCHAR(50), update_operator VARCHAR(50), delete_operator VARCHAR(50),
    is_deleted BOOLEAN DEFAULT false, tenant_id VARCHAR(50), display_name VARCHAR(200), "owner" VARCHAR(50),
    latest_task_instance_id BIGINT, latest_all_task_instance_id BIGINT, metric_id BIGINT, is_main_mt BOOLEAN,
    main_mt_guid VARCHAR(100), build_engine_type VARCHAR(50), time_granularity_with_flag VARCHAR(50)
);
INSERT INTO semantic_accelerate_mt (id, "name", guid, state, is_deleted, tenant_id, display_name, "owner",
    latest_task_instance_id, metric_id, is_main_mt, build_engine_type, gmt_create, gmt_update) VALUES
(1, 'sales_daily_mt', 'mt_sales_daily', 'READY', false, 't1', '销售日表', 'alice', 1003, 1, true, 'SPARK',
 CURRENT_DATE - 30, CURRENT_DATE - 1),
(2, 'orders_mt', 'mt_orders', 'READY', false, 't1', '订单表', 'bob', 1006, 2, true, 'HIVE', CURRENT_DATE - 30, CURRENT_DATE - 1),
(3, 'users_mt', 'mt_users', 'READY', false, 't2', '用户表', 'carol', 1005, 3, true, 'FLINK', CURRENT_DATE - 30, CURRENT_DATE - 1),
(4, 'orders, "daily" report', 'mt_comma', 'READY', false, 't1', '订单日报', 'alice', 1009, 2, false, 'SPARK',
 CURRENT_DATE - 30, CURRENT_DATE - 1),
(5, 'old_mt', 'mt_old', 'DROPPED', true, 't1', '旧表', 'alice', NULL, NULL, false, 'SPARK', CURRENT_DATE - 60, CURRENT_DATE - 2);

DROP TABLE IF EXISTS semantic_accelerate_result_plan;
CREATE TABLE semantic_accelerate_result_plan (
    id BIGINT, uuid VARCHAR(100), "name" VARCHAR(200), display_name VARCHAR(200), metrics TEXT, dimensions TEXT,
    "filter" TEXT, tenant_id VARCHAR(50), gmt_create TIMESTAMP, gmt_update TIMESTAMP, gmt_delete TIMESTAMP,
    create_operator VARCHAR(50), update_operator VARCHAR(50), delete_operator VARCHAR(50),
    is_deleted BOOLEAN DEFAULT false, "owner" VARCHAR(50), status VARCHAR(50), "type" VARCHAR(50),
    display_name_ci VARCHAR(200), name_ci VARCHAR(200), view_id VARCHAR(100), build_engine_type VARCHAR(50),
    priority INT, materialize_type VARCHAR(50), parent_plan_uuid VARCHAR(100), has_draft BOOLEAN,
    is_published BOOLEAN, plan_version INT, platform_type VARCHAR(50), resource_queue_priority INT,
    resource_queue_id VARCHAR(100)
);
INSERT INTO semantic_accelerate_result_plan (id, uuid, "name", display_name, metrics, dimensions, tenant_id,
    is_deleted, "owner", status, "type", priority, parent_plan_uuid, has_draft, is_published, plan_version,
    platform_type, gmt_create, gmt_update) VALUES
(1, 'plan-sales', 'sales_plan', '销售计划', '["gmv"]', '["region"]', 't1', false, 'alice', 'ONLINE', 'DAILY', 1,
 NULL, false, true, 3, 'SCHEDULER', CURRENT_DATE - 30, CURRENT_DATE - 1),
(2, 'plan-sales-part', 'sales_plan_part', '销售计划分片', '["gmv"]', '["channel"]', 't1', false, 'alice', 'ONLINE',
 'DAILY', 1, 'plan-sales', false, true, 1, 'SCHEDULER', CURRENT_DATE - 30, CURRENT_DATE - 1),
(3, 'plan-users', 'users_plan', '用户计划', '["dau"]', '["city"]', 't2', false, 'carol', 'ONLINE', 'HOURLY', 2,
 NULL, false, true, 1, 'TSE', CURRENT_DATE - 30, CURRENT_DATE - 1);

DROP TABLE IF EXISTS semantic_metric;
CREATE TABLE semantic_metric (
    id BIGINT, tenant_id VARCHAR(50), "name" VARCHAR(200), description TEXT, "type" VARCHAR(50),
    "owner" VARCHAR(50), is_deleted BOOLEAN DEFAULT false, display_name VARCHAR(200), status VARCHAR(50),
    en_display_name VARCHAR(200), metric_code VARCHAR(50), gmt_update TIMESTAMP
);
INSERT INTO semantic_metric VALUES
(1, 't1', 'gmv', '成交总额', 'ATOMIC', 'alice', false, '成交额', 'ONLINE', 'GMV', 'M001', CURRENT_DATE - 1),
(2, 't1', 'order_cnt', '订单数量', 'ATOMIC', 'bob', false, '订单数', 'ONLINE', 'Orders', 'M002', CURRENT_DATE - 1),
(3, 't2', 'dau', '日活跃用户', 'ATOMIC', 'carol', false, '日活', 'ONLINE', 'DAU', 'M003', CURRENT_DATE - 1),
(4, 't1', 'gmv', '成交总额（旧）', 'ATOMIC', 'alice', true, '旧成交额', 'OFFLINE', 'GMV', 'M000', CURRENT_DATE - 9);

DROP TABLE IF EXISTS semantic_dimension;
CREATE TABLE semantic_dimension (
    id BIGINT, "name" VARCHAR(200), description TEXT, display_name VARCHAR(200), "type" VARCHAR(50),
    origin_data_type VARCHAR(50), value_type VARCHAR(50), is_deleted BOOLEAN DEFAULT false, tenant_id VARCHAR(50),
    dataset_guid VARCHAR(100), status VARCHAR(50), en_display_name VARCHAR(200), dim_code VARCHAR(50),
    business_type VARCHAR(50), is_open_display BOOLEAN, gmt_update TIMESTAMP
);
INSERT INTO semantic_dimension VALUES
(1, 'region', '销售地区', '地区', 'CATEGORY', 'STRING', 'STRING', false, 't1', 'ds-1', 'ONLINE', 'Region', 'D001',
 'GEO', true, CURRENT_DATE - 1),
(2, 'channel', '销售渠道', '渠道', 'CATEGORY', 'STRING', 'STRING', false, 't1', 'ds-1', 'ONLINE', 'Channel', 'D002',
 'SALES', true, CURRENT_DATE - 1),
(3, 'city', '城市', '城市', 'CATEGORY', 'STRING', 'STRING', false, 't2', 'ds-2', 'ONLINE', 'City', 'D003', 'GEO',
 true, CURRENT_DATE - 1),
(4, 'region', '销售地区（旧）', '旧地区', 'CATEGORY', 'STRING', 'STRING', true, 't1', 'ds-1', 'OFFLINE', 'Region', 'D000',
 'GEO', true, CURRENT_DATE - 9);
