Named SQL of server/db/APMInsightDBUtil (tables in schema.sql). Row layouts follow the DAO row
constructors: TransactionInfo [id, name, applicationid, type, iskey], ComponentInfo [id, name,
applicationid, host, port, isext, mappedinstanceid], DBOperationInfo [id, operation, applicationid,
tablename], ExceptionInfo / AppParameterInfo / AppParameterViewInfo [id, name, applicationid],
KeyTransactionInfo [resourceid, transactionid, applicationid], AgentConfigInfo the 15 apm_agentconfig
columns after resourceid. The logs.* and avm.* texts are app-log queries for ApplogsQueryAPI.

-- name: get.application.byinsId
SELECT applicationid FROM apm_instance WHERE id = ~0~

-- name: get.application.bychildId
SELECT applicationid FROM ~0~ WHERE id = ~1~

-- name: get.instance.resourceids.by.type
SELECT id FROM apm_instance WHERE instancetype = '~0~' ORDER BY id

-- name: get.function.by.subtype
SELECT id FROM apm_serverless_function WHERE subtype = '~0~' AND applicationid = ~1~ ORDER BY id

-- name: get.agentconfig.byresourceid
SELECT last_modified_time, apdex_threshold, sql_capture_enabled, transaction_trace_enabled, transaction_trace_threshold,
  transaction_trace_sql_parametrize, transaction_trace_sql_stacktrace_threshold, transaction_tracking_request_interval,
  autoupgrade_enabled, show_instance_port_number, down_alert_enabled, suppress_instance_alerts, agent_specific_info,
  cloud_instance_cleanup_threshold, dc_task_schedule_frequency
FROM apm_agentconfig WHERE resourceid = ~0~

-- name: get.agentconfig.byinstanceid
SELECT resourceid, last_modified_time, apdex_threshold, sql_capture_enabled, transaction_trace_enabled, transaction_trace_threshold,
  transaction_trace_sql_parametrize, transaction_trace_sql_stacktrace_threshold, transaction_tracking_request_interval,
  autoupgrade_enabled, show_instance_port_number, down_alert_enabled, suppress_instance_alerts, agent_specific_info,
  cloud_instance_cleanup_threshold, dc_task_schedule_frequency
FROM apm_agentconfig WHERE resourceid IN (~0~)

-- name: get.show_instance_port_number.byresourceid
SELECT resourceid, show_instance_port_number FROM apm_agentconfig WHERE resourceid IN (~0~)

-- name: get.transaction.byname
SELECT id AS TRANSACTIONID FROM apm_transaction WHERE name = '~0~' AND applicationid = ~1~ AND type = '~2~'

-- name: get.transaction.info.bytxnid
SELECT id, name, applicationid, type, iskey FROM apm_transaction WHERE id = ~0~ AND applicationid = ~1~

-- name: get.alltransactions.info
SELECT id, name, applicationid, type, iskey FROM apm_transaction WHERE applicationid = ~0~ AND type = '~1~'

-- name: get.all.non.excluded.and.non.key.transaction
SELECT id, name FROM apm_transaction WHERE applicationid = ~0~ AND iskey = 0 AND businesstxntype <> 5

-- name: get.all.excluded.transaction
SELECT id, name FROM apm_transaction WHERE applicationid = ~0~ AND businesstxntype = 5

-- name: get.business.txn.basedon.type.id
SELECT id, name, applicationid FROM apm_transaction WHERE businesstxntype = ~0~

-- name: get.key.transactions
SELECT id FROM apm_transaction WHERE applicationid = ~0~ AND iskey = 1

-- name: get.keytransactions.names
SELECT name, id FROM apm_transaction WHERE applicationid = ~0~ AND iskey = 1

-- name: update.key.transactions
UPDATE apm_transaction SET iskey = ~0~ WHERE applicationid = ~1~ AND id IN (~2~)

-- name: update.key.transaction.bytxnid
UPDATE apm_transaction SET iskey = ~0~ WHERE id IN (~1~)

-- name: reset.key.transactions
UPDATE apm_transaction SET iskey = 0 WHERE applicationid = ~0~

-- name: update.transactions.group.name
UPDATE apm_transaction SET name = '~0~' WHERE applicationid = ~1~ AND id = ~2~

-- name: delete.transaction.group.fromwebtxn
DELETE FROM apm_transaction WHERE id IN (~0~)

