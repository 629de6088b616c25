package com.renvetro.get.common.data.lookup.cache;

import com.renvetro.dna.data.Table;
import com.renvetro.get.common.data.cache.ICache;
import com.renvetro.get.common.data.lookup.BaseLookup;
import com.renvetro.get.common.data.state.IState;

import java.util.Map;

/**
 * <p>
 * Purpose: this class make usage of {@link ICache} and provide lookup capabilities.
 * </p>
 * 
 *
 */
public class CacheLookup extends BaseLookup<CacheLookupState> {

    private ICache<? extends IState> cache;
    
    /**
     * Constructor
     */
    public CacheLookup(CacheLookupState state, ICache<? extends IState> cache) {
        super(state);
        this.cache = cache;
    }

    @Override
    public Table[] lookup(Map<String, Object> params) {
        // The cache sees only the filtered params, keyed by real names, with defaults applied.
        Table t = cache.lookup(getState().getLookupKey() , populateRequiredParams(params));

        // An empty table is treated like no result: null is returned and the records-added flag
        // is cleared, so callers can move on to a fallback.
        if (t != null && t.getSize() > 0) {
            setAreRecordsAdded(true);
            return new Table[] { t };
        } else {
            setAreRecordsAdded(false);
            return null;
        }
    }

    @Override
    public Table[] lookupMany(Map<String, Object> params) {
        Table t = cache.lookupMany(getState().getLookupKey() , populateRequiredParams(params));
        if (t != null && t.getSize() > 0) {
            setAreRecordsAdded(true);
            return new Table[] { t };
        } else {
            setAreRecordsAdded(false);
            return null;
        }
    }

}
