/*
 * Gives an abstract read-only view of one row of a Table. The constructor resolves four column
 * indexes by name once, and each getter reads that column's string at the fixed row. Subclasses
 * supply getType, and the cache field is not set here.
 */
package com.renvetro.get.client.test.nopojo;

import com.renvetro.dna.data.Table;
import com.renvetro.get.common.data.cache.CacheState;
import com.renvetro.get.common.data.cache.ICache;

public abstract class Product 
{
    protected com.renvetro.dna.data.Table table;
    protected final int row;

    protected ICache<? extends CacheState> cache;

    private int descIndex;
    private int smcIdIndex;
    private int mktSecIndex;
    private int marketIndex;

    public Product( Table t, int row )
    {
        this.table = t;
        this.row = row;
        // Indexes are resolved here once, so getters do no name lookup later; the table must be
        // non-null at construction.
        descIndex = table.getColumnIndex( "Description" );
        smcIdIndex = table.getColumnIndex( "SMCP" );
        mktSecIndex = table.getColumnIndex( "MarketSectorDescription" );
        marketIndex = table.getColumnIndex( "Market" );
    }

    public String getDESC()
    {
        return table.getString( descIndex, row );
    }

    public String getSMCID()
    {
        return table.getString( smcIdIndex, row );
    }

    public String getMKTSecDesc()
    {
        return table.getString( mktSecIndex, row );
    }

    public String getMarket()
    {
        return table.getString( marketIndex, row );
    }

    public abstract int getType();

    @Override
    public String toString()
    {
        // Calls each getter, so it reads the table's current values at this row.
        return "product - desc:" + getDESC() + "|smcid:" + getSMCID() + "|mktSecDesc" + getMKTSecDesc() + "|market" + getMarket();
    }
}
