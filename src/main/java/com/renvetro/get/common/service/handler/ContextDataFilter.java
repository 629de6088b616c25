package com.renvetro.get.common.service.handler;

import com.renvetro.dna.data.BaseIndexTable;
import com.renvetro.dna.data.BaseTable;
import com.renvetro.dna.data.ColumnType;
import com.renvetro.dna.data.CompositeKey;
import com.renvetro.dna.data.Index;
import com.renvetro.dna.data.IndexTable;
import com.renvetro.dna.data.MultiValueIndex;
import com.renvetro.dna.data.Table;
import com.renvetro.dna.data.TableView;
import com.renvetro.dna.data.q.QDataManager;
import com.renvetro.dna.server.Service;
import com.renvetro.dna.server.func.BaseFunctionHandler;
import com.renvetro.dna.util.Utils;
import com.renvetro.get.common.data.utils.DataAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

/**
 * Provides context handling functionalities for service, registered for following functions<br>
 * Register context meta data,
 * Unregister context meta data,
 * Filter data based on defined rules<br>
 * 
 * Register meta data for constructing aggregated table for particular context
 * Filter data based on external registration<br>
 * 
 * External component can Register complex filter expressions against an attribute in the aggregated data
 */
public class ContextDataFilter {

	private static Logger				logger	= Logger.getLogger(ContextDataFilter.class.getName());

