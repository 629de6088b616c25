package com.renvetro.get.common.data.lookup;

import com.renvetro.get.common.data.state.BaseState;
import com.renvetro.get.common.data.state.IState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.nakedobjects.applib.annotation.Optional;

/**
 * <p>
 * Purpose: this is a configuration class for type of lookups
 * </p>
 * 
 *
 * @see {@link ILookup}
 */
public class LookupState extends BaseState implements IState {

    /**
     * Ordered list of parameters a lookup passes on; empty or null means the caller's params are
     * passed through unfiltered.
     */
    private List<Param> params = new ArrayList<>();
    
    /**
     * Static and shared by every LookupState in the process; the HashMap is not synchronized, so
     * concurrent factory calls can corrupt it.
     */
    private static Map<String, ILookup<? extends LookupState>> lookupMap = new HashMap<>(10);
    
    /**
     * Used as the key into lookupMap and, for cache states, the cache-sharing key, so names should
     * be unique.
     */
    private String name;
    /**
     * When set, the factory builds this state as the fallback lookup, recursively, so it must not
     * refer back to this state.
     */
    private LookupState fallbackLookupState = null;
    private boolean upsertDisable = false;

    /**
     * @return the fallbackLookupState
     */
    @Optional
    public LookupState getFallbackLookupState() {
        return fallbackLookupState;
    }

    /**
     * @param lookupstate the fallbackLookupState to set
     */
    public void setFallbackLookupState(LookupState lookupstate) {
        this.fallbackLookupState = lookupstate;
    }

    /**
     * @return the lookupMap
     */
    public static Map<String, ILookup<? extends LookupState>> getLookupMap() {
        return lookupMap;
    }
    
    /**
     * Returns list of the Params is required for lookup method to work.
     * 
     * @return
     */
    public List<Param> getParams() {
        return params;
    }

    /**
     * Returns name for the generated lookup.
     * 
     * @return
     */
    public String getName() {
        return name;
    }

    /**
     * @param params the params to set
     */
    public void setParams(final List<Param> params) {
        this.params = params;
    }
    
    /**
     * Sets the name for the generated lookup.
     * 
     * @param name
     */
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * @return the upsertDisable
     */
    public boolean isUpsertDisable() {
        return upsertDisable;
    }

    /**
     * @param upsertDisable the upsertDisable to set
     */
    public void setUpsertDisable(boolean upsertDisable) {
        this.upsertDisable = upsertDisable;
    }
    
}
