/*
 * Index that also listens to table changes and returns stored values for a parameter object,
 * singly or as a list.
 */
package com.renvetro.get.common.data.cache.table;

import com.renvetro.dna.data.Index;
import com.renvetro.dna.data.TableListener;

import java.util.List;

public interface ICompositeIndex extends Index, TableListener {
    Object getRowValue(Object parameters);
    List<Object> getRowValues(Object parameters);
}
