/*
 * A static entry point for database work. Named SQL templates are loaded through TemplateAPI and
 * filled into SQL text by the getSQLString overloads, all of which end in the three-argument form.
 * Each query method wraps its SQL in a DefaultQueryTasks task, a result-set handler or an
 * anonymous QueryTask and runs it against the caller's Adapter. The only shared state is the
 * static QueryEnvironment, which initialize must set before handleBooleanValue runs under the APM
 * collector. The checkTxnOptAndThrowExp methods compare a TransactionOption with whether a
 * transaction exists, and the update paths call them before running any statement.
 */
package com.calvodex.apminsight.framework.db;

import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.common.CodedException;
import com.calvodex.apminsight.framework.common.Task;
import com.calvodex.apminsight.server.util.InsightUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

//Put this class only APIs
public class SQLQueryAPI{
    static final Logger LOGGER=Logger.getLogger(SQLQueryAPI.class.getName());

    /**
     * Shared by every caller and null until initialize runs; handleBooleanValue reads its DB type
     * without a null check.
     */
    private static QueryEnvironment qEnv=null;
    
    /**
     * Only the static members are meant to be used, so no instances are created.
     */
    private SQLQueryAPI(){
    }
    
    /**
     * Each call replaces the environment for all callers of this class.
     */
    public static void initialize(QueryEnvironment qEnvArg){
        qEnv=qEnvArg;
    }
    
    public static QueryEnvironment getQueryEnvironment(){
        return qEnv;
    }
    
    /**
     * Templates loaded here become the names that getSQLString and the named-query methods
     * resolve.
     */
    public static void loadSQLFiles(String[] sqlFiles) throws Exception{
        TemplateAPI.scanAndLoadSQLFiles(sqlFiles);
    }
    
    /**
     * TemplateAPI turns the list files into a file list, which then loads like any direct list of
     * SQL files.
     */
    public static void loadListedSQLFiles(String[] listFiles) throws Exception{
        loadSQLFiles(TemplateAPI.getListedFiles(listFiles));
    }
    
    /**
     * The cast to Object makes the compiler pick the VariableHandler overload rather than the
     * varargs one, so a null value means no context at all.
     */
    public static final String getSQLString(String name) throws Exception{
        return getSQLString(name,null,(Object)null);
    }
    
    public static final String getSQLString(String name, Object[][] values) throws Exception{
        return getSQLString(name,null,values);
    }
    
    /**
     * The whole values array goes to the filler as one context object; it is not spread into
     * separate arguments.
     */
    public static final String getSQLString(String name, Object... values) throws Exception{
        return getSQLString(name,null,values);
    }
    
    public static final String getSQLString(String name, java.util.Map values) throws Exception{
        return getSQLString(name,null,values);
    }

    /**
     * appends sas criteria on top of existing query. ex
     * given sql "select * from table1 where ~sasId~ >1" 
     *       expected sql "select * from table1 WHERE ~sasId~ >=... AND ... AND (~sasId~ >1)"
     **/
    private static final java.util.regex.Pattern SAS_COL_NAME_PATTERN = java.util.regex.Pattern.compile("[A-Za-z_][A-Za-z0-9_.]*");
    /**
     * Matches the first trailing clause keyword on word boundaries, ignoring case. The range
     * criteria are inserted before that point.
     */
    private static final java.util.regex.Pattern TAIL_CLAUSE_PATTERN = java.util.regex.Pattern.compile(
        "(?i)\\b(ORDER\\s+BY|GROUP\\s+BY|HAVING|LIMIT|OFFSET|FETCH)\\b"
    );

