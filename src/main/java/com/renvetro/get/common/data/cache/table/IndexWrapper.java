/*
 * Wraps one Index and offers every query form on it, forwarding each call only when the wrapped
 * index supports that form. Map-based calls need an IHybridIndex and otherwise log and throw
 * WRONG_STATE. Value calls that take a parameter object need an ICompositeIndex and otherwise log
 * and throw METHOD_NOT_IMPLEMENTED. The plain key-based getRow and getRows go unchanged to any
 * Index.
 */
package com.renvetro.get.common.data.cache.table;

import com.renvetro.dna.data.Index;
import com.renvetro.dna.data.Table;
import com.renvetro.get.common.data.exception.DataAPIUncheckedException;
import com.renvetro.get.common.data.exception.IllegalStates;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexWrapper {
    private static Logger logger = LoggerFactory.getLogger(IndexWrapper.class);
    private Index innerIndex;

    /**
     * A null index is refused at once, so every later call can use innerIndex without a null
     * check.
     */
    public IndexWrapper(Index innerIndex){
        if(innerIndex == null)
            throw new DataAPIUncheckedException(new IllegalStateException("Could not create index wrapper with Null Inner Index "), IllegalStates.INDEX_NOT_SUPPORTED);
        this.innerIndex = innerIndex;
    }

    /**
     * Forwards to the hybrid form; for HybridIndex this requires exactly one row.
     */
    public Table getRow(Map<String, Object> params){
        if(innerIndex instanceof IHybridIndex)
            return ((IHybridIndex)innerIndex).getRow(params);
        logger.error("Method not implemented getRow(Map<String, Object> params)");
        throw new DataAPIUncheckedException(new IllegalStateException("Method not implemented getRow(Map<String, Object> params)"), IllegalStates.WRONG_STATE);
    }

    public  Table getRows(Map<String, Object> params){
        if(innerIndex instanceof IHybridIndex)
            return ((IHybridIndex)innerIndex).getRows(params);
        logger.error("Method not implemented getRows(Map<String, Object> params)");
        throw new DataAPIUncheckedException(new IllegalStateException("Method not implemented getRows(Map<String, Object> params)"), IllegalStates.WRONG_STATE);
    }

    public  <T> T getRowValue(Class<T> expectedType, Map<String, Object> params){
        if(innerIndex instanceof IHybridIndex)
            return ((IHybridIndex)innerIndex).getRowValue(expectedType, params);
        logger.error("Method not implemented getRowValue(Map<String, Object> params)");
        throw new DataAPIUncheckedException(new IllegalStateException("Method not implemented getRowValue(Map<String, Object> params)"), IllegalStates.WRONG_STATE);
    }

    public   <T> List<T> getRowValues(Class<T> expectedType, Map<String, Object> params){
        if(innerIndex instanceof IHybridIndex)
            return ((IHybridIndex)innerIndex).getRowValues(expectedType, params);
        logger.error("Method not implemented getRowValues(Map<String, Object> params)");
        throw new DataAPIUncheckedException(new IllegalStateException("Method not implemented getRowValues(Map<String, Object> params)"), IllegalStates.WRONG_STATE);
    }

    /**
     * Forwarded to any index type; a HybridIndex throws IllegalStateException here because it
     * supports only map-based lookups.
     */
    public int getRow(Object obj) {
        return this.innerIndex.getRow(obj);
    }

    public int[] getRows(Object obj) {
        return this.innerIndex.getRows(obj);
    }

    /**
     * Only composite indices answer this call; any other index is logged and rejected with
     * METHOD_NOT_IMPLEMENTED.
     */
    public Object getRowValue(Object key) {
        if(isCompositeIndex()){
            return ((ICompositeIndex)this.innerIndex).getRowValue(key);
        }
        else {
            logger.error("Method getRowValue is not implemented for type non Composite Index");
            throw  new DataAPIUncheckedException(new IllegalStateException("not implemented"), IllegalStates.METHOD_NOT_IMPLEMENTED);
        }
    }

    public List<Object> getRowValues(Object key) {
        if(isCompositeIndex()){
            return ((ICompositeIndex)this.innerIndex).getRowValues(key);
        }
        else {
            logger.error("Method getRowValues is not implemented for type Composite Index");
            throw  new DataAPIUncheckedException(new IllegalStateException("not implemented"), IllegalStates.METHOD_NOT_IMPLEMENTED);
        }
    }

    /**
     * Returns the unwrapped index; the type checks below test it with instanceof.
     */
    public Index getRealIndex(){
        return this.innerIndex;
    }

    protected boolean isCompositeIndex(){
        return getRealIndex() instanceof ICompositeIndex;
    }

    protected boolean isHybridIndex(){
        return getRealIndex() instanceof IHybridIndex;
    }
}
