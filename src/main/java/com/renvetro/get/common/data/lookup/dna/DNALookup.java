/*
 * Runs a configured lookup query on a service borrowed from a pool and turns the result into
 * tables. Each attempt borrows a service through the shared ClientConfigState, fills in and checks
 * the params, and runs either a template-expanded statement or a query with a parameter array. It
 * then converts the result with getTables. A RuntimeException invalidates the service and the
 * attempt is retried; after retryCount attempts the config is moved to the next priority service,
 * and the whole list is walked wholeRetryCount times. Query text, parameter layout and table
 * conversion differ between the Q, JAVA and C# service types and all other types, whose results
 * are read as JDBC statements.
 */
package com.renvetro.get.common.data.lookup.dna;

import com.renvetro.dna.client.Service;
import com.renvetro.dna.data.IndexTable;
import com.renvetro.dna.data.Table;
import com.renvetro.get.common.data.cache.table.JDBCTable;
import com.renvetro.get.common.data.constants.DataAPIConstants;
import com.renvetro.get.common.data.dm.ClientConfigState;
import com.renvetro.get.common.data.exception.DataAPIExceptionHandler;
import com.renvetro.get.common.data.exception.DataAPIUncheckedException;
import com.renvetro.get.common.data.exception.IllegalStates;
import com.renvetro.get.common.data.exception.ServiceListExhasutedException;
import com.renvetro.get.common.data.lookup.BaseLookup;
import com.renvetro.get.common.data.lookup.Param;
import com.renvetro.get.common.data.utils.DataAPIUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.antlr.stringtemplate.StringTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses may override getParams and populateRequiredParams; both lookup methods call them
 * again on every attempt.
 */
public class DNALookup extends BaseLookup<DNALookupState> {
    private static Logger logger = LoggerFactory.getLogger(DNALookup.class);
    /**
     * Read from the state once at construction and passed to every pool, invalidate and
     * service-switching call, so all attempts of one lookup share it.
     */
    private ClientConfigState configState;


    public DNALookup(DNALookupState state) {
        super(state);
        this.configState = state.getConfig();
    }