    /**
     * Example: with range 10..20 and column sasId, "select * from t where a>1 order by b;" becomes
     * "select * from t WHERE sasId >= 10 AND sasId <= 20 AND (a>1) order by b".
     */
    public static String getSQLStringWithSasRange(String name, Object[] values, String sasIdColName) throws Exception
    {
        // The cast to Object keeps the values array as one handler context, the same as the
        // varargs getSQLString.
        String query = getSQLString(name, (com.calvodex.apminsight.framework.db.VariableHandler)null, (Object)values);
        // Only the SITE24X7 collector gets range filtering. Every other collector gets the filled
        // query unchanged.
        if(!InsightUtilApi.getCollectorName().equals(InsightUtil.COLLECTORNAME.SITE24X7)){
            return query;
        }
        // The column name is joined straight into SQL text, so it must be a plain identifier,
        // optionally dotted such as t.sasId. Null is rejected too.
        if (sasIdColName == null || !SAS_COL_NAME_PATTERN.matcher(sasIdColName).matches()) {
            throw new com.calvodex.apminsight.framework.common.CodedException("INVALID_SAS_COL_NAME", "Invalid sasIdColName: "+sasIdColName);
        }
        Long[] sasRange = InsightUtilApi.getSasRangeForS24x7User();
        // Both bounds must be present. A missing range throws instead of returning a query with no
        // range at all.
        if(sasRange==null || sasRange.length<2 || sasRange[0]==null || sasRange[1]==null){
            throw new com.calvodex.apminsight.framework.common.CodedException("INVALID_SAS_RANGE", "SAS range unavailable for Site24x7 user");
        }
        // Both bounds are inclusive.
        String sasRangeCriteria = sasIdColName + " >= " + sasRange[0] + " AND " + sasIdColName + " <= " + sasRange[1];

        // Strips trailing whitespace and semicolons so the re-attached tail is never placed after
        // a statement terminator.
        String trimmed = query.replaceAll("[\\s;]+$", "");
        String head = trimmed;
        String tail = "";
        java.util.regex.Matcher tailMatcher = TAIL_CLAUSE_PATTERN.matcher(trimmed);
        if (tailMatcher.find()) {
            head = trimmed.substring(0, tailMatcher.start()).trim();
            tail = " " + trimmed.substring(tailMatcher.start());
        }

        // The limit of 2 splits only at the first WHERE. The existing condition is then wrapped in
        // parentheses so an OR inside it cannot get around the range AND.
        String[] split = head.split("(?i)\\bwhere\\b", 2);
        // No WHERE in the head, so the range becomes the whole condition.
        if (split.length == 1) {
            return head + " WHERE " + sasRangeCriteria + tail;
        } else {
            return split[0].trim() + " WHERE " + sasRangeCriteria + " AND (" + split[1].trim() + ")" + tail;
        }
    }

    /**
     * Only under the APM collector on MSSQL are Booleans turned into numbers: true becomes 1 and
     * false becomes 0. Every other value, or any other DB type, is returned as given.
     */
    public static Object handleBooleanValue(Object value){
        if(InsightUtilApi.getCollectorName().equals(InsightUtil.COLLECTORNAME.APM)){
            if(getQueryEnvironment().getDBType() == QueryEnvironment.DBType.MSSQL && value instanceof Boolean){
                return (boolean) value ? 1 : 0;
            }
        }
        return value;
    }
    
    /**
     * Inserts IGNORE after the first word, so "INSERT INTO t ..." becomes "INSERT IGNORE INTO t
     * ...". The trimmed SQL must contain a space. Null or empty input returns null.
     */
    public static final String addIgnoreModifierToQuery(String sql){
        
        if(!StringUtils.isEmptyString(sql)){
            sql=sql.trim();
            int indexOfFirstSpace=sql.indexOf(32); 
            String firstWord = sql.substring(0, indexOfFirstSpace);
            String remainingQuery = sql.substring(indexOfFirstSpace);
            return firstWord + " IGNORE"+remainingQuery;
        }
        return null;
    }
    
    /**
     * Fills raw template text supplied by the caller instead of a loaded template name, with no
     * VariableHandler.
     */
    public static final String getSQLStringFromTemplate(String templateSql, java.util.Map values) throws Exception{
        return TemplateAPI.getFilledStringFromTemplateSql(templateSql,null,values);
    }
    
    /**
     * Every getSQLString overload resolves here, and so does executeUpdate with a VariableHandler.
     */
    public static final String getSQLString(String name, VariableHandler varHandler, Object handlerContext) throws Exception{
        return TemplateAPI.getFilledString(name,varHandler,handlerContext);
    }
    
