/*
 * Lets an object return an attribute value for a string key.
 */
package com.renvetro.get.common.data;

public interface ICustom {
    Object getAttributeValue(String key);
}
