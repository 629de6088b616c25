package com.renvetro.get.common.data.notification.util;

import com.renvetro.dna.data.Table;

import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.TextMessage;

/**
 * Copies one table row, or selected attributes of it, onto JMS message properties, then adds the
 * uniform attributes held in DEF_ATTRIBUTES.
 */
public class PublisherHelper {
	private static final Map<String, Object> DEF_ATTRIBUTES = new HashMap<String, Object>() {
		{
			put("Source", "L2Update"); //$NON-NLS-1$ //$NON-NLS-2$	    	
		}
	};

	public static void fillInMessage (TextMessage msg, Table table, int row, String[] attributes)
																		throws JMSException {
		// A null message is skipped silently, so callers get no error when there is nothing to
		// fill.
		if (msg == null) {
			return;
		}

		// With an explicit attribute list, names that are not columns are still set on the
		// message, with a null value.
		if (attributes != null) {
			for (String attr : attributes) {
				Object value = null;
				// -1 means the attribute is not a column of the table
				if (table.getColumnIndex(attr) != -1) {
					value = table.get(attr, row);
				}
				msg.setObjectProperty(attr, value);
			}
		} else {
			// With no attribute list, every column of the row is copied under its column name.
			String[] columnNames = table.getColumnNames();
			for (String columnName : columnNames) {
				Object value = table.get(columnName, row);
				msg.setObjectProperty(columnName, value);
			}
		}
		// Add uniform attributes
		for (String key : DEF_ATTRIBUTES.keySet()) {
			msg.setObjectProperty(key, DEF_ATTRIBUTES.get(key));
		}
	}

	public static void fillInMessage (TextMessage msg, Table table, int row)
																	throws JMSException {
		PublisherHelper.fillInMessage(msg, table, row, null);
	}

}