    //streamed resultset
    public static Object executeQueryAndStreamResult(String sqlQuery, ResultSetHandler handler, Object callBackData, Adapter adapter) throws Exception{
        
        // The handler gets the result set from the executor, and whatever the task produces is
        // returned to the caller.
        return new StreamedExecutor(adapter,sqlQuery, handler,callBackData).executeBasedOnOpt();
    }
    
    //Fills a new TableDatasetModel with the query result.
    //A query, that returns a single scalar count result should be passed as countSql
    @Deprecated
    public static TableDatasetModel getAsTableModel(String sqlQuery, String countSql, Adapter adapter) throws Exception{
        
        TableDatasetModel tdm=new TableDatasetModel();
        // The new model is filled in place by the same path updateDataSetModel uses.
        updateDataSetModel(tdm, sqlQuery, countSql, adapter);
        return tdm;
    }

    public static void updateDataSetModel(TableDatasetModel tdm, String sqlQuery, String countSql, Adapter adapter) throws Exception{
        // countSql supplies the total row count and sqlQuery the rows. Both go into tdm, which the
        // caller owns.
        new DefaultQueryTasks.TDSTask(adapter, sqlQuery, countSql, tdm).executeBasedOnOpt();
    }

    public static String getResultFromVariable(String sqlQuery, String varName, Object initialVal, Object defaultVal, Adapter adapter) throws Exception{
        // String.valueOf turns a null task result into the text "null", not into a Java null.
        return String.valueOf(new DefaultQueryTasks.ResultAsVariableTask(sqlQuery, varName, initialVal, defaultVal, adapter).executeBasedOnOpt());
    }

    public static Object getResultFromColumn(String sqlQuery,int columnIndex, String columnAlias, Adapter adapter) throws Exception{
        // No callback data is needed, because the handler itself holds the column index and alias.
        return executeQuery(sqlQuery,new DefaultRSHandlers.ValueFromColumn(columnIndex,columnAlias), null, adapter);
    }

    public static Object getResultFromColumn(String sqlQuery,int columnIndex, String columnAlias, Class<?> columnType, Adapter adapter) throws Exception{
        return executeQuery(sqlQuery,new DefaultRSHandlers.ValueFromColumn(columnIndex,columnAlias,columnType), null, adapter);
    }

    public static Object getResultAsListFromColumn(String sqlQuery,int columnIndex, String columnAlias, Adapter adapter) throws Exception{
        return executeQuery(sqlQuery,new DefaultRSHandlers.ColumnAsList(columnIndex,columnAlias), null, adapter);
    }

    public static Object getResultAsListFromColumn(String sqlQuery,int columnIndex, String columnAlias, Class<?> columnType, Adapter adapter) throws Exception{
        return executeQuery(sqlQuery,new DefaultRSHandlers.ColumnAsList(columnIndex,columnAlias,columnType), null, adapter);
    }
    
    public static java.util.ArrayList<Object[]> getAsListOfArray(String sqlQuery, Adapter adapter) throws Exception{
        // Forwards a column count of -1 to the fillable-array handler, without column names.
        return getAsListOfFillableArray(sqlQuery,-1,adapter);
    }
    
    public static java.util.ArrayList<Object[]> getAsListOfFillableArray(String sqlQuery, int columnCount, boolean returnColumnNames, Adapter adapter) throws Exception{
        // The handler's result is cast unchecked to a list of arrays.
        return (java.util.ArrayList)executeQuery(sqlQuery, new DefaultRSHandlers.ListOfFillableArrayHandler(columnCount,returnColumnNames), null, adapter);
    }

    public static java.util.ArrayList<Object[]> getAsListOfFillableArray(String sqlQuery, int columnCount, Adapter adapter) throws Exception{
        return (java.util.ArrayList)executeQuery(sqlQuery, new DefaultRSHandlers.ListOfFillableArrayHandler(columnCount,false), null, adapter);
    }

    public static String getAsCSV(String sqlQuery, int resultIndex, char delimiter, boolean quote, Adapter adapter) throws Exception{
        return (String)executeQuery(sqlQuery, new DefaultRSHandlers.CSVHandler(resultIndex, delimiter, quote), null, adapter);
    }
    
