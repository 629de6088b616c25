/*
 * Builds a runtime lookup from its configuration state, choosing the implementation by the state's
 * class and recursing into composite children and fallback states. The caller-owned cachesSoFar
 * map and cacheList are filled as cache lookups need caches, so lookups that name the same cache
 * share one instance. Composite children are also recorded in the static map returned by
 * LookupState.getLookupMap.
 */
package com.renvetro.get.common.data.factory;

import com.renvetro.get.common.data.cache.CacheFactory;
import com.renvetro.get.common.data.cache.CacheState;
import com.renvetro.get.common.data.cache.ICache;
import com.renvetro.get.common.data.cache.table.TableCache;
import com.renvetro.get.common.data.exception.DataAPIUncheckedException;
import com.renvetro.get.common.data.exception.IllegalStates;
import com.renvetro.get.common.data.lookup.ILookup;
import com.renvetro.get.common.data.lookup.LookupState;
import com.renvetro.get.common.data.lookup.cache.CacheLookup;
import com.renvetro.get.common.data.lookup.cache.CacheLookupState;
import com.renvetro.get.common.data.lookup.composite.CompositeLookup;
import com.renvetro.get.common.data.lookup.composite.CompositeLookupState;
import com.renvetro.get.common.data.lookup.dna.DNALookup;
import com.renvetro.get.common.data.lookup.dna.DNALookupState;
import com.renvetro.get.common.data.lookup.dna.DNASequenceLookup;
import com.renvetro.get.common.data.lookup.dna.DNASequenceLookupState;
import com.renvetro.get.common.data.lookup.file.FileLookup;
import com.renvetro.get.common.data.lookup.file.FileLookupState;
import com.renvetro.get.common.data.lookup.file.TypeIdFileLookup;
import com.renvetro.get.common.data.lookup.file.TypeIdFileLookupState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LookupFactory {
    
    private final static Logger logger = LoggerFactory.getLogger(LookupFactory.class);
    
    public static ILookup<? extends LookupState> createLookup(LookupState state, Map<String, TableCache<CacheState>> cachesSoFar, List<ICache<? extends CacheState>> cacheList) {
        
        ILookup<? extends LookupState> lookup = null;
        // A null state yields null, which is how the fallback recursion at the end stops when a
        // state has no fallback configured.
        if (null == state) { return null; }
            // Only the first matching instanceof branch runs, so a state class must be tested
            // before any class it extends.
            if (state instanceof FileLookupState) {
                lookup = new FileLookup((FileLookupState) state);
            } else if (state instanceof TypeIdFileLookupState) {
                lookup = new TypeIdFileLookup((TypeIdFileLookupState) state);
            } else if (state instanceof DNASequenceLookupState) {
                lookup = new DNASequenceLookup((DNASequenceLookupState) state);
            } else if (state instanceof DNALookupState) {
                lookup = new DNALookup((DNALookupState) state);
            } else if (state instanceof CompositeLookupState) {
                CompositeLookupState cs = (CompositeLookupState) state;
                List<ILookup<? extends LookupState>> lookupList = new ArrayList<>(cs.getLookups().size());
                // Each child is built with the same cache map and list, so caches are shared
                // across children. The result is stored under the child's name, replacing any
                // earlier entry.
                for(LookupState st: cs.getLookups()){
                    lookup = LookupState.getLookupMap().get(st.getName());
                        lookup = LookupFactory.createLookup(st, cachesSoFar, cacheList);
                        LookupState.getLookupMap().put(st.getName(), lookup);
                    lookupList.add(lookup);
                }
                lookup = new CompositeLookup(cs, lookupList);
            } else if (state instanceof CacheLookupState) {
                CacheLookupState cls = (CacheLookupState) state;
                // Caches are keyed by their state's name. If two cache lookups both name cache
                // "rates", the first creates it and adds it to both cachesSoFar and cacheList. The
                // second finds it here and reuses it, leaving one entry in each.
                ICache<? extends CacheState> cache = cachesSoFar.get(cls.getCacheState().getName());
                if (null == cache) {
                    cache = CacheFactory.createCache(cls.getCacheState(), cachesSoFar, cacheList);
                    cachesSoFar.put(cache.getState().getName(), (TableCache<CacheState>) cache);
                    cacheList.add(cache);
                }
                lookup = new CacheLookup(cls, cache);
            } else {
                logger.error("State name: {} type: {} is not supported", state.getName(), state.getClass().getName());
                // An unknown state type is logged and then fails with an unchecked exception
                // tagged CONFIG_NOT_SUPPORTED.
                throw new DataAPIUncheckedException(new IllegalStateException("State name: " + state.getName() + " type: " + state.getClass().getName() + " is not supported"), IllegalStates.CONFIG_NOT_SUPPORTED);
            }
            
            //If lookup has fallback lookup then recursively created fallback lookup.    
            lookup.setFallbackLookup(LookupFactory.createLookup(state.getFallbackLookupState(), cachesSoFar, cacheList));
        // The returned lookup carries its whole fallback chain, and for a composite, each child
        // also carries its own.
        return lookup;
    }
}
