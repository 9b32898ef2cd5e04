-- Stand-in for the CIP user database (dbConfig cipDatabase "cipdb", cipSchema "cip").
-- cip_cloud_account.cloud_account = semantic basic.owner_account, subject_id = cip_user.user_id.
CREATE SCHEMA IF NOT EXISTS cip;
DROP TABLE IF EXISTS cip.cip_user;
CREATE TABLE cip.cip_user (
    id BIGINT, account VARCHAR(100), "password" VARCHAR(200), user_id VARCHAR(100), username VARCHAR(100),
    tenant_id VARCHAR(50), is_delete BOOLEAN DEFAULT false, gmt_update TIMESTAMP
);
INSERT INTO cip.cip_user VALUES
(1, 'alice', 'x1', 'u_alice', '王爱丽', 't1', false, CURRENT_DATE - 1),
(2, 'bob', 'x2', 'u_bob', '李博', 't1', false, CURRENT_DATE - 1),
(3, 'carol', 'x3', 'u_carol', '张卡萝', 't2', false, CURRENT_DATE - 1);

DROP TABLE IF EXISTS cip.cip_cloud_account;
CREATE TABLE cip.cip_cloud_account (
    id BIGINT, subject_id VARCHAR(100), cloud_account VARCHAR(100), is_delete BOOLEAN DEFAULT false
);
INSERT INTO cip.cip_cloud_account VALUES
(1, 'u_alice', 'alice@cloud', false), (2, 'u_bob', 'bob@cloud', false), (3, 'u_carol', 'carol@cloud', false),
(4, 'u_gone', 'gone@cloud', true);
