-- Registers with the account-platform stand-in one application (1001, "orders-service") of user 1,
-- with one Java instance (2001), their agent keys and the instance's agent config; and a second
-- application (1002, "payments-service") with one .NET instance (2002) and their agent keys.
-- Run after the start has created the tables: mariadb apminsight < stubs/account.sql
INSERT IGNORE INTO apm_application (id, userid, name, serverless) VALUES (1001, 1, 'orders-service', 0);
INSERT IGNORE INTO apm_instance (id, applicationid, name, host, port, instancetype, agentversion, serviceversion)
  VALUES (2001, 1001, 'orders-1', 'orders-host-1', 8080, 'JAVA', 7.1, '1.0.0');
INSERT IGNORE INTO apm_mapped_key (resourceid, mappedkey) VALUES (1001, 'agentkey-orders-service'), (2001, 'agentkey-orders-1');
INSERT IGNORE INTO apm_application (id, userid, name, serverless) VALUES (1002, 1, 'payments-service', 0);
INSERT IGNORE INTO apm_instance (id, applicationid, name, host, port, instancetype, agentversion, serviceversion)
  VALUES (2002, 1002, 'payments-1', 'payments-host-1', 5000, 'DOTNET', 6.9, '1.0.0');
INSERT IGNORE INTO apm_mapped_key (resourceid, mappedkey) VALUES (1002, 'agentkey-payments-service'), (2002, 'agentkey-payments-1');
INSERT IGNORE INTO apm_agentconfig (resourceid, last_modified_time, apdex_threshold, sql_capture_enabled, transaction_trace_enabled,
  transaction_trace_threshold, transaction_trace_sql_parametrize, transaction_trace_sql_stacktrace_threshold,
  transaction_tracking_request_interval, autoupgrade_enabled, show_instance_port_number, down_alert_enabled,
  suppress_instance_alerts, agent_specific_info, cloud_instance_cleanup_threshold, dc_task_schedule_frequency)
  VALUES (2001, 1700000000000, 0.5, 1, 1, 2, 1, 3, 1, 0, 1, 0, 0, '{"apdex.tolerance.threshold":2.0}', 7, 5);
