/*
 * Builds cache objects from their CacheState descriptions and wires up the lookups they use.
 * createCache checks the cachesSoFar registry by cache name. It then builds a TableCache for a
 * plain state or a CompositeTableCache for a composite one. Each lookup is created through
 * LookupFactory before the cache that needs it, and the same registry and cache list are passed
 * along. Every lookup built here is also stored by its name in the map from
 * LookupState.getLookupMap, so that map carries state from one call to the next.
 */
package com.renvetro.get.common.data.cache;

import com.renvetro.get.common.data.cache.table.CompositeTableCache;
import com.renvetro.get.common.data.cache.table.CompositeTableCacheState;
import com.renvetro.get.common.data.cache.table.TableCache;
import com.renvetro.get.common.data.factory.LookupFactory;
import com.renvetro.get.common.data.lookup.ILookup;
import com.renvetro.get.common.data.lookup.LookupState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CacheFactory {

    /**
     * Returns null when a TableCache with the state's name is already registered, so null here
     * means "already built", not failure. For a composite state, each value cache entry reuses a
     * registered TableCache of that name or builds, records and registers a new one. The composite
     * itself is returned without being put into cachesSoFar by this method. For a plain state, the
     * new TableCache is registered under its name but is not appended to cacheList. Example: two
     * composites that share child state A build A once, and the second finds it in cachesSoFar.
     */
    @SuppressWarnings({"unchecked"})
    public static ICache<? extends CacheState> createCache(CacheState cs,
                                                           Map<String,
                                                                      TableCache<CacheState>> cachesSoFar,
                                                           List<ICache<? extends CacheState>> cacheList) {

        if (cachesSoFar.get(cs.getName()) != null) {
            return null;
        }

        ILookup<? extends LookupState> initialLookup = null;
        // Only a state with an initial lookup state gets one built; otherwise initialLookup stays
        // null.
        if (cs.getInitialLookupState() != null) {
            initialLookup = getLookup(cs.getInitialLookupState(), cachesSoFar, cacheList);
        }

        if (cs instanceof CompositeTableCacheState) {
            List<TableCache<CacheState>> compCacheList = new ArrayList<TableCache<CacheState>>();
            List<CompositeTableCacheState.ValueCacheEntry> cveList = ((CompositeTableCacheState) cs).getValueCacheList();

            for (CompositeTableCacheState.ValueCacheEntry cve : cveList) {
                // Children are matched by cache state name alone, so a registered cache with that
                // name is reused even if its state object differs.
                TableCache<CacheState> c = cachesSoFar.get(cve.getCacheState().getName());
                if (c == null) {
                    // Reset so a child without its own initial lookup state does not inherit the
                    // one built for the parent or for an earlier child.
                    initialLookup = null;
                    if (cve.getCacheState().getInitialLookupState() != null) {
                        initialLookup = getLookup(cve.getCacheState().getInitialLookupState(), cachesSoFar,
                                                  cacheList);
                    }
                    c = new TableCache<CacheState>(cve.getCacheState(), createLookupList(cve.getCacheState(),
                                                                                         cachesSoFar,
                                                                                         cacheList), initialLookup,
                                                                                         cachesSoFar);
                    // New children go into both cacheList and cachesSoFar; reused ones are only
                    // added to this composite's own list.
                    cacheList.add(c);
                    cachesSoFar.put(cve.getCacheState().getName(), c);
                }

                compCacheList.add(c);

            }

            // One initial lookup per entry of getInitlookupStateList, in that order, and an empty
            // list gives an empty list; the 5 is only an initial capacity, not a limit.
            List<ILookup<? extends LookupState>> initialLookupLst = new ArrayList<ILookup<? extends LookupState>>(5);
            for (LookupState ls : ((CompositeTableCacheState) cs).getInitlookupStateList()) {
                initialLookup = getLookup(ls, cachesSoFar, cacheList);
                initialLookupLst.add(initialLookup);
            }

            // The composite's own lookups are created after the loop, so every child is already in
            // cachesSoFar when LookupFactory receives it.
            return new CompositeTableCache<CompositeTableCacheState>((CompositeTableCacheState) cs, compCacheList,
                                                       createLookupList(cs, cachesSoFar, cacheList), cachesSoFar, initialLookupLst);

        }
        else {
            TableCache<CacheState> c = new TableCache<CacheState>(cs, createLookupList(cs, cachesSoFar, cacheList),
                                                                  initialLookup, cachesSoFar);
            // Registering the name makes a later call with the same name return null instead of
            // building a duplicate.
            cachesSoFar.put(cs.getName(), c);
            return c;
        }

    }

    /**
     * Builds one lookup per lookup state and keeps the order of getLookupStateList; an empty list
     * yields an empty result.
     */
    private static List<ILookup<? extends LookupState>> createLookupList(CacheState cs,
                                                                         Map<String, TableCache<CacheState>> cachesSoFar,
                                                                         List<ICache<? extends CacheState>> cacheList) {
        List<ILookup<? extends LookupState>> lookupList = new ArrayList<ILookup<? extends LookupState>>(cs.getLookupStateList().size());
        for (LookupState ls : cs.getLookupStateList()) {
            lookupList.add(getLookup(ls, cachesSoFar, cacheList));
        }

        return lookupList;
    }

    private static ILookup<? extends LookupState> getLookup(LookupState ls,
                                                            Map<String, TableCache<CacheState>> cachesSoFar,
                                                            List<ICache<? extends CacheState>> cacheList) {
        ILookup<? extends LookupState> lookup = LookupState.getLookupMap().get(ls.getName());
        // a new lookup is always created and replaces any registered one
        lookup = LookupFactory.createLookup(ls, cachesSoFar, cacheList);
        // A later lookup with the same name overwrites this entry, so the map holds the last
        // lookup built for each name.
        LookupState.getLookupMap().put(ls.getName(), lookup);
        return lookup;
    }
}