	/**
	 * Check for the metadata table in service context and returns object if found<br>
	 * In not found create new metadata table and then return the same to caller function
	 * @param service
	 * @return
	 */
	public static IndexTable ensureContextFilterTable(Service service){
		// A read lock alone serves the common case where the table already exists; the write lock
		// below is taken only on a miss.
		try
		{
			service.getLock().readLock().lock();
			if (service.getContext().containsKey(DataAPIUtil.ServerUtils.FILTER_TABLE_NAME))
				return (IndexTable)service.getContext().get(DataAPIUtil.ServerUtils.FILTER_TABLE_NAME);
		}
		finally
		{
			service.getLock().readLock().unlock();
		}
		// The read lock is released before the write lock is taken, so another thread may create
		// the table in between; the repeated check below returns that table instead of replacing
		// it.
		try
		{
			service.getLock().writeLock().lock();
			if (service.getContext().containsKey(DataAPIUtil.ServerUtils.FILTER_TABLE_NAME))
				return (IndexTable)service.getContext().get(DataAPIUtil.ServerUtils.FILTER_TABLE_NAME);
			
			BaseIndexTable bt = DataAPIUtil.ServerUtils.getContextFilterTableSchema();
			// The primary key is the pair (Context, Table), so one context holds one row per
			// decision value; getContextDataView looks rows up with a two-element CompositeKey in
			// this order.
			bt.setPrimaryIndex(new String[]{DataAPIUtil.ServerUtils.Context,DataAPIUtil.ServerUtils.Table});
			// Lets every row of one context be found without knowing its Table values, which
			// UnregisterContext and getContextDataView rely on.
			MultiValueIndex mvIdx = new MultiValueIndex(bt,new String[]{DataAPIUtil.ServerUtils.Context});
			bt.addIndex(DataAPIUtil.ServerUtils.MULTIVAL_Context_Index, mvIdx);
			service.getContext().put(DataAPIUtil.ServerUtils.FILTER_TABLE_NAME, bt);
			return bt;
			}
		finally
		{
			service.getLock().writeLock().unlock();
		}
	}
	
/**
 * Check for the filter meta data table (table holding filter details for different context) in service context<br>
 * If found return the table otherwise create new table
 * @param service
 * @return
 */
	public static IndexTable ensureContextFilterColumnsTable (Service service){
		// Same read-then-write double check as ensureContextFilterTable, so concurrent callers all
		// receive one shared table.
		try
		{
			service.getLock().readLock().lock();
			if (service.getContext().containsKey(DataAPIUtil.ServerUtils.FILTER_COLUMN_TABLE_NAME))
				return (IndexTable)service.getContext().get(DataAPIUtil.ServerUtils.FILTER_COLUMN_TABLE_NAME);
		}
		finally
		{
			service.getLock().readLock().unlock();
		}
		try
		{
			service.getLock().writeLock().lock();
			if (service.getContext().containsKey(DataAPIUtil.ServerUtils.FILTER_COLUMN_TABLE_NAME))
				return (IndexTable)service.getContext().get(DataAPIUtil.ServerUtils.FILTER_COLUMN_TABLE_NAME);
			
			BaseIndexTable bt = DataAPIUtil.ServerUtils.getContextFilterColumnsTableSchema();
			// Keyed by Context alone, so getDecisionColumns can find a context's decision columns
			// with a plain string lookup.
			bt.setPrimaryIndex(new String[]{DataAPIUtil.ServerUtils.Context});
			service.getContext().put(DataAPIUtil.ServerUtils.FILTER_COLUMN_TABLE_NAME, bt);
			return bt;
			}
		finally
		{
			service.getLock().writeLock().unlock();
		}
	}
	
/**
 * Check for the table with registered filter parameters in service context<br>
 * If found return the table otherwise create new table
 * @param service
 * @return
 */
	public static IndexTable ensureFilterParamTable(Service service){
		// Same read-then-write double check as ensureContextFilterTable.
		try
		{
			service.getLock().readLock().lock();
			if (service.getContext().containsKey(DataAPIUtil.ServerUtils.FILTER_PARAM_TABLE))
				return (IndexTable)service.getContext().get(DataAPIUtil.ServerUtils.FILTER_PARAM_TABLE);
		}
		finally
		{
			service.getLock().readLock().unlock();
		}
		try
		{
			service.getLock().writeLock().lock();
			if (service.getContext().containsKey(DataAPIUtil.ServerUtils.FILTER_PARAM_TABLE))
				return (IndexTable)service.getContext().get(DataAPIUtil.ServerUtils.FILTER_PARAM_TABLE);
			
			BaseIndexTable bt = DataAPIUtil.ServerUtils.getFilterParamTableSchema();
			// A parameter is unique per (Context, CacheName, ParamName); the two secondary indexes
			// below serve lookups by prefixes of that key.
			bt.setPrimaryIndex(new String[]{DataAPIUtil.ServerUtils.Context, DataAPIUtil.ServerUtils.CacheName, DataAPIUtil.ServerUtils.ParamName});
			MultiValueIndex mvIdx_Context_CacheName = new MultiValueIndex(bt,new String[]{DataAPIUtil.ServerUtils.Context, DataAPIUtil.ServerUtils.CacheName});
			bt.addIndex(DataAPIUtil.ServerUtils.FILTER_Param_Context_CacheName_Index, mvIdx_Context_CacheName);
			MultiValueIndex mvIdx_Context = new MultiValueIndex(bt, new String[]{DataAPIUtil.ServerUtils.Context});
			bt.addIndex(DataAPIUtil.ServerUtils.FILTER_Param_Context_Index, mvIdx_Context);
			service.getContext().put(DataAPIUtil.ServerUtils.FILTER_PARAM_TABLE, bt);
			return bt;
			}
		finally
		{
			service.getLock().writeLock().unlock();
		}
	}
	
/***
 * Constructs an entry for context meta data from the input table with all the columns required by filter meta data table
 * If any column is missing from input table an illegal agrument would be thrown <br>
 * @param service
 * @param t table with details of context meta data
 * @return true if entry creation succeeds else an exception if th input is not configured properly <br><table>Required columns<tr><td>Context</td><td>Table</td><td>DataColumns</td></tr></table>
 */
	private static boolean createContextMetaDataEntry(Service service, Table t){
		// Each column of the metadata table is copied by name from the input, so extra input
		// columns are ignored and a missing one aborts before anything is appended.
		IndexTable cf = ensureContextFilterTable(service);
		try{
			cf.getReadWriteLock().writeLock().lock();
			BaseTable b = new BaseTable();
			for (String clmn:cf.getColumnNames()){
				int clmnIdx = t.getColumnIndex(clmn);
				if (clmnIdx < 0)
					throw new IllegalArgumentException("Invalid table schema provided for context registration.");
				b.addColumn(clmn, t.getColumn(clmnIdx));
			}
			cf.append(b);
			return true;
			}
		finally{
		cf.getReadWriteLock().writeLock().unlock();
		}
	}
	
