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

-- Tables of dbutil.sql (APMInsightDBUtil). Default database: key transactions and key app
-- parameters (monitor ids), vulnerable jars, auto-profiler rules. Raw-data database: the monitored
-- resources of each application and the per-partition data tables.

-- Key-transaction monitors: resourceid is the monitor id (also the transaction group id), groupregex
-- the regex of a transaction group, configprofileid the config profile in use (-1: its own config).
CREATE TABLE IF NOT EXISTS apm_keytransaction (
  resourceid BIGINT PRIMARY KEY,
  transactionid BIGINT NOT NULL,
  applicationid BIGINT NOT NULL,
  configprofileid BIGINT NOT NULL DEFAULT -1,
  groupregex TEXT,
  INDEX apm_keytransaction_app (applicationid),
  INDEX apm_keytransaction_txn (transactionid)
);

-- Key app-parameter monitors.
CREATE TABLE IF NOT EXISTS apm_keyappparam (
  resourceid BIGINT PRIMARY KEY,
  appparamid BIGINT NOT NULL,
  applicationid BIGINT NOT NULL,
  INDEX apm_keyappparam_app (applicationid)
);

-- Vulnerable jar versions found on an instance ('Invulnerable' when none).
CREATE TABLE IF NOT EXISTS apm_instance_vulnerable_jar (
  instanceid BIGINT PRIMARY KEY,
  vulnerablejar TEXT
);

-- Auto-profiler rules that added an instance.
CREATE TABLE IF NOT EXISTS apm_autoprofiler_instance (
  instanceid BIGINT NOT NULL,
  rulename VARCHAR(255) NOT NULL,
  puid VARCHAR(100),
  PRIMARY KEY (instanceid, rulename)
);

-- Transactions; type is a TransactionType name, iskey 1 marks a key transaction, businesstxntype 5
-- an excluded business transaction.
CREATE TABLE IF NOT EXISTS apm_transaction (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  applicationid BIGINT NOT NULL,
  name VARCHAR(255) NOT NULL,
  type VARCHAR(20) NOT NULL,
  iskey INT NOT NULL DEFAULT 0,
  businesstxntype INT NOT NULL DEFAULT 0,
  INDEX apm_transaction_app (applicationid)
);

-- Members of transaction groups; groupid is the group's key-transaction monitor id.
CREATE TABLE IF NOT EXISTS apm_transaction_group (
  groupid BIGINT NOT NULL,
  applicationid BIGINT NOT NULL,
  transactionid BIGINT NOT NULL,
  PRIMARY KEY (groupid, transactionid),
  INDEX apm_transaction_group_app (applicationid)
);

CREATE TABLE IF NOT EXISTS apm_exception (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  applicationid BIGINT NOT NULL,
  name VARCHAR(255) NOT NULL,
  INDEX apm_exception_app (applicationid)
);

-- Database operations: operation name on a table.
CREATE TABLE IF NOT EXISTS apm_dboperation (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  applicationid BIGINT NOT NULL,
  operation VARCHAR(100) NOT NULL,
  tablename VARCHAR(255) NOT NULL,
  INDEX apm_dboperation_app (applicationid)
);

-- Components; applicationid 0 holds the default components, host is stored encrypted, isext 1 marks
-- an external component, mappedinstanceid the instance it calls (-1: none).
CREATE TABLE IF NOT EXISTS apm_component (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  applicationid BIGINT NOT NULL,
  name VARCHAR(255) NOT NULL,
  host VARCHAR(512) NOT NULL,
  port BIGINT NOT NULL,
  isext INT NOT NULL DEFAULT 0,
  mappedinstanceid BIGINT NOT NULL DEFAULT -1,
  INDEX apm_component_app (applicationid)
);

CREATE TABLE IF NOT EXISTS apm_appparam (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  applicationid BIGINT NOT NULL,
  name VARCHAR(255) NOT NULL,
  INDEX apm_appparam_app (applicationid)
);

CREATE TABLE IF NOT EXISTS apm_appparam_view (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  applicationid BIGINT NOT NULL,
  name VARCHAR(255) NOT NULL,
  INDEX apm_appparam_view_app (applicationid)
);

