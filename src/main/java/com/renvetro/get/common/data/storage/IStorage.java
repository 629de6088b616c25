package com.renvetro.get.common.data.storage;

import com.renvetro.dna.data.Table;

/**
 * Interface for Table objects in DAPI.
 * 
 * 
 */
public interface IStorage extends Table {

}