    /**
     * Returns every result table, or null when params are missing, the result is null, a checked
     * exception is thrown, or all attempts fail. The attempts nest three deep: with wholeRetry 2,
     * a list of 3 services and retryCount 2, up to 2 × 3 × 2 = 12 attempts run before giving up.
     */
    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public Table[] lookup(Map<String, Object> params) {

        Service service = null;
        String svcType = "";

        // Read once, while the list size and retryCount are read again at each loop check.
        int wholeRetry = configState.getWholeRetryCount();
        for (int retryNum = 0; retryNum < wholeRetry; retryNum++) {
            for (int itr = 0; itr < configState.getPriorityService().getPServiceListSize(); itr++) {
                for (int count = 0; count < configState.getRetryCount(); count++) {
                    // the service of this pass only: a failed borrow leaves the one of an earlier pass alone,
                    // and an invalidated one, out of the pool, is not returned to it
                    Service borrowed = null;
                    try {
                        service = borrowed = DataAPIUtil.borrowServiceFromPool(configState);
                        // Upper-cased so the "Q", "JAVA" and "C#" checks in getQuery and getParams
                        // match in any case; getTables reads getServiceType() itself without
                        // upper-casing.
                        svcType = service.getServiceType().toUpperCase();
                        Object result = null;

                        /* Populates Default required Params */
                        params = populateRequiredParams(params);

                        // The timer covers the param check, statement expansion and exec, but not
                        // populateRequiredParams.
                        long startTime = System.nanoTime();
                        if (params != null && params.size() > 0) {
                            // A missing required param with no fallback ends the whole lookup with
                            // null, without retrying; the finally block still returns the service
                            // to the pool.
                            if (!(parametersPresent(params))) {
                                logger.warn("Query: [{}] is not executed with params [{}]  since required parameter/s is/are not present, \n Required patameter/s is/are [{}] ",
                                        getQuery(svcType), params, displayParamList(getState().getParams()));
                                return null;
                            }
                            // Statement mode writes the values into the query text; otherwise the
                            // values go to exec as a separate array.
                            if(getState().isStatement()) {
                                String stmt = getExpandedStatement(params, svcType);
                                logger.debug("Actual stmt: [{}]", stmt);
                                result = service.exec(stmt);
                            } else {
                                final Object[] p = getParams(params, svcType);
                                logger.debug("Actual stmt: [{}]", getQuery(svcType));
                                result = service.exec(getQuery(svcType), p);
                            }
                        } else if (getState().getParams() != null && getState().getParams().size() > 0 && (params == null || params.size() <= 0)) {
                            logger.warn("Query: [{}] is not executed with params [{}]  since required parameter/s is/are not present, \n Required patameter/s is/are [{}] ",
                                    getQuery(svcType), params, displayParamList(getState().getParams()));
                            return null;
                        } else {

                            // Neither side has params; isSpCallNoParam picks the exec overload
                            // that takes an empty array instead of the one that takes only the
                            // query string.
                            if (getState().isSpCallNoParam()) {
                                result = service.exec(getQuery(svcType), new Object[] {});
                            } else {
                                result = service.exec(getQuery(svcType));
                            }
                        }
                        // After this the result becomes tables and is returned; the finally block
                        // still runs on that return, so the pool gets the service back on success
                        // as well.
                        long endTime = System.nanoTime();
                        logger.info("Executed query: [{}] --> Time Taken to query [{}] ns", getQuery(svcType), (endTime - startTime));
                        logger.debug("With params [{}] ", params);

                        if (logger.isDebugEnabled()) {
                            logger.debug("Got response from service {}", service);
                        }

                        // Get tables based on result type
                        return result == null ? null : getTables(result, service);

                    } catch (ServiceListExhasutedException see) {
                        logger.error("Service list exhausted ... can not continue with lookup");
                        logger.error(DataAPIExceptionHandler.getExceptionDetails(see));

                        // The break leaves only the retry loop, so control goes on to
                        // moveToNextService and the next priority index rather than ending the
                        // lookup.
                        break;
                    } catch (RuntimeException ex) {
                        // Only runtime failures are retried: the service is invalidated and the
                        // loop borrows another one.
                        logger.warn(DataAPIExceptionHandler.getExceptionDetails(ex));
                        try {
                            DataAPIUtil.invalidateService(configState, borrowed);
                            borrowed = null;
                        } catch (Exception e) {
                            logger.error("Exception invalidating Service");
                            logger.error(DataAPIExceptionHandler.getExceptionDetails(e));
                        }
                    } catch (Exception ex) {
                        // A checked exception ends the lookup with null at once, with no retry and
                        // no further services tried.
                        logger.error("Failed to execute query: [{}] - exception [{}]", getQuery(svcType), ex);
                        logger.error(DataAPIExceptionHandler.getExceptionDetails(ex));
                        return null;
                    } finally {
                        if (null != borrowed) {
                            try {
                                DataAPIUtil.returnServiceToPool(configState, borrowed);
                            } catch (Exception e) {
                                logger.warn("Exception returning Service to pool");
                                logger.warn(DataAPIExceptionHandler.getExceptionDetails(e));
                            }
                        }
                    }
                }
                // Called after each service's retry loop with the service last borrowed in any
                // pass, which stays null if no borrow has succeeded yet.
                DataAPIUtil.moveToNextService(configState, service);
            }
        }

        // Reached only when every attempt failed or was cut short by an exhausted service list.
        return null;
    }

    /**
     * Follows the same flow, checks and retry rules as lookup. It differs only in starting the
     * timer before populateRequiredParams and in its info log, which also names
     * configState.getService().
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public Table[] lookupMany(Map<String, Object> params) {

        Service service = null;
        String svcType ="";

        int wholeRetry = configState.getWholeRetryCount();

        for (int retryNum = 0; retryNum < wholeRetry; retryNum++) {
            for (int itr = 0; itr < configState.getPriorityService().getPServiceListSize(); itr++) {

                for (int count = 0; count < configState.getRetryCount(); count++) {
                    // the service of this pass only: a failed borrow leaves the one of an earlier pass alone,
                    // and an invalidated one, out of the pool, is not returned to it
                    Service borrowed = null;
                    try {
                        service = borrowed = DataAPIUtil.borrowServiceFromPool(configState);
                        svcType = service.getServiceType().toUpperCase();
                        Object result = null;

                        // Started before populateRequiredParams, so here the timing includes
                        // filling in the defaults.
                        long startTime = System.nanoTime();

                        /* Populates Default required Params */
                        params = populateRequiredParams(params);

