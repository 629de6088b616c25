/*
 * Runs an ordered list of child lookups and merges their result tables according to the composite
 * type held in its state. The lookup and lookupMany methods share one structure: sequential types
 * walk the children in list order, and addRequiredParams copies column values from earlier results
 * into the params of later children. BATCH_SEPERATE_RESULT splits an array-valued param into
 * chunks through runBatchLookup. MULTIPLE_THREAD_RESULT starts every child as a future task and
 * collects the results in list order. Both entry methods replace params with a DataAPIUtil.copy
 * result before any put or remove.
 */
package com.renvetro.get.common.data.lookup.composite;

import com.renvetro.dna.data.BaseTable;
import com.renvetro.dna.data.Table;
import com.renvetro.get.common.data.exception.DataAPIExceptionHandler;
import com.renvetro.get.common.data.lookup.BaseLookup;
import com.renvetro.get.common.data.lookup.ILookup;
import com.renvetro.get.common.data.lookup.LookupState;
import com.renvetro.get.common.data.lookup.Param;
import com.renvetro.get.common.data.lookup.dna.DNALookupState;
import com.renvetro.get.common.data.utils.DataAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("serial")
public class CompositeLookup extends BaseLookup<CompositeLookupState> {

    /**
     * The child lookups in run order; addRequiredParams reads them by position, so this order
     * decides which child's tables feed which child's params.
     */
    private static Logger logger = LoggerFactory.getLogger(CompositeLookup.class);
	private List<ILookup<? extends LookupState>> lookups;