-- COMPONENTDETAILS_DATA: component metrics of each transaction and instance.
CREATE TABLE IF NOT EXISTS apm_componentdetails_data (
  transactionid BIGINT NOT NULL,
  instanceid BIGINT NOT NULL,
  collectiontime BIGINT NOT NULL,
  componentid BIGINT NOT NULL,
  responsetime BIGINT NOT NULL DEFAULT 0,
  count BIGINT NOT NULL DEFAULT 0,
  errorcount BIGINT NOT NULL DEFAULT 0,
  INDEX apm_componentdetails_data_time (collectiontime)
);

-- AVM_APP_DEP_LIST (columns of RawTableSchema.DEP_RAW): dependencies of each instance; a vulnerable
-- one has vulnerabilitystatus 'open' or 'close' and vulnerabilityclosetime -1 while open.
CREATE TABLE IF NOT EXISTS apm_avm_app_dep_list (
  appid BIGINT NOT NULL,
  instanceid BIGINT NOT NULL,
  dependencyid BIGINT NOT NULL,
  filepath TEXT NOT NULL,
  firstdetectedtime BIGINT NOT NULL DEFAULT -1,
  vulnerabilityclosetime BIGINT NOT NULL DEFAULT -1,
  vulnerabilitystatus VARCHAR(20) NOT NULL DEFAULT '',
  INDEX apm_avm_app_dep_list_ins (instanceid, dependencyid)
);

-- Last time the agent reported for a monitor (AttributeAndThresholdAPI).
CREATE TABLE IF NOT EXISTS apm_agent_communication (
  resourceid BIGINT PRIMARY KEY,
  lastcommunicationtime BIGINT NOT NULL
);

-- Vulnerability-service stand-in (stubs/VulnerabilityServiceStub): the dependency registry, one
-- row per purl (kind 'purl') or CPE URI (kind 'cpe') with its CVE counts per severity.
CREATE TABLE IF NOT EXISTS apm_avm_dependency (
  dependencyid BIGINT AUTO_INCREMENT PRIMARY KEY,
  kind VARCHAR(10) NOT NULL,
  identifier VARCHAR(700) NOT NULL,
  criticalcvecount INT NOT NULL DEFAULT 0,
  highcvecount INT NOT NULL DEFAULT 0,
  mediumcvecount INT NOT NULL DEFAULT 0,
  lowcvecount INT NOT NULL DEFAULT 0,
  UNIQUE KEY apm_avm_dependency_identifier (kind, identifier)
);

-- Stand-in: last insert (new dependencies) and last update (known ones) of each instance.
CREATE TABLE IF NOT EXISTS apm_avm_instance (
  instanceid BIGINT PRIMARY KEY,
  lastinserttime BIGINT NOT NULL DEFAULT -1,
  lastupdatetime BIGINT NOT NULL DEFAULT -1
);

-- Stand-in: last time each dependency of an instance was scanned.
CREATE TABLE IF NOT EXISTS apm_avm_dependency_scan (
  instanceid BIGINT NOT NULL,
  dependencyid BIGINT NOT NULL,
  appid BIGINT NOT NULL,
  lastscannedtime BIGINT NOT NULL,
  PRIMARY KEY (instanceid, dependencyid)
);

-- Stand-in: users whose vulnerability alert type has been created.
CREATE TABLE IF NOT EXISTS apm_avm_alert_type (
  userid BIGINT PRIMARY KEY,
  createdtime BIGINT NOT NULL
);

