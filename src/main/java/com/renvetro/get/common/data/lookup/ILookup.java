package com.renvetro.get.common.data.lookup;

import com.renvetro.dna.data.Table;

import java.util.Map;

/**
 * <p>
 * Purpose: This is base interface for lookup operation.
 * </p>
 * 
 *
 * @param <STATE>
 */
public interface ILookup<STATE extends LookupState> {

    /**
     * This method used for performing lookup against the configured state and the parameters map.
     * 
     * @param params
     * @return
     */
    Table[] lookup(Map<String, Object> params);

    /**
     * @return name
     */
    String getName();

    /**
     * Returns {@link LookupState} that used for configuration this data source.
     * 
     * @return
     */
    STATE getState();

    /**
     * This method used for performing bulk lookup against the configured state and the parameters
     * map.
     * 
     * @param params
     * @return
     */
    Table[] lookupMany(Map<String, Object> params);

    /**
     * @return the recordsAdded
     */
    boolean areRecordsAdded();

    /**
     * @param recordsAdded the recordsAdded to set
     */
    void setAreRecordsAdded(boolean recordsAdded);

    /**
     * @return the fallbackLookup
     */
    ILookup<? extends LookupState> getFallbackLookup();

    /**
     * @param lookup the fallbackLookup to set
     */
    void setFallbackLookup(ILookup<? extends LookupState> lookup);
    
    /**
     * Returns whether upsert is disabled for this lookup.
     * @return
     */
    boolean isUpsertDisable();
}