                        if (params != null && params.size() > 0) {
                            if (!(parametersPresent(params))) {
                                logger.warn("Query: [{}] is not executed with params [{}]  since required parameter/s is/are not present, \n Required patameter/s is/are [{}] ",
                                        getQuery(svcType), params, displayParamList(getState().getParams()));
                                return null ;
                            }
                            if(getState().isStatement()) {
                                String stmt = getExpandedStatement(params, svcType);
                                logger.debug("Actual stmt: [{}]", stmt);
                                result = service.exec(stmt);
                            } else {
                                final Object[] p = getParams(params,  svcType);
                                logger.debug("Actual stmt: [{}]", getQuery(svcType));
                                result = service.exec(getQuery(svcType), p);
                            }
                        } else if (getState().getParams() != null && getState().getParams().size() > 0 && (params == null || params.size() <= 0)) {
                            logger.warn("Query: [{}] is not executed with params [{}]  since required parameter/s is/are not present, \n Required patameter/s is/are [{}] ",
                                    getQuery(svcType), params, displayParamList(getState().getParams()));
                            return null;

                        } else{
                            if (getState().isSpCallNoParam()) {
                                result = service.exec(getQuery(svcType), new Object[] {});
                            } else {
                                result = service.exec(getQuery(svcType));
                            }
                        }
                        long endTime = System.nanoTime();
                        logger.info("Executed lookupMany query: [{}]  From Service : [{}] --> Time Taken to query [{}] ns", getQuery(svcType), configState.getService(), (endTime - startTime));
                        logger.debug("With params [{}] ", params);

                        if (logger.isDebugEnabled()) {
                            logger.debug("Got response from service {}", service);
                        }