    public static Object getFirstValue(String sqlQuery, Adapter adapter) throws Exception{
        return executeQuery(sqlQuery,new DefaultRSHandlers.FirstResultHandler(), null, adapter);
    }
    
    public static String getResultAsHtmlTable(String query, Adapter adapter) throws Exception{
        return (String)executeQuery(query,new DefaultRSHandlers.HtmlTableHandler(), null, adapter);
    }
    
    public static Object[] getFirstResultAsArray(String sqlQuery, Adapter adapter) throws Exception{
        return (Object[])executeQuery(sqlQuery, new DefaultRSHandlers.FirstResultAsArray(), null, adapter);
    }

    /**
     * The values corresponding to columns are filled to a map.
     * @param sqlQuery The SQL Query
     * @param values The map object that should get filled
     * @param adapter The Adapter
     */
    public static void fillFirstResultInMap(String sqlQuery, java.util.Map values, Adapter adapter) throws Exception{
        executeQuery(sqlQuery, new DefaultRSHandlers.FirstResultAsMap(values), null, adapter);
    }

    public static void fillFirstResultInMapExcludeNulls(String sqlQuery, java.util.Map values, Adapter adapter) throws Exception{
        executeQuery(sqlQuery, new DefaultRSHandlers.FirstResultAsMap(values, true), null, adapter);
    }

    public static java.util.List getAsList(String sqlQuery, int index, Adapter adapter) throws Exception{
        return getAsList(sqlQuery, index, false, adapter);
    }
    
    public static java.util.List getAsList(String sqlQuery, int index, boolean includeNull, Adapter adapter) throws Exception{
        return (java.util.List)executeQuery(sqlQuery, new DefaultRSHandlers.ResultAsList(index,includeNull), null, adapter);
    }

    public static java.util.List getAsListOfString(String sqlQuery, int index, Adapter adapter) throws Exception{
        return (java.util.List)executeQuery(sqlQuery, new DefaultRSHandlers.ResultAsListOfString(index), null, adapter);
    }

    public static java.util.Map getAsMapForColumnKey(String sqlQuery, int index ,boolean includeKeyColumn, Adapter adapter) throws Exception{
        return (java.util.Map)executeQuery(sqlQuery, new DefaultRSHandlers.ResultAsMapForColumnKey(index,includeKeyColumn), null, adapter);
    }

    public static int executeStaticUpdate(String queryName, Adapter adapter) throws Exception{
        // With no context the template fills from itself alone.
        return executeUpdate(queryName,null,null,adapter);
    }

    public static int executeUpdate(String queryName, Object[][] values, Adapter adapter) throws Exception{
        // The cast to Object selects the VariableHandler overload, so the array travels as the
        // handler context.
        return executeUpdate(queryName,null,(Object)values,adapter);
    }

    public static int executeUpdate(String queryName, java.util.Map values, Adapter adapter)throws Exception{
        return executeUpdate(queryName,null,(Object)values,adapter);
    }

    public static int executeUpdate(String queryName, Object[] values, Adapter adapter)throws Exception{
        return executeUpdate(queryName,null,(Object)values,adapter);
    }

    public static int executeUpdate(String queryName, VariableHandler varHandler, Object handlerContext,Adapter adapter)throws Exception{
        // The named template is filled first, and the resulting SQL text then goes to the
        // two-argument executeUpdate.
        return executeUpdate(getSQLString(queryName, varHandler, handlerContext), adapter);
    }

    /**
     * Here queryName holds the SQL text to run, not a template name.
     */
    public static int executeUpdate(String queryName, Adapter adapter) throws Exception{
        QueryTask t=new QueryTask(adapter,queryName,-1){
            public Object executeTask() throws Exception{
                // Uses the adapter's own transaction option, so whether a transaction is required
                // depends on the adapter's setting.
                checkTxnOptAndThrowExp(adapter.getTransactionOption(), adapter);
                // Calls the task's one-argument executeUpdate, not a static overload, and boxes
                // the update count as the task result.
                return (Object)executeUpdate(queryName);
            }
        };
        return (Integer)t.executeBasedOnOpt();
    }

