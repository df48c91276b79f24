Named SQL of the account-platform stand-in (stubs/AccountPlatformInsightUtil).

-- name: platform.get.application.ids
SELECT id FROM apm_application WHERE userid = ~0~ AND serverless = ~1~ ORDER BY id

-- name: platform.get.applications.byids
SELECT id, name FROM apm_application WHERE id IN (~0~) ORDER BY id

-- name: platform.get.instances.byappids
SELECT id, applicationid, name, host, port, instancetype, agentversion, hostid, hostlicense, serverid, serviceversion
FROM apm_instance WHERE applicationid IN (~0~) ORDER BY id

-- name: platform.get.functions.byappids
SELECT id, applicationid, name, subtype FROM apm_serverless_function WHERE applicationid IN (~0~) ORDER BY id

-- name: platform.get.applogics.byappids
SELECT id, applicationid, name FROM apm_serverless_application WHERE applicationid IN (~0~) ORDER BY id

-- name: platform.get.resourceid.bymappedkey
SELECT resourceid FROM apm_mapped_key WHERE mappedkey = '~0~'

-- name: platform.get.mappedkey.byresourceid
SELECT mappedkey FROM apm_mapped_key WHERE resourceid = ~0~

-- name: platform.get.servermonitor.byinstanceid
SELECT serverid FROM apm_instance WHERE id = ~0~

-- name: platform.get.monitorgroups.bymonitorids
SELECT DISTINCT groupid FROM apm_monitor_group_member WHERE monitorid IN (~0~) ORDER BY groupid

-- name: platform.get.request.attributes.byapp
SELECT r.name, r.source, r.attrkey, r.errorpattern FROM apm_request_attribute r JOIN apm_application a ON a.id = r.applicationid
WHERE r.applicationid = ~0~ AND a.userid = ~1~ ORDER BY r.id

-- name: platform.insert.applog
INSERT INTO apm_applogs (logtype, collectiontime, record) VALUES ('~0~', ~1~, '~2~')

-- name: insert.agentconfig
INSERT INTO apm_agentconfig (resourceid, last_modified_time, apdex_threshold, sql_capture_enabled, transaction_trace_enabled,
  transaction_trace_threshold, transaction_trace_sql_parametrize, transaction_trace_sql_stacktrace_threshold,
  transaction_tracking_request_interval, autoupgrade_enabled, show_instance_port_number, down_alert_enabled,
  suppress_instance_alerts, agent_specific_info, cloud_instance_cleanup_threshold, dc_task_schedule_frequency)
VALUES (~resourceid~, ~last_modified_time~, ~apdex_threshold~, ~sql_capture_enabled~, ~transaction_trace_enabled~,
  ~transaction_trace_threshold~, ~transaction_trace_sql_parametrize~, ~transaction_trace_sql_stacktrace_threshold~,
  ~transaction_tracking_request_interval~, ~autoupgrade_enabled~, ~show_instance_port_number~, ~down_alert_enabled~,
  ~suppress_instance_alerts~, '~agent_specific_info~', ~cloud_instance_cleanup_threshold~, ~dc_task_schedule_frequency~)

-- name: customize.agentconfig
REPLACE INTO apm_agentconfig (resourceid, last_modified_time, apdex_threshold, sql_capture_enabled, transaction_trace_enabled,
  transaction_trace_threshold, transaction_trace_sql_parametrize, transaction_trace_sql_stacktrace_threshold,
  transaction_tracking_request_interval, autoupgrade_enabled, show_instance_port_number, down_alert_enabled,
  suppress_instance_alerts, agent_specific_info, cloud_instance_cleanup_threshold, dc_task_schedule_frequency)
VALUES (~resourceid~, ~last_modified_time~, ~apdex_threshold~, ~sql_capture_enabled~, ~transaction_trace_enabled~,
  ~transaction_trace_threshold~, ~transaction_trace_sql_parametrize~, ~transaction_trace_sql_stacktrace_threshold~,
  ~transaction_tracking_request_interval~, ~autoupgrade_enabled~, ~show_instance_port_number~, ~down_alert_enabled~,
  ~suppress_instance_alerts~, '~agent_specific_info~', ~cloud_instance_cleanup_threshold~, ~dc_task_schedule_frequency~)