	/**
	 * The core size is 2 × processors + 1 (9 on a 4-processor machine), the maximum is unbounded,
	 * and idle threads above the core size exit after 60 seconds; because a SynchronousQueue holds
	 * no tasks, a submission with no idle thread starts a new thread.
	 */
	private final ExecutorService service = new ThreadPoolExecutor(2 * Runtime.getRuntime().availableProcessors() + 1 , Integer.MAX_VALUE,
			60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
	/**
	 * Hands out completed Table[] results from tasks run on service.
	 */
	private final CompletionService<Table[]> completionService = new ExecutorCompletionService<Table[]>(service);

	/**
	 * Keeps the given list by reference; each instance registers its own JVM shutdown hook that
	 * calls shutdownNow on its pool if the pool has not already been shut down.
	 */
	public CompositeLookup(CompositeLookupState state, List<ILookup<? extends LookupState>> lookups) {
		super(state);
		this.lookups = lookups;
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
			public void run() {
            	if (!service.isShutdown()) {
            		service.shutdownNow();
            	}
            }
        });
	}

	/**
	 * Walks the children in the way the composite type selects and returns the merged tables, one
	 * child's tables, or null when a collecting type gathered none; with an empty child list,
	 * every non-threaded type returns one empty table.
	 */
	@Override
	public Table[] lookup(Map<String, Object> params) {
		// the records-added flag tells of this call only
		setAreRecordsAdded(false);
		// Serves as the accumulator for COMBINE, and as the toArray argument and one-table
		// fallback when a step returns nothing.
		Table t = new BaseTable();
		// Working on a copy keeps the puts and removes below out of the caller's map.
		params = (params == null) ? new HashMap<String, Object>() : DataAPIUtil.copy(params);
		List<Table> tlist = new ArrayList<Table>();
		Table[] temp = new Table[0];
		int processingLookupNum = 0;
		CompositeLookupState.CompositeType lookupType = getState().getType();
		
		if (!(lookupType == CompositeLookupState.CompositeType.MULTIPLE_THREAD_RESULT)) {
			for (ILookup<? extends LookupState> lookup : lookups) {
				switch (lookupType) {
				// Every child sees the same params, and each child's tables are appended into the
				// single table t.
				case COMBINE:
					t.append(lookup.lookup(params));
					break;
				// Results from earlier children only feed params forward; the last child's result
				// is returned as is, even when it is null.
				case LAST_RESULT:
					if (processingLookupNum + 1 == lookups.size()) {
						// Processing last param and need to return that result
						return lookup.lookup(params);
					} else {
						temp = lookup.lookup(params);
						if (temp != null && temp.length > 0) {
							addRequiredParams(params, temp, processingLookupNum + 1);
						}
					}
					break;
				// Tables from every child are collected, and only the non-empty results from
				// earlier children feed params forward.
				case SEPERATE_RESULT:
					if (processingLookupNum + 1 == lookups.size()) {
						// Processing last param and need to return that result
						temp = lookup.lookup(params);
						if (temp != null && temp.length > 0) {
							tlist.addAll(Arrays.asList(temp));
						} else {
							temp = new Table[] {t};
						}
						// toArray fills temp when temp has room for tlist; otherwise it returns a
						// new array sized to tlist.
						return tlist.size() > 0 ? tlist.toArray(temp) : null;
					} else {
						temp = lookup.lookup(params);
						if (temp != null && temp.length > 0) {
							tlist.addAll(Arrays.asList(temp));
							addRequiredParams(params, temp, processingLookupNum + 1);
						}
					}
					break;
				// Returns at the first child that yields any tables, so later children never run;
				// params are not fed forward between children in this mode.
				case FIRST_RESULT:
					if (processingLookupNum + 1 == lookups.size()) {
						// Processing last param and need to return that result
						temp = lookup.lookup(params);
						if (temp != null && temp.length > 0) {
							tlist.addAll(Arrays.asList(temp));
						} else {
							temp = new Table[] {t};
						}
						return tlist.size() > 0 ? tlist.toArray(temp) : null;
					} else {
						temp = lookup.lookup(params);
						if (temp != null && temp.length > 0) {
							tlist.addAll(Arrays.asList(temp));
							return tlist.size() > 0 ? tlist.toArray(temp) : null;
						}
					}
					break;
				// The fallback values are taken out of params first, so the Object[] scan below
				// cannot pick them up; a scalar value becomes a one-element list.
				case BATCH_SEPERATE_RESULT:
					String paramName = null;
					LinkedList<Object> list = new LinkedList<Object>();
					String fallbackParam = null;
					LinkedList<Object> fallbackList = new LinkedList<Object>();
					
					if (lookup.getState() instanceof DNALookupState) {
						fallbackParam = ((DNALookupState) lookup.getState()).getFallbackParam();
					}
					if ((null != fallbackParam && params.get(fallbackParam) != null)) {  
						Object values = params.get(fallbackParam);
						if (values instanceof Object[]) {
							fallbackList.addAll(Arrays.asList((Object[]) values));
						} else {
						    fallbackList.add(values);
						}
						params.remove(fallbackParam);
					}
					// Only the first param whose value is an Object[] is batched, in the map's
					// iteration order. If there is no such param, paramName stays null and the
					// fallback pass removes no param.
					Iterator<String> iter = params.keySet().iterator();
					while (iter.hasNext()) {
						String key = iter.next();
						Object values = params.get(key);
						if (values != null && values instanceof Object[]) {
							paramName = key;
							list.addAll(Arrays.asList((Object[]) values));
							break;
						}
					}
					// The main values run first; then, if fallback values exist, the batched param
					// is removed and the fallback values run under their own name.
					int batchSize = getState().getBatchSize();
					temp = runBatchLookup(paramName, params, lookup, tlist, list, batchSize);

					if (null != fallbackParam && fallbackList.size() > 0) {
						params.remove(paramName);
						params.put(fallbackParam, fallbackList.toArray());

						temp = runBatchLookup(fallbackParam, params, lookup, tlist, fallbackList, batchSize);

					}
					// temp can be null here only when the last chunked call returned null.
					if (temp == null) {
						temp = new Table[] {t};
					}
					// tlist holds tables from all children processed so far, not just this child,
					// so all of them feed the params of later children.
					if (tlist != null && tlist.size() > 0 && processingLookupNum + 1 < lookups.size()) {
						addRequiredParams(params, tlist.toArray(temp), processingLookupNum + 1);
					}
					if (processingLookupNum + 1 == lookups.size()) {
						return tlist.size() > 0 ? tlist.toArray(temp) : null;
					}
					break;
				
				
				}
				
				processingLookupNum++;
			}
			
			// Reached by COMBINE, or when the child list is empty.
			return new Table[] {t};
		} else {
			// Every task is started before any get, so the children run at once; an interrupt or a
			// failing child clears the results, so null is returned, and the finally block cancels
			// every future, interrupting any that are still running.
			int lookup_size = lookups.size();
			List<Future<Table[]>> futures = new ArrayList<Future<Table[]>>(lookup_size);
			for (ILookup<? extends LookupState> lookup: lookups) {
				// The threaded branch runs each child's lookupMany, even when it is called from
				// lookup.
				FutureTask<Table[]> task = DataAPIUtil.executeFutureTask(new LookupManyTask(lookup, params));
				futures.add(task);
			}
			try {
				for (Future<Table[]> future: futures) {
					temp = future.get();
					if (temp != null && temp.length > 0) {
						tlist.addAll(Arrays.asList(temp));
					}
				}
			} catch (InterruptedException e) {
				logger.warn("CompositeLookup Interrupted, Cancell All The running Lookup");
				logger.warn(DataAPIExceptionHandler.getExceptionDetails(e));
				tlist.clear();
			} catch (ExecutionException e) {
				logger.warn("ExecutionException, Cannot get the correct result, will return null");
				logger.warn(DataAPIExceptionHandler.getExceptionDetails(e));
				tlist.clear();
			} finally {
				for (Future<Table[]> future: futures) {
					future.cancel(true);
				}
			}
			
			// temp is the last future's result; when that result is null, the one-table array is
			// used as the toArray argument.
			temp = temp == null ? new Table[] {t} : temp;
			return (tlist.size() > 0 ) ? tlist.toArray(temp) : null;
		}
	}
	
	
	/**
	 * Wraps one child and the shared params map so that the child's lookup can run as a Callable.
	 */
	private static class LookupTask implements Callable<Table[]>{
		
		protected ILookup<? extends LookupState> lookup;
		protected Map<String, Object> params;
		
		public LookupTask(ILookup<? extends LookupState> lookup, Map<String, Object> params) {
			this.lookup = lookup;
			this.params = params;
		}

		@Override
		public Table[] call() {
			return lookup.lookup(params);
		}
	}
	
	/**
	 * Like LookupTask, but call runs the child's lookupMany.
	 */
	private static class LookupManyTask extends LookupTask {

		public LookupManyTask(ILookup<? extends LookupState> lookup, Map<String, Object> params) {
			super(lookup, params);
		}

		@Override
		public Table[] call() {
			return lookup.lookupMany(params);
		}
	}

	/* (non-Javadoc)
	 * @see com.renvetro.get.common.data.lookup.ILookup#lookupMany(java.util.Map)
	 */
	@Override
	public Table[] lookupMany(Map<String, Object> params) {
		// the records-added flag tells of this call only
		setAreRecordsAdded(false);
		// Follows the same steps as lookup but calls lookupMany on the children, and sets this
		// lookup's records-added flag from the child whose result decides the return value.
		Table t = new BaseTable();
		int processingLookupNum = 0;
		params = (params == null) ? new HashMap<String, Object>() : DataAPIUtil.copy(params);
		List<Table> tlist = new ArrayList<Table>();
		Table[] temp = new Table[0];
		CompositeLookupState.CompositeType lookupType = getState().getType();
		
		if (!(lookupType == CompositeLookupState.CompositeType.MULTIPLE_THREAD_RESULT)) {
			for (ILookup<? extends LookupState> lookup : lookups) {
				switch (lookupType) {
				case COMBINE:
					t.append(lookup.lookupMany(params));
					// For COMBINE, only the last child's flag is checked, even though every
					// child's tables are appended.
					if (processingLookupNum + 1 == lookups.size() && lookup.areRecordsAdded()) {
							setAreRecordsAdded(true);
					}
					break;
				case LAST_RESULT:
					if (processingLookupNum + 1 == lookups.size()) {
						// Processing last param and need to return that result
						Table[] result = lookup.lookupMany(params);
						if (lookup.areRecordsAdded()) {
							setAreRecordsAdded(true);
						}
						return result;
					} else {
						temp = lookup.lookupMany(params);
						if (temp != null && temp.length > 0) {
							addRequiredParams(params, temp, processingLookupNum + 1);
						}
					}
					break;
				case SEPERATE_RESULT:
					if (processingLookupNum + 1 == lookups.size()) {
						// Processing last param and need to return that result
						temp = lookup.lookupMany(params);
						if (temp != null && temp.length > 0) {
							tlist.addAll(Arrays.asList(temp));
						} else {
							temp = new Table[] {t};
						}
						if (lookup.areRecordsAdded()) {
							setAreRecordsAdded(true);
						}
						return tlist.size() > 0 ? tlist.toArray(temp) : null;
					} else {
						temp = lookup.lookupMany(params);
						if (temp != null && temp.length > 0) {
							tlist.addAll(Arrays.asList(temp));
							addRequiredParams(params, temp, processingLookupNum + 1);
						}
					}
					break;
				case FIRST_RESULT:
					if (processingLookupNum + 1 == lookups.size()) {
						// Processing last param and need to return that result
						temp = lookup.lookupMany(params);
						if (temp != null && temp.length > 0) {
							tlist.addAll(Arrays.asList(temp));
						} else {
							temp = new Table[] {t};
						}
						if (lookup.areRecordsAdded()) {
							setAreRecordsAdded(true);
						}
						return tlist.size() > 0 ? tlist.toArray(temp) : null;
					} else {
						temp = lookup.lookupMany(params);
						if (temp != null && temp.length > 0) {
							tlist.addAll(Arrays.asList(temp));
							// The flag comes from the child that produced the early result.
							if (lookup.areRecordsAdded()) {
								setAreRecordsAdded(true);
							}
							return tlist.size() > 0 ? tlist.toArray(temp) : null;
						}
					}
					break;
				case BATCH_SEPERATE_RESULT:
					String paramName = null;
					LinkedList<Object> list = new LinkedList<Object>();
					String fallbackParam = null;
					LinkedList<Object> fallbackList = new LinkedList<Object>();
					
					if (lookup.getState() instanceof DNALookupState) {
						fallbackParam = ((DNALookupState) lookup.getState()).getFallbackParam();
					}
					if ((null != fallbackParam && params.get(fallbackParam) != null)) {  
						Object values = params.get(fallbackParam);
						if (values instanceof Object[]) {
							fallbackList.addAll(Arrays.asList((Object[]) values));
						} else {
						    fallbackList.add(values);
						}
						params.remove(fallbackParam);
					}
					Iterator<String> iter = params.keySet().iterator();
					while (iter.hasNext()) {
						String key = iter.next();
						Object values = params.get(key);
						if (values != null && values instanceof Object[]) {
							paramName = key;
							list.addAll(Arrays.asList((Object[]) values));
							break;
						}
					}
					int batchSize = getState().getBatchSize();
					temp = runBatchLookup(paramName, params, lookup, tlist, list, batchSize);

					if (null != fallbackParam && fallbackList.size() > 0) {
						params.remove(paramName);
						params.put(fallbackParam, fallbackList.toArray());

						temp = runBatchLookup(fallbackParam, params, lookup, tlist, fallbackList, batchSize);
					}
					if (temp == null) {
						temp = new Table[]{t};
					}
					if (tlist != null && tlist.size() > 0 && processingLookupNum + 1 < lookups.size()) {
						addRequiredParams(params, tlist.toArray(temp), processingLookupNum + 1);
					}
					if (processingLookupNum + 1 == lookups.size()) {
						// Only the last child's flag is checked, even when earlier children added
						// tables to tlist.
						if (lookup.areRecordsAdded()) {
							setAreRecordsAdded(true);
						}
						return tlist.size() > 0 ? tlist.toArray(temp) : null;
					}
					break;
				}
				
				processingLookupNum++;
			}
			
			return new Table[] {t};
		} else {
			int lookup_size = lookups.size();
			List<Future<Table[]>> futures = new ArrayList<Future<Table[]>>(lookup_size);
			for (ILookup<? extends LookupState> lookup: lookups) {
				FutureTask<Table[]> task = DataAPIUtil.executeFutureTask(new LookupManyTask(lookup, params));
				futures.add(task);
			}
			try {
				for (Future<Table[]> future: futures) {
					temp = future.get();
					if (temp != null && temp.length > 0) {
						tlist.addAll(Arrays.asList(temp));
					}
				}
			} catch (InterruptedException e) {
				logger.warn("CompositeLookup Interrupted, Cancell All The running Lookup");
				logger.warn(DataAPIExceptionHandler.getExceptionDetails(e));
				tlist.clear();
			} catch (ExecutionException e) {
				logger.warn("ExecutionException, Cannot get the correct result, will return null");
				logger.warn(DataAPIExceptionHandler.getExceptionDetails(e));
				tlist.clear();
			} finally {
				for (Future<Table[]> future: futures) {
					future.cancel(true);
				}
			}
			
			temp = temp == null ? new Table[] {t} : temp;
			return (tlist.size() > 0 ) ? tlist.toArray(temp) : null;
		}
		
		
	}

	/**
	 * For every child from the given index to the end, this fills each required param that is not
	 * yet in params with the distinct non-null values of the column named by its alias, or else by
	 * its name. One value is stored as a scalar and several as an Object[] in HashSet order:
	 * column values 5, 5, 7 give {5, 7}, and 5, 5 gives 5. Values are stored under the alias while
	 * the presence check uses the name. Once a param is set, later calls leave it unchanged.
	 */
	private void addRequiredParams(Map<String, Object> params, Table[] extractParamFrom, int processingLookupNum) {
		String aName = null;
		String fallbackParam = null;
		for ( ; processingLookupNum < lookups.size(); processingLookupNum++) {
			ILookup<? extends LookupState> lookup = lookups.get(processingLookupNum);
			List<Param> requiredParams = lookup.getState().getParams();
			fallbackParam = null;
			if (lookup.getState() instanceof DNALookupState) {
				fallbackParam = ((DNALookupState) lookup.getState()).getFallbackParam();
			}
			
			// A child whose fallback param already has a value in params is skipped entirely.
			if (! (null != fallbackParam && params.get(fallbackParam) != null)) { // if has fallback and param has been set, skip
				HashSet<Object> fallbackValues = new HashSet<Object>();
				
				for (Param param : requiredParams) {
					HashSet<Object> values = new HashSet<Object>();
					if (params.get(param.getName()) == null) {
						// Didn't explicitly set param value at lookup time 
						aName = (param.getAlias() != null) ? param.getAlias() : param.getName();
						for (int i = 0; i < extractParamFrom.length; i++) {
							boolean param_check = extractParamFrom[i].getColumnIndex(aName) > -1;
							boolean fallback_check = (null != fallbackParam) && extractParamFrom[i].getColumnIndex(fallbackParam) > -1;
							
							if (param_check) {
								for (int j = 0; j < extractParamFrom[i].getSize(); j++) {
									Object val = extractParamFrom[i].get(aName, j);
									
									if (val != null) {
										values.add(val);
									} else if (fallback_check) {
										Object fallbackVal = extractParamFrom[i].get(fallbackParam, j);
										if (fallbackVal != null && !fallbackValues.contains(fallbackVal)) {
											fallbackValues.add(fallbackVal);
										}
									}
								}
							} else {
								// A table that lacks the param column gives every non-null value
								// of its fallback column.
								if (fallback_check) {
									for (int j = 0; j < extractParamFrom[i].getSize(); j++) {
										Object fallbackVal = extractParamFrom[i].get(fallbackParam, j);
										if (fallbackVal != null) {
											fallbackValues.add(fallbackVal);
										}
									}
								}
							}
						}

						if (values.size() > 0) {
							if (values.size() == 1) {
								params.put(aName, values.toArray()[0]);
							} else {
								params.put(aName, values.toArray());
							}
						}
						
						if (fallbackValues.size() > 0) {
							if (fallbackValues.size() == 1) {
								params.put(fallbackParam, fallbackValues.toArray()[0]);
							} else {
								params.put(fallbackParam, fallbackValues.toArray());
							}
						}

					}
				}
			}
		}
		return;
	}
	
	/**
	 * Chunks the list only when paramName is set and the list is longer than batchSize: 250 values
	 * with batchSize 100 give calls with 100, 100 and 50 values. The loop consumes the list, and
	 * the last chunk stays in params afterwards. Non-empty results are appended to tlist, and the
	 * last call's result is returned. Otherwise one call runs with params unchanged, and an empty
	 * result comes back as a single new empty table.
	 */
	private Table[] runBatchLookup(String paramName, Map<String, Object> params, ILookup<? extends LookupState> lookup,
			List<Table> tlist, LinkedList<Object> list, int batchSize) {
		Table[] temp;
		temp = new Table[0];
		if ((null != paramName) && (batchSize < list.size())) {
			while (list.size() > 0) {
				Object[] paramArray = new Object[0];
				if (list.size() > batchSize) {
					paramArray = list.subList(0, batchSize).toArray();
					list.subList(0, batchSize).clear();
				} else {
				    paramArray = list.toArray();
				    list.clear();
				}
				params.put(paramName, paramArray);
				temp = lookup.lookupMany(params);
				if (temp != null && temp.length > 0) {
					tlist.addAll(Arrays.asList(temp));
				}
			}
		} else {
			temp = lookup.lookupMany(params);
			if (temp != null && temp.length > 0) {
				tlist.addAll(Arrays.asList(temp));
			} else {
				temp = new Table[]{new BaseTable()};
			}
		}

		return temp;
	}
	
	/**
	 * Returns the live child list, not a copy.
	 */
	public List<ILookup<? extends LookupState>> getLookups() {
		return lookups;
	}
}
