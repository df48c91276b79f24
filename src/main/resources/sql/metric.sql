Named SQL of the metric data (server/dataprocessor/MetricDataProcessor, MetricDataInserter,
JvmMetricDataInserter, server/mo/ApmInsightMOCreater). Tables in schema.sql.
Each data table has its insert (one row) and the same name + ".valuesonly" (the values tuple that
MetricDataProcessor appends for the next rows of a batch). Map rows (APMDataTableType.constructMap)
fill ~column~ and name their table in ~tablename~; Object[] rows take the table as ~0~ in the insert
and their values from ~1~ on, and from ~0~ on in the values tuple.

-- name: insert.ins.apdex.data
INSERT INTO ~tablename~ (resourceid, parentid, collectiontime, responsetime, minresponsetime, maxresponsetime, count, apdex,
  satisfied, tolerating, frustrated, errorcount, warningcount, fatalcount, cputime, errorresponsetime,
  bytesout, minbytesout, maxbytesout, bytesoutcount, bytesin, minbytesin, maxbytesin, bytesincount)
VALUES (~resourceid~, ~parentid~, ~collectiontime~, ~responsetime~, ~minresponsetime~, ~maxresponsetime~, ~count~,
  ~apdex~, ~satisfied~, ~tolerating~, ~frustrated~, ~errorcount~, ~warningcount~, ~fatalcount~, ~cputime~,
  ~errorresponsetime~, ~bytesout~, ~minbytesout~, ~maxbytesout~, ~bytesoutcount~, ~bytesin~, ~minbytesin~,
  ~maxbytesin~, ~bytesincount~)

-- name: insert.ins.apdex.data.valuesonly
(~resourceid~, ~parentid~, ~collectiontime~, ~responsetime~, ~minresponsetime~, ~maxresponsetime~, ~count~,
  ~apdex~, ~satisfied~, ~tolerating~, ~frustrated~, ~errorcount~, ~warningcount~, ~fatalcount~, ~cputime~,
  ~errorresponsetime~, ~bytesout~, ~minbytesout~, ~maxbytesout~, ~bytesoutcount~, ~bytesin~, ~minbytesin~,
  ~maxbytesin~, ~bytesincount~)

-- name: insert.wt.apdex.data
INSERT INTO ~tablename~ (transactionid, parentid, collectiontime, responsetime, minresponsetime, maxresponsetime, count, apdex,
  satisfied, tolerating, frustrated, errorcount, warningcount, fatalcount, cputime, errorresponsetime,
  bytesout, minbytesout, maxbytesout, bytesoutcount, bytesin, minbytesin, maxbytesin, bytesincount)
VALUES (~transactionid~, ~parentid~, ~collectiontime~, ~responsetime~, ~minresponsetime~, ~maxresponsetime~, ~count~,
  ~apdex~, ~satisfied~, ~tolerating~, ~frustrated~, ~errorcount~, ~warningcount~, ~fatalcount~, ~cputime~,
  ~errorresponsetime~, ~bytesout~, ~minbytesout~, ~maxbytesout~, ~bytesoutcount~, ~bytesin~, ~minbytesin~,
  ~maxbytesin~, ~bytesincount~)

-- name: insert.wt.apdex.data.valuesonly
(~transactionid~, ~parentid~, ~collectiontime~, ~responsetime~, ~minresponsetime~, ~maxresponsetime~, ~count~,
  ~apdex~, ~satisfied~, ~tolerating~, ~frustrated~, ~errorcount~, ~warningcount~, ~fatalcount~, ~cputime~,
  ~errorresponsetime~, ~bytesout~, ~minbytesout~, ~maxbytesout~, ~bytesoutcount~, ~bytesin~, ~minbytesin~,
  ~maxbytesin~, ~bytesincount~)

-- name: insert.bgt.time.data
INSERT INTO ~tablename~ (transactionid, parentid, collectiontime, responsetime, minresponsetime, maxresponsetime, count, errorcount,
  cputime, errorresponsetime)
