package com.renvetro.get.client.example;

import com.renvetro.dna.data.Table;
import com.renvetro.get.client.test.nopojo.Product;

import java.util.Map;

/**
 * The product type cached by the example config: a view of one row of its cache's table, built
 * by the cache through the (Table, int, Map) constructor.
 */
public class ExampleProduct extends Product {

	/** the product type code of every product of this kind */
	public static final int TYPE = 1;

	/**
	 * The cache builds each product through this (Table, int, Map) signature, so the parameter
	 * list must stay as it is.
	 */
	public ExampleProduct(Table t, int row, Map<String, Object> caches) {
		super(t, row);
	}

	@Override
	public int getType() {
		// Every ExampleProduct has the same type code.
		return TYPE;
	}
}