-- Raw metric tables of metric.sql (MetricDataProcessor): one row per resource and minute, columns
-- as in RawTableSchema (INS_RAW, WT_RAW, BGT_RAW, EXC_RAW, PARAM_DATA_RAW) or as the processor
-- builds the Object[] rows (DBO_TIME_DATA, INS_DB_TIME_DATA). A value the agent did not send is
-- written as DEFAULT.
CREATE TABLE IF NOT EXISTS apm_ins_apdex_data (
  resourceid BIGINT NOT NULL,
  parentid BIGINT NOT NULL,
  collectiontime BIGINT NOT NULL,
  responsetime BIGINT NOT NULL DEFAULT 0,
  minresponsetime BIGINT NOT NULL DEFAULT 0,
  maxresponsetime BIGINT NOT NULL DEFAULT 0,
  count BIGINT NOT NULL DEFAULT 0,
  apdex DOUBLE NOT NULL DEFAULT 0,
  satisfied BIGINT NOT NULL DEFAULT 0,
  tolerating BIGINT NOT NULL DEFAULT 0,
  frustrated BIGINT NOT NULL DEFAULT 0,
  errorcount BIGINT NOT NULL DEFAULT 0,
  warningcount BIGINT NOT NULL DEFAULT 0,
  fatalcount BIGINT NOT NULL DEFAULT 0,
  cputime BIGINT NOT NULL DEFAULT 0,
  errorresponsetime BIGINT NOT NULL DEFAULT 0,
  bytesout BIGINT NOT NULL DEFAULT 0,
  minbytesout BIGINT NOT NULL DEFAULT 0,
  maxbytesout BIGINT NOT NULL DEFAULT 0,
  bytesoutcount BIGINT NOT NULL DEFAULT 0,
  bytesin BIGINT NOT NULL DEFAULT 0,
  minbytesin BIGINT NOT NULL DEFAULT 0,
  maxbytesin BIGINT NOT NULL DEFAULT 0,
  bytesincount BIGINT NOT NULL DEFAULT 0,
  INDEX apm_ins_apdex_data_time (collectiontime)
);

CREATE TABLE IF NOT EXISTS apm_wt_apdex_data (
  transactionid BIGINT NOT NULL,
  parentid BIGINT NOT NULL,
  collectiontime BIGINT NOT NULL,
  responsetime BIGINT NOT NULL DEFAULT 0,
  minresponsetime BIGINT NOT NULL DEFAULT 0,
  maxresponsetime BIGINT NOT NULL DEFAULT 0,
  count BIGINT NOT NULL DEFAULT 0,
  apdex DOUBLE NOT NULL DEFAULT 0,
  satisfied BIGINT NOT NULL DEFAULT 0,
  tolerating BIGINT NOT NULL DEFAULT 0,
  frustrated BIGINT NOT NULL DEFAULT 0,
  errorcount BIGINT NOT NULL DEFAULT 0,
  warningcount BIGINT NOT NULL DEFAULT 0,
  fatalcount BIGINT NOT NULL DEFAULT 0,
  cputime BIGINT NOT NULL DEFAULT 0,
  errorresponsetime BIGINT NOT NULL DEFAULT 0,
  bytesout BIGINT NOT NULL DEFAULT 0,
  minbytesout BIGINT NOT NULL DEFAULT 0,
  maxbytesout BIGINT NOT NULL DEFAULT 0,
  bytesoutcount BIGINT NOT NULL DEFAULT 0,
  bytesin BIGINT NOT NULL DEFAULT 0,
  minbytesin BIGINT NOT NULL DEFAULT 0,
  maxbytesin BIGINT NOT NULL DEFAULT 0,
  bytesincount BIGINT NOT NULL DEFAULT 0,
  INDEX apm_wt_apdex_data_time (collectiontime)
);

CREATE TABLE IF NOT EXISTS apm_bgt_time_data (
  transactionid BIGINT NOT NULL,
  parentid BIGINT NOT NULL,
  collectiontime BIGINT NOT NULL,
  responsetime BIGINT NOT NULL DEFAULT 0,
  minresponsetime BIGINT NOT NULL DEFAULT 0,
  maxresponsetime BIGINT NOT NULL DEFAULT 0,
  count BIGINT NOT NULL DEFAULT 0,
  errorcount BIGINT NOT NULL DEFAULT 0,
  cputime BIGINT NOT NULL DEFAULT 0,
  errorresponsetime BIGINT NOT NULL DEFAULT 0,
  INDEX apm_bgt_time_data_time (collectiontime)
);

-- exceptionid is the exception's id, or the HTTP code when iserrorcode is 1.
CREATE TABLE IF NOT EXISTS apm_errors_raw (
  exceptionid BIGINT NOT NULL,
  transactionid BIGINT NOT NULL,
  resourceid BIGINT NOT NULL,
  collectiontime BIGINT NOT NULL,
  count BIGINT NOT NULL DEFAULT 0,
  iserrorcode SMALLINT NOT NULL DEFAULT 0,
  INDEX apm_errors_raw_time (collectiontime)
);