VALUES (~transactionid~, ~parentid~, ~collectiontime~, ~responsetime~, ~minresponsetime~, ~maxresponsetime~, ~count~,
  ~errorcount~, ~cputime~, ~errorresponsetime~)

-- name: insert.bgt.time.data.valuesonly
(~transactionid~, ~parentid~, ~collectiontime~, ~responsetime~, ~minresponsetime~, ~maxresponsetime~, ~count~,
  ~errorcount~, ~cputime~, ~errorresponsetime~)

-- name: insert.errors.raw
INSERT INTO ~tablename~ (exceptionid, transactionid, resourceid, collectiontime, count, iserrorcode)
VALUES (~exceptionid~, ~transactionid~, ~resourceid~, ~collectiontime~, ~count~, ~iserrorcode~)

-- name: insert.errors.raw.valuesonly
(~exceptionid~, ~transactionid~, ~resourceid~, ~collectiontime~, ~count~, ~iserrorcode~)

-- name: insert.ins.param.data
INSERT INTO ~tablename~ (resourceid, collectiontime, parameterkey, total, min, max, count)
VALUES (~resourceid~, ~collectiontime~, ~parameterkey~, ~total~, ~min~, ~max~, ~count~)

-- name: insert.ins.param.data.valuesonly
(~resourceid~, ~collectiontime~, ~parameterkey~, ~total~, ~min~, ~max~, ~count~)

-- name: insert.dbo.time.data
INSERT INTO ~0~ (operationid, instanceid, transactionid, collectiontime, responsetime, minresponsetime, maxresponsetime,
  count, errorcount)
VALUES (~1~, ~2~, ~3~, ~4~, ~5~, ~6~, ~7~, ~8~, ~9~)

-- name: insert.dbo.time.data.valuesonly
(~0~, ~1~, ~2~, ~3~, ~4~, ~5~, ~6~, ~7~, ~8~)

-- name: insert.ins.db.time.data
INSERT INTO ~0~ (instanceid, applicationid, operationid, collectiontime, responsetime, minresponsetime, maxresponsetime,
  count, errorcount)
VALUES (~1~, ~2~, ~3~, ~4~, ~5~, ~6~, ~7~, ~8~, ~9~)

-- name: insert.ins.db.time.data.valuesonly
(~0~, ~1~, ~2~, ~3~, ~4~, ~5~, ~6~, ~7~, ~8~)

-- name: insert.componentdetails.data
INSERT INTO ~0~ (transactionid, instanceid, collectiontime, componentid, responsetime, count, errorcount)
VALUES (~1~, ~2~, ~3~, ~4~, ~5~, ~6~, ~7~)

-- name: insert.componentdetails.data.valuesonly
(~0~, ~1~, ~2~, ~3~, ~4~, ~5~, ~6~)

-- name: insert.jvm.data
INSERT INTO apm_jvm_data (instanceid, applicationid, collectiontime, userid, raw, meta, gc, mp, dt)
VALUES (~0~, ~1~, ~2~, ~3~, '~4~', '~5~', '~6~', '~7~', '~8~')

-- name: update.business.transaction.partition
UPDATE apm_transaction SET businesstxntype = ~0~ WHERE id IN (~1~) AND businesstxntype = 0

-- name: get.transaction.iskeymetrics
SELECT resourceid FROM apm_keytransaction WHERE transactionid = ~0~

-- name: insert.transaction
INSERT INTO apm_transaction (applicationid, name, type) VALUES (~0~, '~1~', '~2~')

-- name: insert.exception
INSERT INTO apm_exception (applicationid, name) VALUES (~0~, '~1~')

-- name: insert.component
INSERT INTO apm_component (applicationid, name, host, port, isext) VALUES (~0~, '~1~', '~2~', ~3~, ~4~)

-- name: insert.appparam
INSERT INTO apm_appparam (applicationid, name) VALUES (~0~, '~1~')

-- name: insert.dboperation
INSERT INTO apm_dboperation (applicationid, operation, tablename) VALUES (~0~, '~1~', '~2~')
