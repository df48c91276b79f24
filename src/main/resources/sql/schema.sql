-- Tables of the named SQL and inserts. The start runs each statement, split at a ";" that ends a line.

-- App logs (raw-data database): one JSON record per row.
CREATE TABLE IF NOT EXISTS apm_applogs (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  logtype VARCHAR(100) NOT NULL,
  collectiontime BIGINT NOT NULL,
  record LONGTEXT NOT NULL,
  INDEX apm_applogs_type_time (logtype, collectiontime)
);

-- Applications of each user; serverless = 1 marks a serverless application.
CREATE TABLE IF NOT EXISTS apm_application (
  id BIGINT PRIMARY KEY,
  userid BIGINT NOT NULL,
  name VARCHAR(255) NOT NULL,
  serverless BOOLEAN NOT NULL DEFAULT 0
);

-- Instances; instancetype is an InstanceType name, serverid the mapped server monitor (-1: none).
CREATE TABLE IF NOT EXISTS apm_instance (
  id BIGINT PRIMARY KEY,
  applicationid BIGINT NOT NULL,
  name VARCHAR(255) NOT NULL,
  host VARCHAR(255) NOT NULL,
  port INT NOT NULL,
  instancetype VARCHAR(20) NOT NULL,
  agentversion FLOAT NOT NULL,
  hostid BIGINT NOT NULL DEFAULT -1,
  hostlicense BOOLEAN NOT NULL DEFAULT 0,
  serverid BIGINT NOT NULL DEFAULT -1,
  serviceversion VARCHAR(20),
  INDEX apm_instance_app (applicationid)
);

-- App logics of serverless applications.
CREATE TABLE IF NOT EXISTS apm_serverless_application (
  id BIGINT PRIMARY KEY,
  applicationid BIGINT NOT NULL,
  name VARCHAR(255) NOT NULL
);

-- Functions of serverless applications; subtype is the trace child type.
CREATE TABLE IF NOT EXISTS apm_serverless_function (
  id BIGINT PRIMARY KEY,
  applicationid BIGINT NOT NULL,
  name VARCHAR(255) NOT NULL,
  subtype VARCHAR(100)
);

-- Agent keys mapped to their monitor (instance or application) ids.
CREATE TABLE IF NOT EXISTS apm_mapped_key (
  resourceid BIGINT PRIMARY KEY,
  mappedkey VARCHAR(100) NOT NULL UNIQUE
);

-- Monitor group membership.
CREATE TABLE IF NOT EXISTS apm_monitor_group_member (
  groupid BIGINT NOT NULL,
  monitorid BIGINT NOT NULL,
  PRIMARY KEY (groupid, monitorid)
);

-- Agent config of an instance, application or config profile; the 15 columns after resourceid are
-- in the order AgentConfigInfo(Object[]) reads, agent_specific_info holds the JSON itself.
CREATE TABLE IF NOT EXISTS apm_agentconfig (
  resourceid BIGINT PRIMARY KEY,
  last_modified_time BIGINT NOT NULL,
  apdex_threshold FLOAT NOT NULL,
  sql_capture_enabled BOOLEAN NOT NULL,
  transaction_trace_enabled BOOLEAN NOT NULL,
  transaction_trace_threshold FLOAT NOT NULL,
  transaction_trace_sql_parametrize BOOLEAN NOT NULL,
  transaction_trace_sql_stacktrace_threshold FLOAT NOT NULL,
  transaction_tracking_request_interval INT NOT NULL,
  autoupgrade_enabled BOOLEAN NOT NULL,
  show_instance_port_number BOOLEAN NOT NULL,
  down_alert_enabled BOOLEAN NOT NULL,
  suppress_instance_alerts BOOLEAN NOT NULL,
  agent_specific_info LONGTEXT,
  cloud_instance_cleanup_threshold INT NOT NULL,
  dc_task_schedule_frequency INT NOT NULL
);

-- Key-transaction config of a config profile or key transaction: the {"filePath","blockID"}
-- pointer to its stored block.
CREATE TABLE IF NOT EXISTS apm_keytxn_config (
  resourceid BIGINT PRIMARY KEY,
  configdetails TEXT NOT NULL
);
