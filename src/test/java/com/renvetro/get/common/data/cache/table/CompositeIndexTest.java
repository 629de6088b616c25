/*
 * Checks the unique, multi-value and case-insensitive multi-value composite indexes over a list of
 * child tables. Each test builds its indexes first. It then appends rows, updates a row in place
 * or clears a child table, and asserts that lookups see only the rows each table now holds, under
 * keys whose parts follow the index's key columns in the order given.
 */
package com.renvetro.get.common.data.cache.table;

import com.renvetro.dna.data.BaseIndexTable;
import com.renvetro.dna.data.BaseTable;
import com.renvetro.dna.data.CompositeKey;
import com.renvetro.dna.data.Table;
import com.renvetro.get.common.data.cache.IndexDefaultValueState;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/** The three composite indexes over two child tables, following appends, updates in place and new rows. */
public class CompositeIndexTest {

	/**
	 * Builds an SMCP, Market, Val table from a flat list of triples, so the argument count must be
	 * a multiple of three. For six arguments n is 2, and the fifth argument (i = 4) lands in
	 * column 4 % 3 = 1, row 4 / 3 = 1.
	 */
	private static Table rows(String... smcpMarketValue) {
		int n = smcpMarketValue.length / 3;
		String[][] cols = new String[3][n];
		for (int i = 0; i < smcpMarketValue.length; i++)
			cols[i % 3][i / 3] = smcpMarketValue[i];
		BaseTable t = new BaseTable();
		t.addColumn("SMCP", cols[0]);
		t.addColumn("Market", cols[1]);
		t.addColumn("Val", cols[2]);
		return t;
	}

	@Test
	public void indexesFollowAppendsToEveryChildTable() {
		BaseIndexTable loaded = new BaseIndexTable();
		loaded.append(rows("IBM.N", "NYSE", "ibm"));
		// The SMCP primary index is set after the first append, so a later append with an existing
		// SMCP overwrites that row instead of adding one; the in-place move below relies on this.
		loaded.setPrimaryIndex(new String[] { "SMCP" });
		BaseIndexTable empty = new BaseIndexTable();
		List<Table> tables = List.of(loaded, empty);
		List<IndexDefaultValueState> none = List.of();
		// The indexes are built while the second table is still empty, so the assertions after the
		// next append show that they pick up rows added later.
		CompositeUniqueIndex unique = new CompositeUniqueIndex(tables, "Val", new String[] { "SMCP" }, none);
		CompositeMultiValueIndex multi = new CompositeMultiValueIndex(tables, "Val", new String[] { "Market" }, none);
		CompositeMultiValueCISIndex cis = new CompositeMultiValueCISIndex(tables, "Val", new String[] { "SMCP", "Market" }, none);

		empty.append(rows("MSFT.O", "NASDAQ", "msft", "AAPL.O", "NASDAQ", "aapl"));
		Assert.assertEquals("ibm", unique.getRowValue("IBM.N"));
		Assert.assertEquals("msft", unique.getRowValue("MSFT.O"));
		Assert.assertEquals(List.of("msft", "aapl"), multi.getRowValues("NASDAQ"));
		// The key's parts follow the index's key columns, SMCP then Market.
		Assert.assertEquals(List.of("aapl"), cis.getRowValues(new CompositeKey(new Object[] { "AAPL.O", "NASDAQ" })));

		// IBM.N moves to Nasdaq in place: its old keys go, its new ones come (the CIS index's upper-cased)
		Assert.assertArrayEquals(new int[] { 0 }, loaded.append(rows("IBM.N", "Nasdaq", "ibm2")));
		Assert.assertEquals(List.of(), multi.getRowValues("NYSE"));
		Assert.assertEquals(List.of("ibm2"), multi.getRowValues("Nasdaq"));
		Assert.assertEquals(List.of(), cis.getRowValues(new CompositeKey(new Object[] { "IBM.N", "NYSE" })));
		Assert.assertEquals("ibm2", cis.getRowValue(new CompositeKey(new Object[] { "IBM.N", "NASDAQ" })));
	}

