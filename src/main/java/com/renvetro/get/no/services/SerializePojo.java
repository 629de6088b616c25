package com.renvetro.get.no.services;

import com.renvetro.get.common.data.exception.DataAPIUncheckedException;
import com.renvetro.get.common.data.exception.IOErrors;

import java.io.File;
import java.lang.reflect.Constructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.SunUnsafeReflectionProvider;

/**
 * Reads the state beans of the config and transport files from their XStream XML: the root
 * element is the fully-qualified class name (<code>&lt;list&gt;</code> for the transport list),
 * the field elements the bean's field names. Beans are built through their no-arg constructor,
 * so fields the XML leaves out keep their defaults.
 */
public class SerializePojo {

	private static final Logger logger = LoggerFactory.getLogger(SerializePojo.class);

	private SerializePojo() {
	}

	/**
	 * @param lenient true: input that can't be read or isn't a <code>type</code> is logged and
	 * gives null; false: it throws FILE_READ
	 */
	public static Object deserialize(Class<?> type, File file, boolean lenient) {
		try {
			// A parse error, or content of another type, goes to failed; lenient decides between
			// null and FILE_READ.
			return checked(type, createXStream().fromXML(file), lenient);
		} catch (RuntimeException e) {
			return failed(type, e, lenient);
		}
	}

	public static Object deserializeContent(Class<?> type, String xml, boolean lenient) {
		try {
			return checked(type, createXStream().fromXML(xml), lenient);
		} catch (RuntimeException e) {
			return failed(type, e, lenient);
		}
	}

	private static Object checked(Class<?> type, Object result, boolean lenient) {
		if (type.isInstance(result)) {
			return result;
		}
		// The message names what was found, or null for empty content.
		return failed(type, new IllegalStateException("Content is not a " + type.getName()
				+ " but " + (result == null ? null : result.getClass().getName())), lenient);
	}

	private static Object failed(Class<?> type, RuntimeException e, boolean lenient) {
		if (lenient) {
			// Only the message is logged, not the stack trace.
			logger.error("Can't read a {} : {}", type.getName(), e.getMessage());
			return null;
		}
		throw new DataAPIUncheckedException("Can't read a " + type.getName(), e, IOErrors.FILE_READ);
	}

	private static XStream createXStream() {
		// The no-arg constructor is tried first so field initializers run and fields missing from
		// the XML keep their defaults.
		XStream xstream = new XStream(new SunUnsafeReflectionProvider() {
			@Override
			public Object newInstance(@SuppressWarnings("rawtypes") Class type) {
				try {
					Constructor<?> constructor = type.getDeclaredConstructor();
					constructor.setAccessible(true);
					return constructor.newInstance();
				} catch (ReflectiveOperationException | RuntimeException e) {
					// no no-arg constructor (an inner class): built without one
					return super.newInstance(type);
				}
			}
		});
		// Classes under com.renvetro.get and its subpackages may be built from the XML.
		xstream.allowTypesByWildcard(new String[] { "com.renvetro.get.**" });
		xstream.autodetectAnnotations(true);
		return xstream;
	}
}
