/*
 * Handle pairs a Table with a row index and exposes both only to subclasses and this package,
 * through final protected getters.
 */
package com.renvetro.get.common.data.handle;

import com.renvetro.dna.data.Table;

@SuppressWarnings("unused")
public class Handle implements IHandle {

    private final Table t;

    private final int row;

    public Handle(final Table t, final int row) {
        this.t = t;
        this.row = row;
    }

    protected final Table getT() {
        return t;
    }

    protected final int getRow() {
        return row;
    }

}
