/*
 * Abstract base with one method that receives a list of JDOM elements, a table cache, a map of
 * string lists and a cache name.
 */
package com.renvetro.get.common.data.parser;

import com.renvetro.get.common.data.cache.table.TableCache;

import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * Base class for document XML Parsers
 * 
 * 
 */
public abstract class IParser {

    /**
     * Subclasses supply all of the behaviour here.
     */
    public abstract void parseAndUpdate(
            List<Element> listOfChanges,
            TableCache<?> cache,
            Map<String, List<String>> valuesMap,
            String cacheName);

}
