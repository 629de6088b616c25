package com.renvetro.get.common.data.lookup;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Purpose: This abstract class implements the {@link ILookup} and provides major chunk of
 * required function like maintain {@link LookupState} and the fallback lookup
 * </p>
 * 
 *
 * @param <STATE>
 */
public abstract class BaseLookup<STATE extends LookupState> implements ILookup<STATE> {

    /*Lookup state - configuration*/
    private final STATE state;

    /*flag to indicate if this lookup filled with records or not.*/
    private boolean recordsAdded = false;
    
    /*If this lookup is not-able to provide result, then fallback lookup will be used to retrieve result.*/
    private ILookup<? extends LookupState> fallbackLookup = null;

    /**
     * Constructor
     * 
     * @param state
     */
    public BaseLookup(STATE state) {
        this.state = state;
    }

    @Override
    public String getName() {
        return state.getName();
    }

    @Override
    public STATE getState() {
        return state;
    }

    /**
     * @return the recordsAdded
     */
    @Override
    public boolean areRecordsAdded() {
        return recordsAdded;
    }

    /**
     * @param recordsAdded the recordsAdded to set
     */
    @Override
    public void setAreRecordsAdded(boolean recordsAdded) {
        this.recordsAdded = recordsAdded;
    }

    /**
     * @return the fallbackLookup
     */
    @Override
    public ILookup<? extends LookupState> getFallbackLookup() {
        return fallbackLookup;
    }

    /**
     * @param lookup the fallbackLookup to set
     */
    @Override
    public void setFallbackLookup(ILookup<? extends LookupState> lookup) {
        this.fallbackLookup = lookup;
    }
    
    /**
     * Filters parameters based on the params configured in the {@link LookupState}.
     * 
     * @param params
     * @return
     */
    public Map<String, Object> populateRequiredParams(final Map<String, Object> params) {

        Object value = null;
        String name = null;
        Map<String, Object> required_params = null;

        // With no params configured, the caller's map is returned as is, not filtered, so later
        // changes to it are seen by the caller.
        if (getState().getParams() != null && getState().getParams().size() > 0) {

            required_params = new HashMap<String, Object>();
            for (final Param p : getState().getParams()) {
                // if needs to check for alias
                name = p.getAlias() != null ? p.getAlias() : p.getName();
                // Falls back to the real name only when the alias key is absent; an alias key
                // mapped to null stays null here. An initial lookup has no params (null): only the
                // defaults apply.
                value = params == null ? null : params.containsKey(name) ? params.get(name) : params.get(p.getName());

                // The default is a String and is used only when the value is null and the default
                // is not empty; with name "d", alias "x", default "5" and no "x" or "d" supplied,
                // the result maps "d" to "5".
                if (null == value && (p.getDefaultValue() != null && !p.getDefaultValue().isEmpty())) {
                    value = p.getDefaultValue();
                }
                // default case : put it with the actual name - not the alias
                required_params.put(p.getName(), value);

            }
        } else {
            required_params = params;
        }
        return required_params;
    }
    
    @Override
    public boolean isUpsertDisable(){
        return state.isUpsertDisable();
    }

}
