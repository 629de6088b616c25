/*
 * Reads a precache file into memory once, at construction, and later sends its lines in groups to
 * a composite lookup, gathering the tables it returns. The file path comes from a system property,
 * with the state's path as the default. The lines are passed to DataAPIUtil.choppedCollection with
 * a size of 500. The column name and the composite lookup's name both come from the
 * FileLookupState. lookup and lookupMany behave the same and do not use the caller's parameters.
 */
package com.renvetro.get.common.data.lookup.file;

import com.renvetro.dna.data.Table;
import com.renvetro.get.common.data.constants.DataAPIConstants;
import com.renvetro.get.common.data.lookup.BaseLookup;
import com.renvetro.get.common.data.lookup.ILookup;
import com.renvetro.get.common.data.lookup.LookupState;
import com.renvetro.get.common.data.lookup.composite.CompositeLookup;
import com.renvetro.get.common.data.utils.DataAPIUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.nakedobjects.metamodel.commons.lang.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class fetches the security product details from the specified file.
 * 
 */
public class FileLookup extends BaseLookup<FileLookupState> {

  private static Logger       logger = LoggerFactory.getLogger(FileLookup.class);

  /**
   * Groups of file lines built once by the constructor; each group becomes one composite lookup
   * call.
   */
  private List<List<String>>  batchLists;
  
  private String colName;
 
  public FileLookup(FileLookupState state) {
    super(state);
    List<String> lst  = new ArrayList<String>();
    // When the system property is set, its path is used in place of the state's path.
    String filePath = System.getProperty(DataAPIConstants.EnumPreCacheFile.QPSPLUS_SMCP_PRECACHE_FILE.toString(), state.getPath());
    if(FileUtils.fileExists(filePath)) {
      try (BufferedReader is = new BufferedReader(new InputStreamReader(new BufferedInputStream(new FileInputStream(new File(filePath))),"UTF-8"))) {
        
        String str = null;
        while ((str = is.readLine()) != null) {
          lst.add(str);
        }
      } catch(Exception e1) {
        // A read error is logged and not rethrown, so lines read before the error are still
        // batched and used.
        logger.error("Exception while reading or handling file:[" + filePath + "]", e1);
      }
    }
    
    batchLists = DataAPIUtil.choppedCollection(lst, 500);
    colName = state.getColName();
  }
  /**
   * Method to handle Lookup request
   */
  @Override
  public Table[] lookup(java.util.Map<String, Object> params) {
    return delegateToCompositeLookup(params);
  }
  
  /**
   * Method to Handle LookupMany
   */
  @Override
  public Table[] lookupMany(java.util.Map<String, Object> params) {
    return delegateToCompositeLookup(params);
  }
  
  @SuppressWarnings("unchecked")
  private Table[] delegateToCompositeLookup(java.util.Map<String, Object> params) {
    // Empty array passed to toArray only to give the result its Table[] type.
    Table[] temp = new Table[0];
    List<Table> tlist = new ArrayList<Table>(4);
    for(List<String> smcpList : batchLists) {
      // The caller's map is replaced on each batch, so incoming parameters are never read or
      // changed.
      params = new HashMap<String, Object>();
      params.put(colName, smcpList.toArray());
      // The composite lookup is fetched from the shared LookupState registry on every batch; if
      // the name is unregistered or not a CompositeLookup, the batch is skipped without a log.
      ILookup<? extends LookupState> lookup = LookupState.getLookupMap().get(getState().getCompLookupState().getName());
      if (lookup instanceof CompositeLookup) {
        CompositeLookup cs = (CompositeLookup) lookup;
        Table[] a_table = cs.lookup(params);
        if (null != a_table) {
          tlist.addAll(Arrays.asList(a_table));
        }
      }
    }
    // This counts returned tables, not rows.
    logger.info(" Total # of products loaded from Precache File "+ tlist.size());
    return tlist.toArray(temp);
  }
}
