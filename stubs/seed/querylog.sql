-- Stand-in for the query-log database (queryLogDbConfig, database "querylog"): query records of
-- today, yesterday and a week ago; one record 2 minutes ago (incremental window) and one 2 hours
-- ago (hourly repair), both no earlier than today's midnight so that they stay on today's date.
-- Only SUCCESS and FAIL are counted by the sync.
DROP TABLE IF EXISTS semantic_query_record;
CREATE TABLE semantic_query_record (
    start_time TIMESTAMP, tenant_id VARCHAR(50), user_id VARCHAR(100), query_origin_type VARCHAR(50),
    status VARCHAR(20), hit_acc BOOLEAN, total_cost BIGINT, metrics TEXT[], dimensions TEXT[],
    analysis_views TEXT[], hit_acc_list TEXT[]
);
INSERT INTO semantic_query_record VALUES
(CURRENT_DATE + interval '9 hours', 't1', 'u_alice', 'API', 'SUCCESS', true, 500,
 '{gmv}', '{region}', '{sales_view}', '{mt_sales_daily}'),
(CURRENT_DATE + interval '9 hours 30 seconds', 't1', 'u_alice', 'API', 'SUCCESS', true, 1500,
 '{gmv,order_cnt__yoy}', '{region,channel}', '{sales_view}', '{mt_sales_daily}'),
(CURRENT_DATE + interval '9 hours 1 minute', 't1', 'u_bob', 'DASHBOARD', 'FAIL', false, 12000,
 '{order_cnt}', '{channel}', '{}', '{}'),
(CURRENT_DATE + interval '10 hours 15 minutes', 't2', 'u_carol', 'API', 'SUCCESS', false, 2500,
 '{dau}', '{city}', '{user_view}', '{}'),
(CURRENT_DATE + interval '10 hours 16 minutes', 't2', 'u_carol', 'API', 'CANCEL', false, 100,
 '{dau}', '{city}', '{}', '{}'),
(GREATEST(date_trunc('minute', NOW()) - interval '2 minutes', CURRENT_DATE), 't1', 'u_bob', 'API', 'SUCCESS', true, 800,
 '{gmv}', '{region}', '{}', '{mt_orders}'),
(GREATEST(date_trunc('hour', NOW()) - interval '2 hours', CURRENT_DATE), 't1', 'u_alice', 'DASHBOARD', 'SUCCESS', false, 3000,
 '{gmv}', '{}', '{}', '{}'),
(CURRENT_DATE - 1 + interval '9 hours', 't1', 'u_alice', 'API', 'SUCCESS', true, 700,
 '{gmv}', '{region}', '{sales_view}', '{mt_sales_daily}'),
(CURRENT_DATE - 1 + interval '11 hours', 't2', 'u_carol', 'API', 'FAIL', false, 9000,
 '{dau}', '{city}', '{}', '{}'),
(CURRENT_DATE - 7 + interval '9 hours', 't1', 'u_alice', 'API', 'SUCCESS', true, 400,
 '{gmv}', '{region}', '{}', '{}');
