/*
 * Shared constants for the data layer: product-type codes, repeated-field lists per table,
 * per-type null defaults, key and column names, XML tag names, messaging property keys and two
 * label enums. Every field is implicitly public, static and final. The three maps are anonymous
 * TreeMap subclasses filled at class load, so their keys iterate in natural String order, not
 * insertion order.
 */
package com.renvetro.get.common.data.constants;

import com.renvetro.dna.util.dnac;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public interface DataAPIConstants {
	public static final String QUESTION_MARK = "?";

	/**
	 * Maps a product-type name to a numeric code held as a String; codes are not contiguous (0 to
	 * 16, then 100s, 200s, 400 to 700 and 1001), so match them as strings, e.g. SPREAD gives "10"
	 * and XREF gives "100".
	 */
	public static final Map<String, String> PTYPE_MAP = new TreeMap<String, String>() {{
		put("EQUITY", "0");
		put("PFD", "1");
		put("OPTION", "2");
		put("FUTURE", "3");
		put("WARRANT", "4");
		put("CORP", "5");
		put("GOVT", "6");
		put("INDEX", "7");
		put("CURRENCY", "8");
		put("BASKET", "9");
		put("SPREAD", "10");
		put("MBS", "11");
		put("CMO", "12");
		put("LOAN", "13");
		put("COMMODITY", "14");
		put("MONEY-MKT", "15");
		put("MUNI", "16");
		put("RESTRICTION", "101");
		put("XREF", "100");
		put("QPS", "102");
		put("ISSUER", "200");
		put("ISSUERRATING", "201");
		put("ISSUERXREF", "202");
		put("ISSUERINDUSTRYCLASS", "203");
		put("QPSLEGACY", "105");
		put("TAX", "400");
		put("FACTOR", "700");
		put("RATING", "600");
		put("INDEXCONSTITUENT", "500");
		put("PRODUCTRELATION", "501");
		put("SPREADLINK", "1001");
	}};
	
	/**
	 * For each listed table name, the ordered field names that form one repeated row; the
	 * Arrays.asList lists are fixed-size, so add or remove on them throws.
	 */
	public static final Map<String, List<String>> multiRowTblMap = new TreeMap<String, List<String>>() {{
		put("XREF",Arrays.asList("XrefCode", "XrefValue"));
		put("CITI_XREF",Arrays.asList("XrefCode", "XrefValue"));
		put("ISSUER_INDUSTRY_CLASS",Arrays.asList("IssuerIndustryCode", "IssuerIndustryValue", "IssuerIndustryPercent"));
		put("ISSUER_XREF",Arrays.asList("IssuerXrefCode", "IssuerXrefValue"));
		put("UNDERLYING_XREF",Arrays.asList("UnderlyingXrefCode", "UnderlyingXrefValue"));
		put("CITI_RESTRICTIONS",Arrays.asList("ActionType", "Category", "EffectiveDate", "RestrictionType", "MarketMakerType", "Solicited", "Comments"));
	}};
	
	/**
	 * Same shape as multiRowTblMap; ProdExchMiscAttribute is the ProdMiscAttribute pair plus
	 * ExchangeCode.
	 */
	public static final Map<String, List<String>> multiRowTblQpsMap = new TreeMap<String, List<String>>() {{
		put("AlternateId",Arrays.asList("Id", "Type"));
		put("ProdMiscAttribute",Arrays.asList("AttributeVal", "AttributeType"));
		put("ProdExchMiscAttribute",Arrays.asList("AttributeVal", "AttributeType", "ExchangeCode"));
		
	}};
	
	
	/**
	 * Each default comes from dnac.NULL, chosen by a one-character type code, and is evaluated
	 * once at class load and then shared.
	 */
	public static final String DEFAULT_String = dnac.NULL('s');
	public static final Timestamp DEFAULT_Timestamp = dnac.NULL('p');
	public static final short DEFAULT_Short = dnac.NULL('h');
	public static final long DEFAULT_Long = dnac.NULL('j');
	public static final Integer DEFAULT_Integer = dnac.NULL('i');
	public static final Float DEFAULT_Float = dnac.NULL('e');
	public static final Double DEFAULT_Double = dnac.NULL('f');
	public static final Character DEFAULT_Character = dnac.NULL('c');
	public static final Boolean DEFAULT_Boolean = dnac.NULL('b');
	public static final Date DEFAULT_Date = dnac.NULL('d');
	public static final String DEFAULT_DELIM = ",";
	/**
	 * Unlike the defaults above, the time default is a Time at millisecond 0 of the epoch, not a
	 * dnac value.
	 */
	public static final Time DEFAULT_Time = new Time(0l);
	public static final String DEFAULT_Y = "Y";
	public static final String DEFAULT_N = "N";
    /**
     * PRIM_KEY and SMCP hold the same text as separate constants, so changing one leaves the other
     * unchanged.
     */
    public static final String PRIM_KEY = "SMCP";
    public static final String PTYPE = "PTYPE";
    public static final String DFLAG = "DFLAG";
	public static final String CACHE_NAME_SEPARATOR = "__";
    public static final String TYPE_COLUMN_NAME = "__TYPE_COLUMN_NAME";
    public static final String COMP_CACHE_NAME = "COMPOSITE";
    public static final String SEPARATOR = "_";
    public static final String SMCP = "SMCP";
    public static final String SMCI = "SMCI";
    public static final String ISSUER_SMCI = "IssuerSMCI";
    /**
     * Start and end tags come in matching pairs with angle brackets included, whereas the XML_TAG_
     * and XML_ATTR_ constants below are bare names.
     */
    public static final String XML_START_TAG_SMCPID = "<SmcId>";
    public static final String XML_END_TAG_SMCPID = "</SmcId>";
    public static final String QPS_PRIM_KEY = "Fii";
    public static final String QPS_INTFII = "QPSFii";
    public static final String XML_START_TAG_MESSAGESOURCE = "<messageSource>";
    public static final String XML_END_TAG_MESSAGESOURCE = "</messageSource>";
    public static final String XML_START_TAG_QPS_SMCPID = "<QpsSmcId>";
	public static final String XML_END_TAG_QPS_SMCPID = "</QpsSmcId>";
	public static final String XML_START_TAG_FII = "<fii>";
	public static final String XML_END_TAG_FII = "</fii>";
	public static final String MARKET_SECTOR = "MarketSectorDescription";
	public static final String QPS_CACHE = "QPS";
	public static final String DATA_CLASSIFICATION = "DataClassification";
	public static final String XML_TAG_PRODUCT = "product";
	public static final String XML_TAG_VALUE_MESSAGESOURCE = "QpsTranslator";
	public static final String XML_TAG_CONCEPTS = "concepts";
	public static final String XML_TAG_CONCEPT = "concept";
	public static final String XML_TAG_RECS = "recs";
	public static final String XML_TAG_REC = "rec";
	public static final String XML_TAG_ATTRIBUTES = "attributes";
	public static final String XML_TAG_ATTRIBUTE = "attribute";
	public static final String XML_ATTR_CNAME = "cname";
	public static final String XML_ATTR_NAME = "name";
	public static final String XML_JMS_TAG_PRODUCTS = "PRODUCTS";
	/**
	 * This key and the three reconnect keys below are dotted property names sharing one prefix;
	 * the initial context factory entry is a fully qualified class name.
	 */
	public static final String CACHE_ONLY_UPDATE = "com.renvetro.get.dataapi.cacheOnlyUpdate";

	public static final String TIBCO_INITIAL_CONTEXT_FACTORY = "com.tibco.tibjms.naming.TibjmsInitialContextFactory";
	public static final String TIBCO_RECONNECT_INITIAL_INTERVAL = "com.renvetro.get.dataapi.jmsReconnectInitialInterval";
	public static final String TIBCO_RECONNECT_MAX_INTERVAL = "com.renvetro.get.dataapi.jmsReconnectMaxInterval";
	public static final String TIBCO_RECONNECT_MAX_COUNT = "com.renvetro.get.dataapi.jmsReconnectMaxCount";
	public static final String TIBCO_UNSUBSCRIBE_ON_CLOSE_FLAG = "unsubscribeOnClose";
	public static final String PUBLISHER_TOPIC = "TOPIC";
	public static final String LOOKUP_SEQUENCE = "lookup_sequence";
	public static final String LOOKUP_SEQUENCE_CACHE = "lookup_sequence_cache";
	public static final String PARAM_SEQUENCE = "sequence";

	/**
	 * Formats into 17 characters with no separators: four-digit year, two digits each for month,
	 * day, 24-hour hour, minute and second, then three for milliseconds.
	 */
	public static final SimpleDateFormat SMC_DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmssSSS");


	/**
	 * Each label equals the constant's own name, so toString and name() return the same text.
	 */
	enum EnumPreCacheFile {
		QPSPLUS_SMCP_PRECACHE_FILE("QPSPLUS_SMCP_PRECACHE_FILE"),
		QPSPLUS_TYPE_ID_PRECACHE_FILE("QPSPLUS_TYPE_ID_PRECACHE_FILE");

		private String lvl;

		EnumPreCacheFile(String lvl) {
			this.lvl = lvl;
		}

		public String toString() {
			return lvl;
		}
	}
	
	/**
	 * Labels contain spaces or an ampersand where names cannot, e.g. REGIONAL_COMP_EXCHANGE prints
	 * "REGIONAL COMP & EXCHANGE"; valueOf accepts only the constant name, so a label must be
	 * matched against toString.
	 */
	enum InstListingLevel {
		CONTRACT("CONTRACT"),
		EXCHANGE("EXCHANGE"),
		NOT_LISTED("NOT LISTED"),
		PRODUCT("PRODUCT"),
		PROVIDER("PROVIDER"),
		REGIONAL_COMP_EXCHANGE("REGIONAL COMP & EXCHANGE"),
		REGIONAL_COMPOSITE("REGIONAL COMPOSITE"),
		CONTRIBUTOR("CONTRIBUTOR"),
		SECURITY("SECURITY");
		private String lvl;

		InstListingLevel(String lvl) {
			this.lvl = lvl;
		}

		public String toString() {
			return lvl;
		}
	}

	/**
	 * Six attribute names in this order; the second follows whatever MARKET_SECTOR holds.
	 */
	public static final String[] DEFAULT_PUBLISHATTRIBUTES = {"SMCP",  MARKET_SECTOR,
		"SecurityTypeLevel1", "SecurityTypeLevel2", "Country", "Market"};
}