    public static long executeUpdateReturnAutoIncValue(String queryName, Adapter adapter) throws Exception{
        QueryTask t=new QueryTask(adapter, queryName,-1) {
            public Object executeTask() throws Exception {
                checkTxnOptAndThrowExp(adapter.getTransactionOption(), adapter);
                ResultSetHandler handler = new DefaultRSHandlers.FirstResultHandler();
                // The generated-keys result set goes to FirstResultHandler with no prepared SQL.
                // Its first value is then narrowed to a long through Number.
                return handler.handleResult(executeUpdate(queryName,Statement.RETURN_GENERATED_KEYS),
                        null);
            }
        };
        return ((Number)t.executeBasedOnOpt()).longValue();
    }

    public static int executeUpdateWithoutFKCheck(String sqlQuery, Adapter adapter) throws Exception{
        return (Integer)new FKDisabledUpdator(adapter,sqlQuery).executeBasedOnOpt();
    }

    public static Object executeQueryWithRowCount(String queryName, CountResultSetHandler handler, Object callBackData, Adapter adapter) throws Exception{
        
        // The handler receives the total through setTotalRecordsCount as well as the rows through
        // handleResult.
        return new DefaultQueryTasks.CountQueryTask(adapter,queryName,handler,callBackData).executeBasedOnOpt();
    }

    public static Object executeQueryWithLimit(String queryName, int limit, ResultSetHandler handler, Object callBackData, Adapter adapter) throws Exception{
        
        // Same as the paged overload with page 0.
        return new DefaultQueryTasks.LimitQueryTask(adapter, queryName, handler, callBackData, limit,0).executeBasedOnOpt();
    }

    public static Object executeQueryWithLimit(String queryName, int limit,int page, ResultSetHandler handler, Object callBackData, Adapter adapter) throws Exception{
        
        return new DefaultQueryTasks.LimitQueryTask(adapter, queryName, handler, callBackData, limit, page).executeBasedOnOpt();
    }

    //runs the query and returns the statement's update count
    public static int executeSelectIntoOutQuery(String sqlQuery, Adapter adapter) throws Exception{
        QueryTask t =  new QueryTask(adapter, sqlQuery, null) {
            public Object executeTask() throws Exception {
                executeQuery(sqlQuery);
                // st is the task's statement. After the query runs, its update count is the
                // result.
                return st.getUpdateCount();
            }
        };
        return (Integer)t.executeBasedOnOpt();
    }

    public static Object executeQuery(String queryName, ResultSetHandler handler, Object callBackData, Adapter adapter) throws Exception{
        return new DefaultQueryTasks.ResultSetHandlerTask(adapter,queryName,handler,callBackData).executeBasedOnOpt();
    }

    public static boolean execute(String queryName, Adapter adapter)throws Exception{
        // Unlike executeUpdate, this always requires an existing transaction, whatever the
        // adapter's option says.
        QueryTask t=new QueryTask(adapter,queryName,false){
            public Object executeTask()throws Exception{
                checkTxnOptAndThrowExp(TransactionOption.TXN_SHOULD_EXIST, adapter);
                return (Object)executeStmt(queryName);
            }
        };
        return (Boolean)t.executeBasedOnOpt();
    }

    /**
     * Executes the given update statements after checking txnOpt against the current transaction state.
     * @param sqlList
     * @param adapter
     * @throws Exception
     */
    public static void executeUpdateSQLs(java.util.List<String> sqlList, Adapter adapter, TransactionOption txnOpt) throws Exception{
        QueryTask t=new QueryTask(adapter,sqlList,null){
            public Object executeTask()throws Exception{
                // Checked once before any statement runs. A statement that throws stops the loop,
                // so later statements are skipped.
                checkTxnOptAndThrowExp(txnOpt, adapter);

                for(int i=0;i<sqlList.size();i++){
                    LOGGER.log(Level.FINEST,"SQL Query is {0}",sqlList.get(i));
                    executeUpdate(sqlList.get(i));
                }
                return null;
            }
        };
        t.executeBasedOnOpt();
    }

