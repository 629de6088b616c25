/*
 * Index that answers map-based queries, either as Tables of rows or as typed values, each with a
 * single-result form and a many-result form.
 */
package com.renvetro.get.common.data.cache.table;

import com.renvetro.dna.data.Index;
import com.renvetro.dna.data.Table;

import java.util.List;
import java.util.Map;

public interface IHybridIndex extends Index{
    <T> T getRowValue(Class<T> expectedType, Map<String, Object> params);

    <T> List<T> getRowValues(Class<T> expectedType, Map<String, Object> params);

    Table getRow(Map<String, Object> params);

    Table getRows(Map<String, Object> params);
}