                        // Get tables based on result type
                        return result == null ? null : getTables(result, service);

                    } catch (ServiceListExhasutedException see) {
                        logger.error("Service list exhausted ... can not continue with lookup");
                        logger.error(DataAPIExceptionHandler.getExceptionDetails(see));

                        // As in lookup, this ends only the retry loop; the next priority service
                        // is still tried.
                        break;
                    } catch (RuntimeException ex) {
                        // Runtime failures invalidate the borrowed service and lead to another
                        // attempt.
                        logger.warn(DataAPIExceptionHandler.getExceptionDetails(ex));
                        try {
                            DataAPIUtil.invalidateService(configState, borrowed);
                            borrowed = null;
                        } catch (Exception e) {
                            logger.error("Exception invalidating Service");
                            logger.error(DataAPIExceptionHandler.getExceptionDetails(e));
                        }
                    } catch (Exception ex) {
                        // Checked exceptions end lookupMany with null and no retry.
                        logger.error("Failed to execute lookupMany query: [{}] - exception [{}]", getQuery(svcType), ex);
                        logger.error(DataAPIExceptionHandler.getExceptionDetails(ex));
                        return null;
                    } finally {
                        if (null != borrowed) {
                            try {
                                DataAPIUtil.returnServiceToPool(configState, borrowed);
                            } catch (Exception e) {
                                logger.warn("Exception returning Service to pool");
                                logger.warn(DataAPIExceptionHandler.getExceptionDetails(e));
                            }
                        }
                    }
                }
                // Moves on after retryCount attempts on the current service, or after an
                // exhausted-list break.
                DataAPIUtil.moveToNextService(configState, service);

            }
        }


        return null;
    }


    private String getQuery(String serviceType){

        String query = "";

        if ("Q".equals(serviceType)||"JAVA".equals(serviceType)||"C#".equals(serviceType)) {
            query = getState().getQuery();
        } else {
            query = getQryWithContext();
        }

        return query;
    }

    private String getQryWithContext() {
        return new StringBuilder(getState().getQuery()).append(",@context='" + getState().getConfig().getContext() + "'").toString();
    }

    /**
     * For Q, JAVA and C# the array is [alias or name, context, name1, value1, name2, value2, ...].
     * Every other type gets only the values in the state's param order. Both layouts follow the
     * declared params, not the order of the map.
     */
    protected Object[] getParams(Map<String, Object> params,  String serviceType) {

        final List<Param> paramStates = getState().getParams();
        Object[] p = null;

        if ("Q".equals(serviceType)||"JAVA".equals(serviceType)||"C#".equals(serviceType)) {
            String lookup_alias = getState().getLookupAlias();
            // Two slots per declared param plus two leading ones: 3 params give an array of 8.
            p = new Object[(paramStates.size() * 2) + 2];

            // The lookup name is used when no alias is set.
            p[0] = (lookup_alias == null) ? getState().getName() : lookup_alias;
            p[1] = getState().getConfig().getContext();
            int index = 0 ;


            for (int i = 0; i < paramStates.size(); i++) {
                index = (i * 2) + 2;
                p[index] = paramStates.get(i).getName();

                // A declared param with no entry in the map is sent as null.
                p[index + 1] = params.get(paramStates.get(i).getName());
            }
        } else {
            // Positional values only; the context goes into the query text through getQuery
            // instead.
            p = new Object[paramStates.size() ];

            for (int i = 0; i < paramStates.size(); i ++) {
                p[i] = params.get(paramStates.get(i).getName());
            }

        }

        return p;
    }




    /**
     * simple statement template engine: the param values are written into the statement. For a
     * database service a single quote in a value is written twice, as SQL writes it inside a
     * literal, so the value cannot end the literal it stands in.
     *
     * @param params
     * @return query string with formatted parameters.
     */
    protected String getExpandedStatement(Map<String, Object> params, String serviceType) {

        // Built from getQuery, so for types other than Q, JAVA and C# the context suffix is part
        // of the text before it is expanded.
        final StringTemplate st = new StringTemplate(getQuery(serviceType));

        /* Converts list of parameters to a single param which would have values delemited by "|" */
        Map<String,Object> delimited_params = delimitParams(params);

        for (Map.Entry<String, Object> e : delimited_params.entrySet()) {
            Object value = e.getValue();
            // Array params arrive here already joined into one string, so quote doubling covers
            // every element: O'Brien becomes O''Brien. Non-string values are set as they are.
            st.setAttribute(e.getKey(), value instanceof String && !DataAPIUtil.isCacheService(serviceType) ? ((String) value).replace("'", "''") : value);
        }
        return st.toString();
    }


    /**
     * Converts param values as delimited by pipes Example: A|B|C
     *
     * @param params
     * @return new param Map
     */
    protected Map<String, Object> delimitParams(Map<String, Object> params) {

        // Builds a new map and leaves the caller's map unchanged; params must not be null, because
        // its key set is read.
        Map<String, Object> delimit_params = new HashMap<String, Object>();

        Set<String> keys = params.keySet();
        Iterator<String> iter = keys.iterator();

        while(iter.hasNext()){
            String key = iter.next();
            Object value =  params.get(key);

            StringBuilder newValue = new StringBuilder();

            // Null and empty-string elements are skipped, and a pipe goes only between values
            // actually written. For {"A", null, "", "B"}: "A" is written, index 1 and 2 are
            // skipped, then at index 3 the builder is not empty, so "|B" follows, giving "A|B". An
            // all-null array gives "".
            if (value instanceof Object[]) {
                Object[] vObj = (Object[]) value;
                for(int i = 0 ; i < vObj.length ; i++){
                    if(vObj[i]== null ||(vObj[i] instanceof String && ((String)vObj[i]).isEmpty())){
                        continue ;
                    } else {
                        if(i != 0 && i < vObj.length && newValue.length()>0){
                            newValue.append("|");
                        }
                        newValue.append(vObj[i]);
                    }
                }
                value = newValue.toString();
            }
            // Non-array values are copied across unchanged.
            delimit_params.put(key, value);
        }
        return delimit_params;
    }


    /**
     * True when the state declares no params, or when every declared param has a non-null value.
     * When one is missing, the result is whether the fallback param has a non-null value. For
     * example, with params [a, b], fallback "fb" and map {a=1, fb=2}, b is missing, so true is
     * returned.
     */
    protected boolean parametersPresent(Map paramsMap) {
        List<Param> paramList = getState().getParams();
        String fallbackParam = getState().getFallbackParam();
        // A fallback counts only if it is configured and its value in the map is non-null.
        boolean isFallbackParamPresent = null != fallbackParam ? paramsMap.get(fallbackParam) != null : false;

        if (paramList != null && paramList.size() > 0) {
            if(paramsMap == null) {
                return false;
            }

            for (Param param : paramList) {
                if (null == paramsMap.get(param.getName())) {
                    return isFallbackParamPresent;
                }
            }
        } else
            return true;

        return true;
    }

    /**
     * Used only for log messages; gives names joined as "a, b, c", or "" when there are none.
     */
    private String displayParamList(List<Param> paramList) {
        StringBuilder sb = new StringBuilder();
        if (paramList != null && paramList.size() > 0) {
            for (int i = 0; i < paramList.size(); i++) {
                if (i == 0)
                    sb.append(paramList.get(i).getName());
                else
                    sb.append(", " + paramList.get(i).getName());
            }
           return sb.toString();
        }
        return sb.toString();
    }


    private Table getTable(Object data, final Service s) {
        String serviceType = s.getServiceType();
        if("Q".equals(serviceType)||"JAVA".equals(serviceType)||"C#".equals(serviceType)){
            return s.getDataManager().toIndexTable(data);
        } else {
            ResultSet rs = (ResultSet) data;
            return new JDBCTable(rs) {
                @Override
                protected String getInternedString(ResultSet rs, int col) throws SQLException {
                    String s = rs.getString(col);
                    return rs.wasNull() ? DataAPIConstants.DEFAULT_String : s;
                }
            };
        }
    }

    /**
     * Q, JAVA and C# results are handed to the service's data manager. Any other result must be a
     * JDBC Statement, and each of its result sets becomes one JDBCTable.
     */
    private Table[] getTables(Object data, final Service s) {
        String serviceType = s.getServiceType();
        if("Q".equals(serviceType)||"JAVA".equals(serviceType)||"C#".equals(serviceType)){
            return s.getDataManager().toIndexTables(data);
        } else {
            // Any other object here means the result type and the service type do not match.
            if (!(data instanceof Statement))
                throw new DataAPIUncheckedException(new IllegalStateException("data is not a statement"),
                        IllegalStates.WRONG_STATE);
            ResultSet rs = null;
            Statement stmt = (Statement) data;
            ArrayList<IndexTable> tableList = new ArrayList<IndexTable>();
            try {
                // The first result is read before getMoreResults is called. Under JDBC,
                // getMoreResults returns false at an update count or when no results remain, so
                // the loop stops there.
                do {
                    try {
                        rs = stmt.getResultSet();
                        tableList.add(new JDBCTable(rs) {
                            @Override
                            protected String getInternedString(ResultSet rs, int col) throws SQLException {
                                String s = rs.getString(col);
                                return rs.wasNull() ? DataAPIConstants.DEFAULT_String : s;
                            }
                        });
                    }
                    catch(Exception ex) {
                        // A failure on one result set is logged, that set is left out, and the
                        // loop moves on to the next.
                        logger.warn("Failed to process result set", ex);
                        logger.warn(DataAPIExceptionHandler.getExceptionDetails(ex));
                    }
                } while (stmt.getMoreResults());
            } catch(SQLException ex){
                // An SQLException from getMoreResults ends the loop and keeps the tables read so
                // far.
                logger.warn("Failed to process result set", ex);
                logger.warn(DataAPIExceptionHandler.getExceptionDetails(ex));
            } finally {
                // Closed on every path; errors on close are ignored.
                if (stmt != null){
                    try {
                        stmt.close();
                    } catch (SQLException e){}
                }
            }
            // May be an empty array when no result set could be read.
            return tableList.toArray(new IndexTable[tableList.size()]);
        }
    }
}
