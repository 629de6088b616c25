/*
 * Loads a precache file of delimited type and id lines into a map from type to ids, once, at
 * construction. On lookup or lookupMany, each type's ids go in groups to the composite lookup
 * registered as "lookup_" plus the lowercased type, and the returned tables are gathered. The
 * tables are then scanned to count rows whose table's first row has a market sector in the fixed
 * list. The count is logged and the tables are returned. The caller's parameters are ignored.
 */
package com.renvetro.get.common.data.lookup.file;

import com.renvetro.dna.data.Row;
import com.renvetro.dna.data.RowIterator;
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
import java.util.Scanner;

import org.apache.commons.lang3.StringUtils;
import org.nakedobjects.metamodel.commons.lang.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class fetches the security product details from the specified file.
 * 
 */
public class TypeIdFileLookup extends BaseLookup<TypeIdFileLookupState> {

    private static Logger           logger                  = LoggerFactory.getLogger(TypeIdFileLookup.class);

    /**
     * Maps each type to its ids in file order; a repeated id is kept twice because the values are
     * lists.
     */
    private Map<String, List<String>> typIdMap;
    /**
     * Taken from the state's lineDelim and used by Scanner as a regular expression, so characters
     * such as "|" or "." match as pattern syntax, not literally.
     */
    private String                  delimiter;
    private int                     count                   = 0;
    /**
     * A table's rows are counted only when its first row's MarketSectorDescription equals one of
     * these exactly, including case.
     */
    private static String[]         MARKET_SECTOR_ARRAY     = { "EQUITY", "PFD", "OPTION", "FUTURE", "WARRANT", "CORP", "GOVT", "INDEX", "CURRENCY", "BASKET", "SPREAD", "MBS",
                "CMO", "LOAN", "COMMODITY", "MONEY-MKT", "MUNI" };

    public TypeIdFileLookup(TypeIdFileLookupState state) {
        super(state);
        count = 0;
        this.delimiter = state.getLineDelim();
        List<String> lst;

        lst = new ArrayList<String>(100);
        this.typIdMap = new HashMap<String, List<String>>(100);
        // When the system property is set, its path is used in place of the state's path.
        String filePath = System.getProperty(DataAPIConstants.EnumPreCacheFile.QPSPLUS_TYPE_ID_PRECACHE_FILE.toString(), state.getPath());
        if(FileUtils.fileExists(filePath)) {
            logger.info("Precache file path : "+filePath + "  :: Start loading precache securities.. ");
            try (BufferedReader is = new BufferedReader(new InputStreamReader(new BufferedInputStream(new FileInputStream(new File(filePath))),"UTF-8"))) {
                String str = null;
                while ((str = is.readLine()) != null) {
                    lst.add(str);
                }
            } catch(Exception e1) {
                logger.error("Exception while reading or handling file:[" + filePath + "]", e1);
            }
            // Lines are parsed after the reader closes; if reading failed, the lines read before
            // the error are still parsed.
            for(String str : lst) {
                processLine(str, this.typIdMap);
            }

        } else {
            logger.warn("Unable to find pre-cache file: {} ", filePath);
        }
    }

    /**
     * With delimiter "," the line "EQUITY,123,x" adds "123" to the list for "EQUITY" and ignores
     * "x". The line "EQUITY" fails on the second next() and is logged as invalid. Blank lines are
     * skipped silently.
     */
    public void processLine(String aLine, Map<String, List<String>> typIdMap) {
        if(StringUtils.isBlank(aLine)) {
            return;
        }

        Scanner scanner = new Scanner(aLine);
        scanner.useDelimiter(delimiter);
        if(scanner.hasNext()) {
            try {
                String type = scanner.next();
                String id = scanner.next();
                logger.debug("Type is : " + type + ",  ID is : " + id);
                List<String> idSet = typIdMap.get(type);
                // The first id seen for a type creates its list; later ids append to it.
                if(null != idSet) idSet.add(id);
                else {
                    idSet = new ArrayList<String>();
                    idSet.add(id);
                    typIdMap.put(type, idSet);
                }
            } catch(Exception e) {
                logger.warn("Exist Invalid pre-cache data : " + aLine);
            }
        } else {
            logger.info("Empty or invalid line. Unable to process.");
        }
        scanner.close();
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
        Table[] temp = new Table[0];
        List<Table> tlist = new ArrayList<Table>(4);
        for(String type : this.typIdMap.keySet()) {
            // The lookup name is built from the type, e.g. "EQUITY" gives "lookup_equity"; a type
            // with no registered CompositeLookup contributes no tables.
            ILookup<? extends LookupState> lookup = LookupState.getLookupMap().get("lookup_" + type.toLowerCase());
            List<String> idSet = this.typIdMap.get(type);

            List<List<String>> batchLists = DataAPIUtil.choppedCollection(idSet, 500);
            for(List<String> idList : batchLists) {
                params = new HashMap<String, Object>();
                // Each batch is keyed by the type itself rather than by a configured column name.
                params.put(type, idList.toArray());
                if(null != lookup && lookup instanceof CompositeLookup) {
                    CompositeLookup cs = (CompositeLookup) lookup;
                    Table[] a_table = cs.lookup(params);
                    if(null != a_table) {
                        tlist.addAll(Arrays.asList(a_table));
                    }
                }
            }

        }
        // Counting pass over every gathered table, run after all lookups are done.
        for(Table t : tlist) {
            RowIterator iterable = t.rowIterator();
            if(null == iterable) {
                break;
            }
            boolean isMainProduct = false;
            String ptype = null;
            while(iterable.hasNext()) {
                Row row = iterable.next();
                // Only the first row's sector is read, and it decides for the whole table. A first
                // row of "EQUITY" with 3 rows adds 3, while "equity" adds 0.
                if(null == ptype) {
                    ptype = row.getString("MarketSectorDescription");
                    for(String type : MARKET_SECTOR_ARRAY) {
                        if(type.equals(ptype)) {
                            isMainProduct = true;
                        }
                    }
                }
                if(isMainProduct) {
                    count += 1;
                }

            }
        }
        // Logs rows from matching tables, where FileLookup logs a count of tables.
        logger.info(" Total # of products loaded from Precache File " + count);
        return tlist.toArray(temp);
    }
}
