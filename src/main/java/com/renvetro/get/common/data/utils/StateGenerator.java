/*
 * Renders code text from a StringTemplate group file for a fixed list of state classes. main takes
 * an output path and a group-file path and hands them to wc, which writes the "wusing" template
 * rendered over the whole class list, then one "class" template rendering per class, each followed
 * by a newline. Every rendering loads the group file afresh and binds the class, its bean
 * properties other than those of type Class, and its superclass unless that is Object. It also
 * registers a String renderer with three named formats.
 */
package com.renvetro.get.common.data.utils;

import com.renvetro.get.common.data.cache.CacheState;
import com.renvetro.get.common.data.cache.CompositeIndexState;
import com.renvetro.get.common.data.cache.IndexState;
import com.renvetro.get.common.data.cache.table.CompositeTableCacheState;
import com.renvetro.get.common.data.dm.DataManagerState;
import com.renvetro.get.common.data.exception.DataAPIExceptionHandler;
import com.renvetro.get.common.data.exception.DataAPIUncheckedException;
import com.renvetro.get.common.data.exception.IllegalStates;
import com.renvetro.get.common.data.lookup.LookupState;
import com.renvetro.get.common.data.lookup.Param;
import com.renvetro.get.common.data.lookup.cache.CacheLookupState;
import com.renvetro.get.common.data.lookup.composite.CompositeLookupState;
import com.renvetro.get.common.data.lookup.dna.DNALookupState;
import com.renvetro.get.common.data.lookup.file.FileLookupState;
import com.renvetro.get.common.data.state.BaseState;
import com.renvetro.get.common.data.state.IState;
import com.renvetro.get.common.data.updates.UpdateHandlerState;
import com.renvetro.get.common.data.updates.ems.BaseEMSUpdateHandlerState;
import com.renvetro.get.common.data.updates.ems.CompactProductState;
import com.renvetro.get.common.data.updates.ems.EmsConnectionState;

import java.beans.PropertyDescriptor;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.antlr.stringtemplate.AttributeRenderer;
import org.antlr.stringtemplate.StringTemplate;
import org.antlr.stringtemplate.StringTemplateGroup;
import org.apache.commons.beanutils.PropertyUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StateGenerator {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(StateGenerator.class);

	public static void main(String[] args) {
		// Any argument count other than two prints the usage line and exits with status 0, so
		// nothing is written.
		if (args.length != 2) {
			usage();
			System.exit(0);
		}
		wc(args[0], args[1]);
	}

	private static void usage() {
		System.out.println("usage: java " + StateGenerator.class.getName()
				+ " outputFile templateFile");
	}

	public static void wc(String outputFile, String templateFile) {
		
		// This array order is the order of the sections in the output file, and wusing receives
		// the whole array at once.
		Class[] classes = {IState.class, BaseState.class, CacheState.class,
				CompositeTableCacheState.class, DataManagerState.class, 
				LookupState.class, CacheLookupState.class,
				CompositeLookupState.class, DNALookupState.class,
				FileLookupState.class,
				UpdateHandlerState.class, BaseEMSUpdateHandlerState.class,
				EmsConnectionState.class, CompactProductState.class,
				IndexState.class, CompositeIndexState.class,
				Param.class, IndexState.IndexType.class,
				CompositeTableCacheState.ValueCacheEntry.class,
				CompositeLookupState.CompositeType.class,
				CompositeIndexState.CompositeIndexType.class};
		FileWriter fw = null;
		try {
			fw = new FileWriter(outputFile);
			fw.write(wusing(classes, templateFile));
			fw.write('\n');
			// A failure while rendering any class ends the loop; close in the finally block still
			// flushes the sections already written.
			for(Class c : classes) {
				fw.write(wc(c, templateFile));
				fw.write('\n');
			}
			fw.flush();
		}
		catch(Exception ex) {
			// Catches failures from opening the output file, reading or parsing the group file and
			// rendering, so main never sees an exception from here.
			DataAPIExceptionHandler.getInstance().logException(ex);
		} finally {
			if (fw != null) {
				try {
					fw.close();
				} catch (IOException e) {
					LOGGER.error("Error while closing file writer.", e);
				}
			}
		}
	}

	public static String wusing(Class[] classes, String templateFile)
			throws Exception {
		StringTemplateGroup stg;
		// The group file is read and parsed again on each call, so one full run parses it 22
		// times: once for wusing and once for each of the 21 classes.
		try (FileReader reader = new FileReader(templateFile)) {
			stg = new StringTemplateGroup(reader);
		}
		StringTemplate t = stg.lookupTemplate("wusing");
		t.setAttribute("classes", classes);
		return t.toString();
	}

	public static String wc(Class c, String templateFile) throws Exception {
		StringTemplateGroup stg;
		try (FileReader reader = new FileReader(templateFile)) {
			stg = new StringTemplateGroup(reader);
		}
		StringTemplate t = stg.lookupTemplate("class");
		t.setAttribute("c", c);
		PropertyDescriptor[] descriptors = PropertyUtils
				.getPropertyDescriptors(c);
		ArrayList<PropertyDescriptor> descList = new ArrayList<PropertyDescriptor>();
		for (int i = 0; i < descriptors.length; i++) {
			// Every object has a "class" bean property through getClass; leaving out Class-typed
			// properties keeps it out of the generated members.
			if (!Class.class.equals(descriptors[i].getPropertyType()))
				descList.add(descriptors[i]);
		}
		t.setAttribute("descriptors", descList);

		// Interfaces and classes that extend Object directly get null here, so the template can
		// tell them apart from classes with a real parent.
		t.setAttribute("superclass",
				c.getSuperclass() != null
						&& !c.getSuperclass().equals(Object.class) ? c
						.getSuperclass() : null);
		t.registerRenderer(String.class, new AttributeRenderer() {
			public String toString(Object o) {
				return o.toString();
			}

			public String toString(Object o, String formatName) {
				// Any format name other than the three handled here throws
				// DataAPIUncheckedException with UNSUPPORTED_FORMAT.
				if (formatName.equals("toUpper"))
					return o.toString().toUpperCase();
				else if (formatName.equals("toLower"))
					return o.toString().toLowerCase();
				else if (formatName.equals("toUpperFirst"))
					{
						String s = o.toString();
						// Upper-cases only the first character, so "name" becomes "Name"; an empty
						// string comes back unchanged.
						if (s.length() <= 0)
							return s;
						else if (s.length() == 1)
							return s.toUpperCase();
						else
							return s.substring(0, 1).toUpperCase() + s.substring(1);
					}
					
				else
					throw new DataAPIUncheckedException(new IllegalArgumentException(
							"Unsupported format name"),
							IllegalStates.UNSUPPORTED_FORMAT);
			}
		});
		return t.toString();
	}
	
}