-- name: add.transaction.group
INSERT IGNORE INTO apm_transaction_group (groupid, applicationid, transactionid) VALUES (~0~, ~1~, ~2~)

-- name: delete.txn.fromtransaction.group
DELETE FROM apm_transaction_group WHERE groupid = ~0~ AND applicationid = ~1~ AND transactionid = ~2~

-- name: delete.transaction.group
DELETE FROM apm_transaction_group WHERE groupid IN (~0~)

-- name: get.transaction.group.bygroupId
SELECT transactionid FROM apm_transaction_group WHERE groupid = ~0~

-- name: get.transaction.group.data.byappId
SELECT transactionid, groupid FROM apm_transaction_group WHERE applicationid = ~0~

-- name: get.all.key.txns.by.appid
SELECT resourceid, transactionid, applicationid FROM apm_keytransaction WHERE applicationid IN (~0~)

-- name: get.key.txn.by.id
SELECT resourceid, transactionid, applicationid FROM apm_keytransaction WHERE resourceid = ~0~

-- name: get.key.txnmon.ids.byapp
SELECT resourceid FROM apm_keytransaction WHERE applicationid = ~0~

-- name: get.app.id.for.keytxn.id
SELECT applicationid FROM apm_keytransaction WHERE resourceid = ~0~

-- name: get.txn.id.for.keytxn.id
SELECT transactionid FROM apm_keytransaction WHERE resourceid = ~0~

-- name: get.txn.ids.for.keytxn.ids
SELECT resourceid, transactionid FROM apm_keytransaction WHERE resourceid IN (~0~)

-- name: get.keytxn.id.by.txnid
SELECT resourceid FROM apm_keytransaction WHERE transactionid = ~0~

-- name: get.keytxn.profile.byapp
SELECT transactionid, configprofileid FROM apm_keytransaction WHERE applicationid = ~0~ AND configprofileid > 0

-- name: update.transactions.group.regex
UPDATE apm_keytransaction SET groupregex = '~0~' WHERE applicationid = ~1~ AND resourceid = ~2~

-- name: delete.apm_keytransaction.by_resourceid
DELETE FROM apm_keytransaction WHERE resourceid IN (~0~)

-- name: customize.keytxn.config
REPLACE INTO apm_keytxn_config (resourceid, configdetails) VALUES (~1~, '~0~')

-- name: get.keytxn.config.details
SELECT configdetails FROM apm_keytxn_config WHERE resourceid = ~0~

-- name: get.all.app.appparams.by.appid
SELECT resourceid, appparamid FROM apm_keyappparam WHERE applicationid IN (~0~)

-- name: get.app.id.for.keyparam.id
SELECT applicationid FROM apm_keyappparam WHERE resourceid = ~0~

-- name: get.exception.byname
SELECT id AS EXCEPTIONID FROM apm_exception WHERE name = '~0~' AND applicationid = ~1~

-- name: get.exception.info.byexcid
SELECT id, name, applicationid FROM apm_exception WHERE id = ~0~ AND applicationid = ~1~

-- name: get.all.exc.byapp
SELECT id, name, applicationid FROM apm_exception WHERE applicationid IN (~0~)

-- name: get.dboperations.info.bydbopnid
SELECT id, operation, applicationid, tablename FROM apm_dboperation WHERE id = ~0~ AND applicationid = ~1~

-- name: get.dboperation.byname
SELECT id AS OPERATIONID FROM apm_dboperation WHERE operation = '~0~' AND tablename = '~1~' AND applicationid = ~2~

-- name: get.all.db.byapp
SELECT id, operation, applicationid, tablename FROM apm_dboperation WHERE applicationid IN (~0~)

-- name: get.componentdetails.byname.byencrypthost
SELECT id, name, applicationid, host, port, isext, mappedinstanceid FROM apm_component
WHERE name = '~0~' AND (host = '~1~' OR host = '~2~') AND port = ~3~ AND applicationid = ~4~

-- name: get.componentsdetails.bycompid
SELECT id, name, applicationid, host, port, isext, mappedinstanceid FROM apm_component WHERE id = ~0~ AND applicationid = ~1~

-- name: get.all.comp.byapp
SELECT id, name, applicationid, host, port, isext, mappedinstanceid FROM apm_component WHERE applicationid IN (~0~)

-- name: get.componentids.by.componentname
SELECT id FROM apm_component WHERE name = '~0~' AND applicationid = ~1~

