/*
 * Describes one cache as a bean: the class name of the cached objects, its indexes, the lookups
 * that feed it, an optional initial lookup and data filter, and settings for child and composite
 * caches. CacheFactory reads getName, getLookupStateList and getInitialLookupState from it to
 * decide what to build and which lookups to create. The list getters return the stored lists
 * themselves and the setters keep the given reference, so editing a returned list changes this
 * state. The Naked Objects annotations mark properties as optional, hidden or described in that
 * framework's user interface.
 */
package com.renvetro.get.common.data.cache;

import com.renvetro.get.common.data.exception.DataAPIExceptionHandler;
import com.renvetro.get.common.data.lookup.LookupState;
import com.renvetro.get.common.data.state.BaseState;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.nakedobjects.applib.annotation.DescribedAs;
import org.nakedobjects.applib.annotation.Hidden;
import org.nakedobjects.applib.annotation.Optional;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheState extends BaseState {

    private static Logger logger = LoggerFactory.getLogger(CacheState.class);

    private String typeString; //class name of the object this is caching

    /**
     * Starts as an empty list rather than null, so callers can iterate it without a check unless a
     * setter stores null.
     */
    private List<IndexState> indexStateList = new ArrayList<IndexState>();

    /**
     * CacheFactory creates one lookup per entry here, in list order.
     */
    private List<LookupState> lookupStateList = new ArrayList<LookupState>();

    /**
     * Null means CacheFactory creates no initial lookup for this cache.
     */
    private LookupState initialLookupState = null;

    private boolean isVector = false;

    private String foreignKey = null; //not null means this is a child cache
    private String keyColumn = null; //for composite cache, the key
    private String parentTypeString = null; // for composite cache, the parent obj

    /**
     * Defaults to 0, and the setter stores any int without a range check.
     */
    private int initialTableSize = 0;

    private DataFilterState dataFilterState = null;

    public CacheState() {
        super();
    }

    @Optional
    public DataFilterState getDataFilterState() {
        return dataFilterState;
    }

    @Optional
    public void setDataFilterState(DataFilterState dataFilterState) {
        this.dataFilterState = dataFilterState;
    }

    public int getInitialTableSize() {
        return initialTableSize;
    }

    public void setInitialTableSize(int tableSize) {
        this.initialTableSize = tableSize;
    }

    @Optional
    public String getForeignKey() {
        return foreignKey;
    }

    @Optional
    public void setForeignKey(String foreignKey) {
        this.foreignKey = foreignKey;
    }

    public boolean isVector() {
        return isVector;
    }

    public void setVector(boolean isVector) {
        this.isVector = isVector;
    }

    /**
     * Resolves typeString through the class loader of this object's runtime class on every call,
     * with nothing cached. Returns null when typeString is null, or when the class cannot be
     * found, in which case two warnings are logged. Callers must handle a null result.
     */
    @Hidden
    public Class getType() {
        if (getTypeString() != null) {
            try {
                return getClass().getClassLoader().loadClass(getTypeString());
            }
            catch (ClassNotFoundException e) {
                logger.warn("Failed to create a class for {} - exception: {}", getTypeString(), e);
                logger.warn(DataAPIExceptionHandler.getExceptionDetails(e));
                return null;
            }
        }
        return null;
    }

    /**
     * For getType to succeed this must be a binary class name as loadClass expects, with nested
     * classes written using $.
     */
    @DescribedAs("fully qualified class name")
    public String getTypeString() {
        return this.typeString;
    }

    public void setTypeString(String typeString) {
        this.typeString = typeString;
    }

    public List<IndexState> getIndexStateList() {
        return indexStateList;
    }

    public void setIndexStateList(List<IndexState> indexStateList) {
        this.indexStateList = indexStateList;
    }

    public List<LookupState> getLookupStateList() {
        return lookupStateList;
    }

    public void setLookupStateList(List<LookupState> lookupStateList) {
        this.lookupStateList = lookupStateList;
    }

    @Optional
    public LookupState getInitialLookupState() {
        return initialLookupState;
    }

    public void setInitialLookupState(LookupState initialLookupState) {
        this.initialLookupState = initialLookupState;
    }

    @Optional
    public String getKeyColumn() {
        return keyColumn;
    }

    @Optional
    public void setKeyColumn(String keyColumn) {
        this.keyColumn = keyColumn;
    }

    @Hidden
    public Class getParentType() {
        // Unlike getType, an empty string also counts as unset here through StringUtils.isEmpty,
        // so null comes back without any load attempt.
        if (!StringUtils.isEmpty(getParentTypeString())) {
            try {
                return getClass().getClassLoader().loadClass(getParentTypeString());
            }
            catch (ClassNotFoundException e) {
                logger.warn("Failed to create a class for {} - exception: {}", getParentTypeString(), e);
                logger.warn(DataAPIExceptionHandler.getExceptionDetails(e));
                return null;
            }
        }
        return null;
    }

    @Optional
    @DescribedAs("fully qualified Parent Cache Class name")
    public String getParentTypeString() {
        return parentTypeString;
    }

    @Optional
    public void setParentTypeString(String parentTypeString) {
        this.parentTypeString = parentTypeString;
    }
}
