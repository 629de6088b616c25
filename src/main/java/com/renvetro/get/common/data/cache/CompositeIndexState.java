/*
 * Describes an index that spans several caches: the cache states involved, a value column,
 * per-index default values and one of three composite index kinds, with COMPOSITE_UNIQUE as the
 * default. It inherits columns, lookup key and flags from IndexState but replaces the inherited
 * index type with its own CompositeIndexType. The inherited getIndexType and setIndexType both log
 * an error and then throw.
 */
package com.renvetro.get.common.data.cache;

import com.renvetro.get.common.data.exception.DataAPIUncheckedException;
import com.renvetro.get.common.data.exception.IllegalStates;

import java.util.ArrayList;
import java.util.List;

import org.nakedobjects.applib.annotation.Ignore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompositeIndexState extends IndexState {

    private static Logger logger = LoggerFactory.getLogger(CompositeIndexState.class);

    private CompositeIndexType compIndexType = CompositeIndexType.COMPOSITE_UNIQUE;

    private String valueColumn;

    private List<CacheState> cacheStateList = new ArrayList<CacheState>();

    private List<IndexDefaultValueState> indexDefaultValueStateList = new ArrayList<IndexDefaultValueState>();

    public CompositeIndexState() {
        super();
    }

    /**
     * Returns the stored list itself, so edits through it change this state; the setter likewise
     * keeps the caller's list.
     */
    public List<CacheState> getCacheStateList() {
        return cacheStateList;
    }

    public void setCacheStateList(List<CacheState> cacheList) {
        this.cacheStateList = cacheList;
    }

    public String getValueColumn() {
        return valueColumn;
    }

    public void setValueColumn(String valueColumn) {
        this.valueColumn = valueColumn;
    }

    public CompositeIndexType getCompositeIndexType() {
        return compIndexType;
    }

    /**
     * Offers all three constants as the allowed values for the composite index type property.
     */
    public CompositeIndexType[] choicesCompositeIndexType() {
        return CompositeIndexType.values();
    }

    public void setCompositeIndexType(CompositeIndexType indexType) {
        this.compIndexType = indexType;
    }

    /**
     * Any caller that reads the type from a general IndexState must first check for this subclass
     * and use getCompositeIndexType. Otherwise it gets a DataAPIUncheckedException carrying
     * METHOD_NOT_IMPLEMENTED.
     */
    @Override
    @Ignore
    public IndexType getIndexType() {
        logger.error("getIndexType method not implemented for CompositeIndexState");
        throw new DataAPIUncheckedException(new IllegalStateException("not implemented"), IllegalStates.METHOD_NOT_IMPLEMENTED);
    }

    /**
     * Setting the type also throws, so the kind of a composite index can only be set through
     * setCompositeIndexType.
     */
    @Override
    @Ignore
    public void setIndexType(IndexType indexType) {
        logger.error("setIndexType method not implemented for CompositeIndexState");
        throw new DataAPIUncheckedException(new IllegalStateException("not implemented"), IllegalStates.METHOD_NOT_IMPLEMENTED);
    }

    public static enum CompositeIndexType {
        COMPOSITE_UNIQUE, COMPOSITE_MULTI_VALUE, COMPOSITE_MULTI_VALUE_CIS;

        /**
         * Returns the constant name, so the text form round-trips through valueOf.
         */
        @Override
        public String toString() {
            return this.name();
        }
    }

    public List<IndexDefaultValueState> getIndexDefaultValueStateList() {
        return indexDefaultValueStateList;
    }

    public void setIndexDefaultValueStateList(List<IndexDefaultValueState> indexDefaultValueStateList) {
        this.indexDefaultValueStateList = indexDefaultValueStateList;
    }
}