-- name: get.component.byapp.without.ext
SELECT id, name, applicationid, host, port FROM apm_component WHERE applicationid IN (~0~) AND name NOT IN (~1~)

-- name: get.distinct.component.byapp
SELECT DISTINCT applicationid, name FROM apm_component WHERE applicationid IN (~0~)

-- name: get.distinct.component.count.byapp
SELECT applicationid, name, COUNT(*) FROM apm_component WHERE applicationid IN (~0~) GROUP BY applicationid, name

-- name: update.component.meta
UPDATE apm_component SET isext = ~0~, mappedinstanceid = ~1~ WHERE id = ~2~ AND applicationid = ~3~

-- name: get.all.app.param.by.app
SELECT id, name, applicationid FROM apm_appparam WHERE applicationid = ~0~

-- name: get.app.param.id.by.name
SELECT id AS PARAMID FROM apm_appparam WHERE name = '~0~' AND applicationid = ~1~

-- name: get.app.param.info.by.paramid
SELECT id, name, applicationid FROM apm_appparam WHERE id = ~0~ AND applicationid = ~1~

-- name: get.all.app.param.view.by.app
SELECT id, name, applicationid FROM apm_appparam_view WHERE applicationid = ~0~

-- name: get.app.param.view.id.by.name
SELECT id AS VIEWID FROM apm_appparam_view WHERE name = '~0~' AND applicationid = ~1~

-- name: get.app.param.view.info.by.viewid
SELECT id, name, applicationid FROM apm_appparam_view WHERE id = ~0~ AND applicationid = ~1~

-- name: get.app.param.view.info.by.id
SELECT id, name, applicationid FROM apm_appparam_view WHERE id = ~0~

-- name: get.transaction.byapp
SELECT id, name FROM apm_transaction WHERE applicationid = ~0~ AND type = 'HTTP'

-- name: get.bg_transaction.byapp
SELECT id, name FROM apm_transaction WHERE applicationid = ~0~ AND type = 'BGT'

-- name: get.component.byapp
SELECT id, name, host, port FROM apm_component WHERE applicationid = ~0~

-- name: get.dboperation.byapp
SELECT id, operation, tablename FROM apm_dboperation WHERE applicationid = ~0~

-- name: get.exception.byapp
SELECT id, name FROM apm_exception WHERE applicationid = ~0~

-- name: get.appparam.byapp
SELECT id, name FROM apm_appparam WHERE applicationid = ~0~

-- name: get.instance.byapp
SELECT id, name FROM apm_instance WHERE applicationid = ~0~

-- name: get.function.byapp
SELECT id, name FROM apm_serverless_function WHERE applicationid = ~0~

-- name: get.applogic.byapp
SELECT id, name FROM apm_serverless_application WHERE applicationid = ~0~

-- name: get.apps.by.txn.usage
SELECT applicationid, COUNT(*) FROM apm_transaction WHERE applicationid IN (~0~) AND type = 'HTTP' GROUP BY applicationid HAVING COUNT(*) > ~1~

-- name: get.apps.by.bgtxn.usage
SELECT applicationid, COUNT(*) FROM apm_transaction WHERE applicationid IN (~0~) AND type = 'BGT' GROUP BY applicationid HAVING COUNT(*) > ~1~

-- name: get.apps.by.comp.usage
SELECT applicationid, COUNT(*) FROM apm_component WHERE applicationid IN (~0~) GROUP BY applicationid HAVING COUNT(*) > ~1~

-- name: get.apps.by.dbopn.usage
SELECT applicationid, COUNT(*) FROM apm_dboperation WHERE applicationid IN (~0~) GROUP BY applicationid HAVING COUNT(*) > ~1~

-- name: get.apps.by.exc.usage
SELECT applicationid, COUNT(*) FROM apm_exception WHERE applicationid IN (~0~) GROUP BY applicationid HAVING COUNT(*) > ~1~

-- name: get.apps.by.appparam.usage
SELECT applicationid, COUNT(*) FROM apm_appparam WHERE applicationid IN (~0~) GROUP BY applicationid HAVING COUNT(*) > ~1~

-- name: get.apps.by.ins.usage
SELECT applicationid, COUNT(*) FROM apm_instance WHERE applicationid IN (~0~) GROUP BY applicationid HAVING COUNT(*) > ~1~

-- name: get.apps.by.fun.usage
SELECT applicationid, COUNT(*) FROM apm_serverless_function WHERE applicationid IN (~0~) GROUP BY applicationid HAVING COUNT(*) > ~1~