	/***
	 * Constructs an entry for filter parameter from the input table with all the column required for filter parameter
	 * @param service
	 * @param t table with details of context meta data
	 * @return true if entry creation succeeds else an exception if th input is not configured properly <br><table>Required columns<tr><td>CacheName</td><td>ParamName</td><td>Context</td><td>ParamValue</td></tr></table>
	 */
		private static boolean createFilterParamEntry(Service service, Table t){
			// Columns are copied by name in the filter parameter table's order; a missing column
			// aborts before anything is appended.
			IndexTable fp = ensureFilterParamTable(service);
			try{
				fp.getReadWriteLock().writeLock().lock();
				BaseTable b = new BaseTable();
				for (String clmn:fp.getColumnNames()){
					int clmnIdx = t.getColumnIndex(clmn);
					if (clmnIdx < 0)
						throw new IllegalArgumentException("Invalid table schema provided for filter param registration.");
					b.addColumn(clmn, t.getColumn(clmnIdx));
				}
				fp.append(b);
				return true;
				}
			finally{
			fp.getReadWriteLock().writeLock().unlock();
			}
		}
	
/**
 * Create an entry in the filter column meta data table for the input table.<br>
 * If any column is missing in the input table an illegal argument would be thrown<br>
 * @param service
 * @param t table with filter column meta data <br><table>Required Columns<tr><td>Context</td><td>DecisionColumns</td></tr></table>
 * @return true if successful
 */
	private static boolean createDecisionColumnEntry(Service service, Table t){
		// Columns are copied by name in the decision column table's order; a missing column aborts
		// before anything is appended.
		IndexTable fc = ensureContextFilterColumnsTable(service);
		try{
			fc.getReadWriteLock().writeLock().lock();
			BaseTable b = new BaseTable();
			for (String clmn:fc.getColumnNames()){
				int clmnIdx = t.getColumnIndex(clmn);
				if (clmnIdx < 0)
					throw new IllegalArgumentException("Invalid table schema provided for decision column registration.");
				b.addColumn(clmn, t.getColumn(clmnIdx));
			}
			fc.append(b);
			return true;
		}
		finally{
			fc.getReadWriteLock().writeLock().unlock();
		}
	}
	
	/**
	 * Returns the registered decision columns in order, or an empty array when the context has
	 * none, so callers can loop over the result without a null check.
	 */
	private static String[] getDecisionColumns (Service service, String context){
		IndexTable filterColumnsTable = ensureContextFilterColumnsTable(service);
		try{
			filterColumnsTable.getReadWriteLock().readLock().lock();
			int fcIdx = filterColumnsTable.getPrimaryIndex().getRow(context);
			if (fcIdx>=0)
				return (String[]) filterColumnsTable.get(DataAPIUtil.ServerUtils.DecisionColumns,fcIdx);
			return new String[0];
		}
		finally{
			filterColumnsTable.getReadWriteLock().readLock().unlock();
		}
	}
	
