/*
 * Defines the typed column set for raw metric tables and the fixed column order of each raw
 * table's rows. Each Column constant carries the Java primitive class of its values, and
 * getDefault turns that class into a placeholder, so code that walks one of the lists below can
 * pick a value or a default for each column. The lists are interface constants, which makes them
 * implicitly public, static and final.
 */
package com.calvodex.apminsight.server.schema;

import java.util.Arrays;
import java.util.List;

public interface RawTableSchema {

    enum Column {
        resourceid(long.class),parentid(long.class),collectiontime(long.class),responsetime(int.class),minresponsetime(int.class),maxresponsetime(int.class),count(long.class),apdex(double.class),satisfied(int.class), tolerating(int.class), frustrated(int.class),
        errorcount(long.class),warningcount(long.class),fatalcount(long.class),cputime(long.class),errorresponsetime(int.class),

        bytesout(long.class),minbytesout(long.class),maxbytesout(long.class),bytesoutcount(int.class),bytesin(long.class),minbytesin(long.class),maxbytesin(long.class),bytesincount(int.class),

        transactionid(long.class),exceptionid(long.class),instanceid(long.class),parameters(char.class),traceinfo(long.class),iserrortrace(short.class),trace_reason(long.class),extcompcount(long.class),
        exccount(long.class),exceptions(char.class),sqltime(long.class),httpcode(int.class),iserrorcode(short.class),hbytes(long.class),hbytesin(long.class),hreqsize(long.class),memalloc(long.class),

        intcompcount(int.class),blockid(char.class),operations(char.class),parameterkey(long.class),total(long.class),min(long.class),max(long.class),distributedtracecount(long.class),methodcount(long.class),operationid(long.class),

        appid(long.class),dependencyid(long.class),filepath(char.class),firstdetectedtime(long.class),vulnerabilityclosetime(long.class),vulnerabilitystatus(char.class);

        /**
         * getDefault treats only char.class specially; every other class is simply returned by
         * getColumnType.
         */
        private Class type;

        Column(Class type) {
            this.type = type;
        }

        public Class getColumnType() {
            return type;
        }

        /**
         * Returns an empty string for char columns and the literal DEFAULT for every other type,
         * e.g. filepath gives an empty string while count gives DEFAULT. A null argument throws
         * NullPointerException.
         */
        public static String getDefault(Column c) {
            return c.getColumnType().equals(char.class)?"":"DEFAULT";
        }
    }

    /**
     * Arrays.asList gives fixed-size lists shared by every user: set changes the order everyone
     * sees, while add or remove throws UnsupportedOperationException.
     */
    List<Column> INS_RAW = Arrays.asList(Column.resourceid,Column.parentid,Column.collectiontime,Column.responsetime,Column.minresponsetime,Column.maxresponsetime,Column.count,Column.apdex,Column.satisfied,Column.tolerating,Column.frustrated,
            Column.errorcount,Column.warningcount,Column.fatalcount,Column.cputime,Column.errorresponsetime,
            Column.bytesout,Column.minbytesout,Column.maxbytesout,Column.bytesoutcount,Column.bytesin,Column.minbytesin,Column.maxbytesin,Column.bytesincount);

    /**
     * Same columns in the same order as INS_RAW, except that the first key is transactionid
     * instead of resourceid.
     */
    List<Column> WT_RAW = Arrays.asList(Column.transactionid,Column.parentid,Column.collectiontime,Column.responsetime,Column.minresponsetime,Column.maxresponsetime,Column.count,Column.apdex,Column.satisfied,Column.tolerating,Column.frustrated,
            Column.errorcount,Column.warningcount,Column.fatalcount,Column.cputime,Column.errorresponsetime,
            Column.bytesout,Column.minbytesout,Column.maxbytesout,Column.bytesoutcount,Column.bytesin,Column.minbytesin,Column.maxbytesin,Column.bytesincount);

    /**
     * A shorter row with no apdex, satisfied, tolerating or frustrated counts, no warning or fatal
     * counts and no byte columns.
     */
    List<Column> BGT_RAW=Arrays.asList(Column.transactionid, Column.parentid, Column.collectiontime, Column.responsetime,Column.minresponsetime,Column.maxresponsetime,Column.count,Column.errorcount,Column.cputime,Column.errorresponsetime);

    List<Column> TR_RAW=Arrays.asList(Column.transactionid, Column.instanceid, Column.collectiontime, Column.responsetime,Column.parameters,Column.traceinfo, Column.iserrortrace, Column.trace_reason, Column.cputime,
            Column.extcompcount, Column.exccount, Column.exceptions, Column.sqltime, Column.httpcode,Column.hbytes, Column.memalloc,Column.intcompcount,Column.operations,Column.blockid,Column.bytesin,Column.bytesout,Column.methodcount,Column.distributedtracecount);

    List<Column> EXC_RAW=Arrays.asList(Column.exceptionid,Column.transactionid,Column.resourceid,Column.collectiontime,Column.count,Column.iserrorcode);

    List<Column> PARAM_DATA_RAW = Arrays.asList(Column.resourceid,Column.collectiontime,Column.parameterkey,Column.total,Column.min,Column.max,Column.count);


    /**
     * The only list keyed by appid and dependencyid; its two char columns, filepath and
     * vulnerabilitystatus, get empty strings from getDefault.
     */
    List<Column> DEP_RAW=Arrays.asList(Column.appid,Column.instanceid,Column.dependencyid,Column.filepath,Column.firstdetectedtime,Column.vulnerabilityclosetime,Column.vulnerabilitystatus);

}