-- name: get.apps.by.applogic.usage
SELECT applicationid, COUNT(*) FROM apm_serverless_application WHERE applicationid IN (~0~) GROUP BY applicationid HAVING COUNT(*) > ~1~

-- name: get.vulnerable.jar.instance
SELECT vulnerablejar FROM apm_instance_vulnerable_jar WHERE instanceid = ~0~

-- name: get.vulnerable.version.instances
SELECT instanceid, vulnerablejar FROM apm_instance_vulnerable_jar WHERE instanceid IN (~0~)

-- name: get.vulnerable.count.applications
SELECT i.applicationid, COUNT(*) FROM apm_instance i JOIN apm_instance_vulnerable_jar v ON v.instanceid = i.id
WHERE i.applicationid IN (~0~) AND v.vulnerablejar <> '~1~' GROUP BY i.applicationid

-- name: get.vulnerable.count.application
SELECT COUNT(*) FROM apm_instance_vulnerable_jar WHERE instanceid IN (~0~) AND vulnerablejar <> '~1~'

-- name: get.rule.names.and.puids.of.instances
SELECT rulename, puid FROM apm_autoprofiler_instance WHERE instanceid IN ~0~ LIMIT 1

-- name: get.all.components.for.instance
SELECT DISTINCT instanceid, componentid FROM ~0~ WHERE collectiontime BETWEEN ~1~ AND ~2~

-- name: get.existing.dependency.id.list
SELECT dependencyid, firstdetectedtime, vulnerabilitystatus FROM ~0~ WHERE instanceid = ~1~ AND dependencyid IN (~2~)

-- name: get.dependency.list
SELECT appid, instanceid, dependencyid FROM ~0~ WHERE dependencyid IN (~1~)

-- name: get.existing.dependency.list.if.exist
SELECT DISTINCT dependencyid FROM ~0~ WHERE dependencyid IN (~1~)

-- name: get.dependency.id.list.for.instances
SELECT DISTINCT dependencyid FROM ~0~ WHERE instanceid IN (~1~) AND dependencyid IN (~2~)

-- name: get.dependency.filepath
SELECT dependencyid, filepath FROM ~0~ WHERE instanceid = ~1~ AND dependencyid IN (~2~)

-- name: get.vulnerable.library.ids
SELECT DISTINCT appid, dependencyid FROM ~0~
WHERE vulnerabilitystatus <> '' AND firstdetectedtime <= ~2~ AND (vulnerabilityclosetime = -1 OR vulnerabilityclosetime >= ~1~)

-- name: get.appids.by.depids
SELECT DISTINCT appid FROM ~0~ WHERE dependencyid IN (~1~)

-- name: get.depids.by.appid
SELECT dependencyid, instanceid, vulnerabilityclosetime FROM ~0~ WHERE appid = ~1~
AND vulnerabilitystatus <> '' AND firstdetectedtime <= ~3~ AND (vulnerabilityclosetime = -1 OR vulnerabilityclosetime >= ~2~)

-- name: get.depids.by.instanceid
SELECT dependencyid, instanceid, vulnerabilityclosetime FROM ~0~ WHERE instanceid = ~1~
AND vulnerabilitystatus <> '' AND firstdetectedtime <= ~3~ AND (vulnerabilityclosetime = -1 OR vulnerabilityclosetime >= ~2~)

-- name: get.dependency.list.by.instance.id
SELECT appid, instanceid, dependencyid, filepath, firstdetectedtime, vulnerabilityclosetime, vulnerabilitystatus
FROM ~0~ WHERE instanceid = ~1~

-- name: get.open.dependency.list.by.instanceId
SELECT dependencyid FROM ~0~ WHERE instanceid = ~1~ AND vulnerabilitystatus = 'open'

-- name: delete.instance.dependency.details
DELETE FROM ~0~ WHERE appid = ~1~ AND instanceid = ~2~

-- name: logs.get.memleak.obj.info.by.id
logtype="~0~" and applicationid=~1~ and ~2~

-- name: logs.get.object.removed.event
logtype="~0~" and ~1~=~2~ and message="~3~" and ~4~

-- name: avm.get.dependencyids.list
logtype="~0~" and instance_id=~1~ and last_scanned_time=~2~

-- name: avm.get.dependency.list
logtype="~0~" and instance_id=~1~ and last_scanned_time=~2~