	/**
	 * Filter data based on Allowed combination of parameter values 
	 * @param service
	 * @param context
	 * @param data array of tables to filter
	 * @return true if any table fails the filtering criteria as defined in filter meta data
	 */
	private static boolean filterObject(Service service, String context,Table[] data){
		// Returns true, meaning reject, as soon as one parameter value fails; with no parameters
		// registered for the context nothing is rejected.
		IndexTable filterParamsTable = ensureFilterParamTable(service);
		// The parameters are read under the table's read lock, so a registration running at the
		// same time is seen whole or not at all.
		try{
			filterParamsTable.getReadWriteLock().readLock().lock();
		int[] allFilters=filterParamsTable.findRows(DataAPIUtil.ServerUtils.FILTER_Param_Context_Index, new Object[]{context});
		if (allFilters.length == 0)
			return false;
		
		int filterParamNameIdx = filterParamsTable.getColumnIndex(DataAPIUtil.ServerUtils.ParamName);
		int filterParamValIdx = filterParamsTable.getColumnIndex(DataAPIUtil.ServerUtils.ParamValue);		

	for (Table t:data) {
		// Only the first decision column present in a table is checked, because of the break at
		// the end of this loop; its first-row value is treated as the cache name.
		for (String clmn:getDecisionColumns(service, context)){
			int clmnIdx =t.getColumnIndex(clmn);
			// Empty tables are skipped, since row 0 provides the cache name.
			if (clmnIdx <0 || t.getSize()<=0)
				continue;
			int[] cacheFilterRows = filterParamsTable.findRows(DataAPIUtil.ServerUtils.FILTER_Param_Context_CacheName_Index, new Object[]{new CompositeKey(new Object[]{context,t.get(clmnIdx, 0)})});
				for (int filterRow:cacheFilterRows){
				String paramName = filterParamsTable.getString(filterParamNameIdx, filterRow);
				Object paramVal = filterParamsTable.get(filterParamValIdx, filterRow);
				int paramIdx = t.getColumnIndex(paramName);
				// a table without the parameter's column cannot pass its check
				if (paramIdx < 0)
					return true;
				// An array value counts as a set of allowed values, and any other value must match
				// exactly; both compare only row 0 of the table.
				if (paramVal instanceof Object[]){
					List<Object>l = Arrays.asList((Object[])paramVal);
					if (!l.contains(t.get(paramIdx, 0)))
							return true;
				}
				else
					if (!paramVal.equals(t.get(paramIdx, 0)))
						return true;
					}
			// Stops after the first decision column found in the table, whatever the parameter
			// checks above found.
			break;
			}
	}
	return false;
		}
		finally{
			filterParamsTable.getReadWriteLock().readLock().unlock();
		}
}

	/***
	 * Function filter cache data based on defined filters (filter against qualified parameter values) and attributes (columns)
	 * @param service
	 * @param context
	 * @param data output of cache lookup
	 * @return Table[] 
	 */
	public static Object getFilteredData(Service service, String context,Table[] data){
		// Everything is rejected at once: if any one table fails a parameter check, an empty array
		// comes back instead of views.
		if (!filterObject(service, context, data))
			return getContextDataView(service, context, data);
		return new Table[0];
	}

	/**This function construct views on input object(look up data transformed as Table) in accordance with contract
	 * defined to transfer data to a context. <br> In short this defines which attribute should be transferred and which should not
	 * @param service
	 * @param context
	 * @param data
	 * @return
	 */
	 public static Table[] getContextDataView (Service service,String context, Table[]data){
		 ArrayList<Table> returnData = new ArrayList<Table>();
		 // Null or empty input gives an empty array, never null.
		 if (data != null && data.length>0) {
			 IndexTable filterTable = ContextDataFilter.ensureContextFilterTable(service);
			 // read under the table's read lock, like the parameters in filterObject
			 try{
				 filterTable.getReadWriteLock().readLock().lock();
			 Index primIndex = filterTable.getPrimaryIndex();
			 int[] contextRows = filterTable.findRows(DataAPIUtil.ServerUtils.MULTIVAL_Context_Index, new Object[]{context});
			 if (contextRows != null && contextRows.length >0){
				 String[] decisionClms = getDecisionColumns(service, context);
				 for (int i=0;i<data.length;i++){
					 // the first decision column present in the table decides its view
					 for (String clmn:decisionClms){
						 int decisionClmnIdx = data[i].getColumnIndex(clmn);
						 // Empty tables are skipped, since row 0 provides the lookup value.
						 if (decisionClmnIdx < 0 || data[i].getSize()<=0)
							 continue;
						 // With (context, value in row 0) as the key: for context "C" and value
						 // "X", the key is ("C","X"), which matches the row registered as Context
						 // C, Table X.
						 int row = primIndex.getRow(new CompositeKey(new Object[]{context,data[i].get(decisionClmnIdx, 0)}));
						 if (row >=0){
							 String[] columns = (String[])filterTable.get(DataAPIUtil.ServerUtils.DataColumns,row);
							 returnData.add(new TableView(data[i],columns,Utils.createIndexArray(data[i].getSize())));
						 }
						 // Stops at the first decision column present; if it has no registered
						 // row, the table is left out of the result, and later columns are not
						 // tried.
						 break;
					 }
				 }
			 }
			 else{
				 // A context with no registered metadata returns every table, with only its
				 // LIST-typed columns removed.
				 for (int i=0;i<data.length;i++)
					 returnData.add(removeNonTransferableColumns(data[i]));
			 }
			 }
			 finally{
				 filterTable.getReadWriteLock().readLock().unlock();
			 }
		 }
		 
		 return returnData.toArray(new Table[0]);
	 }
	
