/*
 * Describes one index of a cache: the ordered columns it uses, an optional lookup key, its kind,
 * which is UNIQUE by default, and primary and hybrid flags that both start false.
 */
package com.renvetro.get.common.data.cache;

import com.renvetro.get.common.data.state.BaseState;

import java.util.ArrayList;
import java.util.List;

public class IndexState extends BaseState {

    /**
     * Column order is kept as given, and the list is returned and stored by reference rather than
     * copied.
     */
    private List<String> indexColList = new ArrayList<String>();

    private String lookupKey = null; // for non PK search key

    private IndexType indexType = IndexType.UNIQUE;
    private boolean isPrimary = false;

    private boolean isHybrid = false;

    public IndexState() {
        super();
    }

    public boolean isPrimary() {
        return isPrimary;
    }

    @Override
    public String toString() {
        return "IndexState [indexColList=" + indexColList + ", indexType=" + indexType + ", isPrimary=" + isPrimary
                + ", lookupKey=" + lookupKey + "]";
    }

    public void setPrimary(boolean isPrimary) {
        this.isPrimary = isPrimary;
    }

    /**
     * CompositeIndexState overrides this and setIndexType to throw, so generic code must check for
     * that subclass before calling either.
     */
    public IndexType getIndexType() {
        return indexType;
    }

    /**
     * Offers the three IndexType constants as the allowed choices.
     */
    public IndexType[] choicesIndexType() {
        return IndexType.values();
    }

    public void setIndexType(IndexType indexType) {
        this.indexType = indexType;
    }

    public List<String> getIndexColList() {
        return indexColList;
    }

    public void setIndexColList(List<String> indexColList) {
        this.indexColList = indexColList;
    }

    public String getLookupKey() {
        return lookupKey;
    }

    public void setLookupKey(String key) {
        this.lookupKey = key;
    }

    public boolean isHybrid() {
        return isHybrid;
    }

    public void setHybrid(boolean isHybrid) {
        this.isHybrid = isHybrid;
    }

    public enum IndexType {
        UNIQUE, MULTI_VALUE, SORTED;

        /**
         * The text form equals the constant name, which matches what valueOf accepts.
         */
        @Override
        public String toString() {
            return this.name();
        }
    }
}
