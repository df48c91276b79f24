Named SQL of the transaction traces (server/dataprocessor/TransactionTraceProcessor,
server/util/TransactionTraceFileAPI). Tables in schema.sql. The TRACE_INFO meta row is a Map row
(APMDataTableType.constructMap): ~column~ values and the table in ~tablename~; ".valuesonly" is the
values tuple of the next rows of one insert. The parameters text is a statement parameter (?), the
other text columns stand in quotes, the others take numbers or DEFAULT.

-- name: insert.trace.info
INSERT INTO ~tablename~ (transactionid, instanceid, collectiontime, responsetime, parameters, traceinfo, iserrortrace,
  trace_reason, cputime, extcompcount, exccount, exceptions, sqltime, httpcode, hbytes, memalloc, intcompcount,
  operations, blockid, bytesin, bytesout, methodcount, distributedtracecount)
VALUES (~transactionid~, ~instanceid~, ~collectiontime~, ~responsetime~, ?, ~traceinfo~, ~iserrortrace~,
  ~trace_reason~, ~cputime~, ~extcompcount~, ~exccount~, '~exceptions~', ~sqltime~, ~httpcode~, ~hbytes~, ~memalloc~,
  ~intcompcount~, '~operations~', '~blockid~', ~bytesin~, ~bytesout~, ~methodcount~, ~distributedtracecount~)

-- name: insert.trace.info.valuesonly
(~transactionid~, ~instanceid~, ~collectiontime~, ~responsetime~, ?, ~traceinfo~, ~iserrortrace~,
  ~trace_reason~, ~cputime~, ~extcompcount~, ~exccount~, '~exceptions~', ~sqltime~, ~httpcode~, ~hbytes~, ~memalloc~,
  ~intcompcount~, '~operations~', '~blockid~', ~bytesin~, ~bytesout~, ~methodcount~, ~distributedtracecount~)

-- name: get.extcomponents.byapp
SELECT DISTINCT name FROM apm_component WHERE applicationid IN (~0~) AND isext = 1 ORDER BY name
