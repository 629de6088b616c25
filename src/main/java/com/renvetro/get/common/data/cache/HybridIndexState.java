/*
 * Describes an index that combines nested child index states with an optional lookup and a hybrid
 * kind, which defaults to HYBRID_LAZY.
 */
package com.renvetro.get.common.data.cache;

import com.renvetro.get.common.data.lookup.LookupState;

import java.util.ArrayList;
import java.util.List;

import org.nakedobjects.applib.annotation.Optional;

public class HybridIndexState extends IndexState {

    public static enum HybridIndexType {
        HYBRID_LAZY, HYBRDID_MULTI_CHILD, HYBRID_SEQUENCE_FIRST, HYBRID_SEQUENCE_ALL;

        /**
         * The text form is the constant name exactly as spelled, so valueOf round-trips it.
         */
        @Override
        public String toString() {
            return this.name();
        }

    }

    /**
     * Lists all four constants as the allowed choices for the hybrid type property.
     */
    public HybridIndexType[] choicesHybridIndexType() {
        return HybridIndexType.values();
    }

    private HybridIndexType hybridIndexType= HybridIndexType.HYBRID_LAZY;

    public HybridIndexType getHybridIndexType() {
        return hybridIndexType;
    }

    public void setHybridIndexType(HybridIndexType hybridIndexType) {
        this.hybridIndexType = hybridIndexType;
    }

    /**
     * Since the list is typed as IndexState, children may be plain, hybrid or composite index
     * states.
     */
    private List<IndexState> childIndexList = new ArrayList<IndexState>();

    private LookupState hybridIndexLookup = null;



    public HybridIndexState() {
        super();
    }

    public List<IndexState> getChildIndexList() {
        return childIndexList;
    }

    public void setChildIndexList(List<IndexState> childIndexList) {
        this.childIndexList = childIndexList;
    }

    @Optional
    public LookupState getHybridIndexLookup() {
        return hybridIndexLookup;
    }

    @Optional
    public void setHybridIndexLookup(LookupState hybridIndexLookup) {
        this.hybridIndexLookup = hybridIndexLookup;
    }
}