	@Test
	public void aRowMovingToAnotherKeyLeavesTheOtherRowsUnderTheOldKey() {
		BaseIndexTable t = new BaseIndexTable();
		t.append(rows("IBM.N", "NYSE", "equity", "ORCL.N", "NYSE", "equity"));
		t.setPrimaryIndex(new String[] { "SMCP" });
		List<IndexDefaultValueState> none = List.of();
		CompositeMultiValueCISIndex byMarket = new CompositeMultiValueCISIndex(List.of(t), "SMCP", new String[] { "Market" }, none);
		// This index is keyed on Market and Val, and its lookups below pass Val upper-cased,
		// EQUITY for the stored equity, which this case-insensitive index still matches.
		CompositeMultiValueCISIndex byMarketVal = new CompositeMultiValueCISIndex(List.of(t), "SMCP", new String[] { "Market", "Val" }, none);

		t.append(rows("IBM.N", "NASDAQ", "equity"));
		// Moving IBM.N's row off NYSE must drop only that row from the NYSE key, so ORCL.N stays
		// under it.
		Assert.assertEquals(List.of("ORCL.N"), byMarket.getRowValues("NYSE"));
		Assert.assertEquals(List.of("IBM.N"), byMarket.getRowValues("NASDAQ"));
		Assert.assertEquals(List.of("ORCL.N"), byMarketVal.getRowValues(new CompositeKey(new Object[] { "NYSE", "EQUITY" })));
		Assert.assertEquals(List.of("IBM.N"), byMarketVal.getRowValues(new CompositeKey(new Object[] { "NASDAQ", "EQUITY" })));
	}

	@Test
	public void aClearedTableIsIndexedAfreshAndTheOtherTablesKeepTheirRows() {
		BaseIndexTable equities = new BaseIndexTable();
		equities.append(rows("IBM.N", "NYSE", "ibm"));
		equities.setPrimaryIndex(new String[] { "SMCP" });
		BaseIndexTable bonds = new BaseIndexTable();
		bonds.append(rows("T.10Y", "NYSE", "bond"));
		List<Table> tables = List.of(equities, bonds);
		List<IndexDefaultValueState> none = List.of();
		CompositeUniqueIndex unique = new CompositeUniqueIndex(tables, "Val", new String[] { "SMCP", "Market" }, none);
		CompositeMultiValueIndex multi = new CompositeMultiValueIndex(tables, "Val", new String[] { "Market" }, none);
		CompositeMultiValueCISIndex cis = new CompositeMultiValueCISIndex(tables, "Val", new String[] { "Market" }, none);

		// Clearing one child table must drop its rows from every index, while the rows of the
		// bonds table stay indexed.
		equities.removeAll();
		equities.append(rows("MSFT.O", "NASDAQ", "msft", "AAPL.O", "NASDAQ", "aapl"));
		// The SMCP primary index still holds after the clear, so this append updates MSFT.O's row
		// in place, and its NASDAQ key is gone.
		equities.append(rows("MSFT.O", "NYSE", "msft"));
		Assert.assertNull(unique.getRowValue(new CompositeKey(new Object[] { "IBM.N", "NYSE" })));
		Assert.assertNull(unique.getRowValue(new CompositeKey(new Object[] { "MSFT.O", "NASDAQ" })));
		Assert.assertEquals("msft", unique.getRowValue(new CompositeKey(new Object[] { "MSFT.O", "NYSE" })));
		Assert.assertEquals("aapl", unique.getRowValue(new CompositeKey(new Object[] { "AAPL.O", "NASDAQ" })));
		Assert.assertEquals("bond", unique.getRowValue(new CompositeKey(new Object[] { "T.10Y", "NYSE" })));
		// The expected order puts the bonds row ahead of msft, which was appended after the clear.
		Assert.assertEquals(List.of("bond", "msft"), multi.getRowValues("NYSE"));
		Assert.assertEquals(List.of("aapl"), multi.getRowValues("NASDAQ"));
		Assert.assertEquals(List.of("bond", "msft"), cis.getRowValues("NYSE"));
		Assert.assertEquals(List.of("aapl"), cis.getRowValues("NASDAQ"));
	}
}