 	public static void registerHandlersWithService (Service service){
		service.registerFunction(new BaseFunctionHandler("RegisterDecisionColumn","Function callback handler for registering filter columns ","service.exec(RegisterDecisionColumn,Table)") {
			
			@Override
			public Object function(Service service, String function, Object[] args, boolean resultExpected) {
				if (args == null || args.length != 1){
					logger.warning("Invalid details provided for filter column registration");
					throw new IllegalArgumentException("Invalid details provided for filter column registration");
				}
				
				Table t = QDataManager.getInstance().toTable(args[0]);	
				return createDecisionColumnEntry(service, t);
			}
		});
		
		service.registerFunction(new BaseFunctionHandler("ContextFilter","Function callback handler for filtering data ","service.exec(ContextFilter,contextName)") {
			
			@Override
			public Object function(Service service, String function, Object[] args, boolean resultExpected) {
				// args[0] is an array whose first element is the context name, and args[1] holds
				// the tables; no length or type checks are made here.
				Object[] filterParams =(Object[])args[0];
				return getFilteredData(service,(String)filterParams[0],(Table[])args[1]);
				
			}
		});
		
		service.registerFunction(new BaseFunctionHandler("RegisterContext","Function callback handler for registering context metadata with service","service.exec(RegisterContext,Table)") {
			
			@Override
			public Object function(Service service, String function, Object[] args, boolean resultExpected) {
		
				if (args == null || args.length != 1){
					logger.warning("Invalid details provided for context registration");
					throw new IllegalArgumentException("Invalid details provided for context registration");
				}
			Table t = QDataManager.getInstance().toTable(args[0]);	
			return createContextMetaDataEntry(service, t);
			}
		});
		
		
		service.registerFunction(new BaseFunctionHandler("UnregisterContext","Function callback handler for unregistering context metadata with service","UnregisterContext[`contextName]") {
			
			@Override
			public Object function(Service service, String function, Object[] args, boolean resultExpected) {
		
				if (args == null || args.length != 1 || !(String.class.isAssignableFrom(args[0].getClass()))){
					logger.warning("Invalid details provided for context registration");
					throw new IllegalArgumentException("Invalid arguments provider");
				}
			String context = (String)args[0];
			IndexTable cf = ensureContextFilterTable(service);
			try{
				cf.getReadWriteLock().writeLock().lock();
				int[] rows = cf.findRows(DataAPIUtil.ServerUtils.MULTIVAL_Context_Index, new Object[]{context});
				// Finds the rows again after each removal, because removing a row may shift the
				// row numbers in an earlier result.
				while (rows.length>0){
					cf.remove(rows[0]);
					rows = cf.findRows(DataAPIUtil.ServerUtils.MULTIVAL_Context_Index, new Object[]{context});
				}
			}
			finally{
			cf.getReadWriteLock().writeLock().unlock();
			}
				return true;
			}
		});
		
		service.registerFunction(new BaseFunctionHandler("RegisterFilterParam","Function callback handler for regestering filter parameters.","service.exec(RegisterFilterParam)") {
			
			@Override
			public Object function(Service service, String function, Object[] args, boolean resultExpected) {
		
				if (args == null || args.length != 1){
					logger.warning("Invalid details provided for filter param registration");
					throw new IllegalArgumentException("Invalid details provided for filter param registration");
				}
			Table t = QDataManager.getInstance().toTable(args[0]);	
			return createFilterParamEntry(service, t);
			}
		});
	
	}

 	/**
 	 * Removes any non-transferable columns from the table and returns a view. 
 	 * @param t
 	 * @return TableView with all the transferrable columns (filtered out any non-transferrable columns)
 	 */
 	private static Table removeNonTransferableColumns(Table t){
		String[] columns=t.getColumnNames();
		ArrayList<String> view_columns= new ArrayList<String>();
		for(String column : columns){
			if(!t.getColumnType(column).equals(ColumnType.LIST)){
				view_columns.add(column);
			}
		}
		return new TableView(t,view_columns.toArray(new String[0]),Utils.createIndexArray(t.getSize()));
	}
 	
}