    public static void executeUpdateSQLsInTxn(final java.util.List<String> sqlList,final Adapter adapter) throws Exception{
        TransactionHandler txnHandler=adapter.getTransactionHandler();
        // The handler joins or creates a transaction, and the inner call insists one exists, so
        // the whole list runs inside a transaction.
        txnHandler.invoke(new Task(){
           public Object execute(Object callBackData)throws Exception{
               executeUpdateSQLs(sqlList,adapter,TransactionOption.TXN_SHOULD_EXIST);
               return null;
           }
        },null,TransactionOption.EXISTING_OR_CREATE_TXN);
    }
    
    public static void executeUpdateSQLsInNONTxn(java.util.List<String> sqlList,Adapter adapter) throws Exception{
       // Each statement runs as its own task. A failure is logged at SEVERE and the loop goes on
       // with the next statement.
       for (int i = 0; i < sqlList.size(); i++)
        {
            try{
                LOGGER.log(Level.FINEST,"SQL Query is {0}",sqlList.get(i));
                executeUpdate(sqlList.get(i), adapter);
            }catch(Exception e){
                LOGGER.log(Level.SEVERE,"Exception in executing the query - " + sqlList.get(i),e);
            }
        }
    }
        /**
         * Builds the text "kill <connId>" and runs it as a plain statement. It returns the
         * statement's result, or false when an exception is handled here.
         */
        public static boolean killConn(Long connId, Adapter adapter,final boolean ignoreOtherExceptions) throws Exception{

        String s="kill "+connId;        
        QueryTask t=new QueryTask(adapter,s,false){
          public Object executeTask()throws Exception{  
              try{
                  return executeStmt(s);
              }catch(SQLException se){
                  // A SQLException with error code 1094 is swallowed without output. Other SQL
                  // errors are printed, and both cases return false.
                  if(se.getErrorCode() != 1094){
                      se.printStackTrace();
                  }
              }catch(Exception e){
                  // Exceptions other than SQLException are rethrown unless ignoreOtherExceptions
                  // is set; when set, they are printed and false is returned.
                  if(!ignoreOtherExceptions){
                      throw e;
                  }
                  e.printStackTrace();
              }
              return false;
          }  
        };
        
        // Runs through _executeTask directly instead of executeBasedOnOpt, unlike the other
        // methods here.
        return (Boolean)t._executeTask();
    }
	
	/**
	 * The returned object is the handler's result and becomes the return value of the query method
	 * that used the handler. preparedSql can be null, as it is for generated keys.
	 */
	public interface ResultSetHandler{//the returned Object would be the dto or result that you want to read. can be DataSetModel or TableModel or any other
		public Object handleResult(ResultSet rs,Object preparedSql)throws Exception;
	}

    public interface CountResultSetHandler extends ResultSetHandler{
        
        /**
         * Receives the total row count for the count query, along with the caller's callback data.
         */
        public void setTotalRecordsCount(Long count, Object callBackData);
    }
    
    public static void checkTxnOptAndThrowExp(TransactionOption txnOpt, Adapter adapter) throws Exception{
        // Whether a transaction exists is taken from the adapter's transaction handler at the time
        // of the call.
        checkTxnOptAndThrowExp(txnOpt,adapter.getTransactionHandler().txnExists());
    }
    
    /**
     * Only TXN_SHOULD_EXIST and TXN_SHOULD_NOT_EXIST are checked. Any other option, such as
     * EXISTING_OR_CREATE_TXN, passes without throwing.
     */
    public static void checkTxnOptAndThrowExp(TransactionOption txnOpt,boolean txnExists)throws Exception{
        if(txnOpt==TransactionOption.TXN_SHOULD_EXIST){
            if(!txnExists){
                throw new CodedException("NOT_IN_TXN", "Not in Transaction");
            }
        }else if(txnOpt==TransactionOption.TXN_SHOULD_NOT_EXIST){
            if(txnExists){
                throw new CodedException("TXN_SHOULD_NOT_EXIST", "Transaction should not exist");
            }
        }
    }
}