-- App parameters: a sum gives total 0, min 0, max 0 and the value as count.
CREATE TABLE IF NOT EXISTS apm_ins_param_data (
  resourceid BIGINT NOT NULL,
  collectiontime BIGINT NOT NULL,
  parameterkey BIGINT NOT NULL,
  total DOUBLE NOT NULL DEFAULT 0,
  min DOUBLE NOT NULL DEFAULT 0,
  max DOUBLE NOT NULL DEFAULT 0,
  count DOUBLE NOT NULL DEFAULT 0,
  INDEX apm_ins_param_data_time (collectiontime)
);

CREATE TABLE IF NOT EXISTS apm_dbo_time_data (
  operationid BIGINT NOT NULL,
  instanceid BIGINT NOT NULL,
  transactionid BIGINT NOT NULL,
  collectiontime BIGINT NOT NULL,
  responsetime BIGINT NOT NULL DEFAULT 0,
  minresponsetime BIGINT NOT NULL DEFAULT 0,
  maxresponsetime BIGINT NOT NULL DEFAULT 0,
  count BIGINT NOT NULL DEFAULT 0,
  errorcount BIGINT NOT NULL DEFAULT 0,
  INDEX apm_dbo_time_data_time (collectiontime)
);

CREATE TABLE IF NOT EXISTS apm_ins_db_time_data (
  instanceid BIGINT NOT NULL,
  applicationid BIGINT NOT NULL,
  operationid BIGINT NOT NULL,
  collectiontime BIGINT NOT NULL,
  responsetime BIGINT NOT NULL DEFAULT 0,
  minresponsetime BIGINT NOT NULL DEFAULT 0,
  maxresponsetime BIGINT NOT NULL DEFAULT 0,
  count BIGINT NOT NULL DEFAULT 0,
  errorcount BIGINT NOT NULL DEFAULT 0,
  INDEX apm_ins_db_time_data_time (collectiontime)
);

-- JVM metrics as the agent sent them: raw and meta as JSON lists, gc, mp and dt as JSON objects.
CREATE TABLE IF NOT EXISTS apm_jvm_data (
  instanceid BIGINT NOT NULL,
  applicationid BIGINT NOT NULL,
  collectiontime BIGINT NOT NULL,
  userid BIGINT NOT NULL,
  raw LONGTEXT NOT NULL,
  meta LONGTEXT NOT NULL,
  gc LONGTEXT NOT NULL,
  mp LONGTEXT NOT NULL,
  dt LONGTEXT NOT NULL,
  INDEX apm_jvm_data_time (collectiontime)
);

-- TRACE_INFO (columns of RawTableSchema.TR_RAW): the meta row of each stored trace; blockid locates
-- its file under the trace folder. Columns without a value (DEFAULT) are NULL.
CREATE TABLE IF NOT EXISTS apm_trace_info (
  transactionid BIGINT NOT NULL,
  instanceid BIGINT NOT NULL,
  collectiontime BIGINT NOT NULL,
  responsetime INT NOT NULL,
  parameters TEXT NOT NULL,
  traceinfo BIGINT,
  iserrortrace SMALLINT,
  trace_reason BIGINT,
  cputime BIGINT,
  extcompcount BIGINT,
  exccount BIGINT,
  exceptions TEXT NOT NULL,
  sqltime BIGINT,
  httpcode INT,
  hbytes BIGINT,
  memalloc BIGINT,
  intcompcount INT,
  operations TEXT NOT NULL,
  blockid VARCHAR(512) NOT NULL,
  bytesin BIGINT,
  bytesout BIGINT,
  methodcount BIGINT,
  distributedtracecount BIGINT,
  INDEX apm_trace_info_txn_time (transactionid, collectiontime)
);

-- Request attributes of each application (platform stand-in): the request part (source), the entry
-- in it (attrkey) and the regex of the values that mark the request as an error (errorpattern).
CREATE TABLE IF NOT EXISTS apm_request_attribute (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  applicationid BIGINT NOT NULL,
  name VARCHAR(255) NOT NULL,
  source VARCHAR(100) NOT NULL,
  attrkey VARCHAR(255),
  errorpattern VARCHAR(512),
  INDEX apm_request_attribute_app (applicationid)
);
