/*
 * Checks that a foreign key set on a new CacheState is returned unchanged by getForeignKey.
 */
package com.renvetro.get.client.test.jenkins;

import com.renvetro.get.common.data.cache.CacheState;

import org.junit.Assert;
import org.junit.Test;

public class CacheStateTest {
    @Test
    public void testGetForeignKey() {
        CacheState cacheState = new CacheState();
        cacheState.setForeignKey("ABC");
        Assert.assertEquals("ABC", cacheState.getForeignKey());
    }
}
