/*
 * Compares heap use of quote records held as plain objects against the same data held in a Table.
 * main first builds a messaging transport from properties. It then fills a list with 500000
 * QuotePojo objects, printing used heap at each stage, prints it ten more times six seconds apart,
 * and waits on standard input. genDNA fetches rows through a remote service query and getDNA1
 * fills a BaseTable column by column, both printing heap at the same stages. Every heap figure
 * comes from memDump.
 */
package com.renvetro.get.client.test.nopojo;

import com.renvetro.dna.client.Service;
import com.renvetro.dna.comm.TransportFactory;
import com.renvetro.dna.data.BaseTable;
import com.renvetro.dna.data.Table;
import com.renvetro.dna.discovery.DiscoveryClient;

import java.sql.Time;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PojoVsDNAMemeTest {
	 private static final Logger LOGGER   = LoggerFactory.getLogger( PojoVsDNAMemeTest.class );
	public static void main(String ... args) throws Exception{
		// Lookups that miss here fall back to system properties, so any key below can be set with
		// -D.
		Properties props = new Properties(System.getProperties());
		
	   props.getProperty( "com.renvetro.javatestservcei.servername", "S1" );
	   props.getProperty( "com.renvetro.dna.entitlementserver.instancename", "instance1" );
	   // A non-numeric value here throws NumberFormatException and ends main.
	   Integer.parseInt( props.getProperty( "com.renvetro.dna.entitlementserver.hbInterval", "5" ) );
	   
	   Properties transportProps = new Properties();
	   
	   // Each transport setting takes the named property when set, else the default given.
	   transportProps.put("id", props.getProperty("id",	"TibcoEMS"));
	   transportProps.put("className", props.getProperty("className", "com.renvetro.dna.comm.ems.TibcoEMSTransport") );
	   transportProps.put("provider", props.getProperty("provider", "tibjmsnaming://ems-dev.example:7053") );
	   transportProps.put("connectionFactory",  props.getProperty("connectionFactory", "FTTopicConnectionFactory"));
	   transportProps.put("username", props.getProperty("username", "DNAUser"));
	   transportProps.put("password", props.getProperty("password", "PASSWORD_PLACEHOLDER"));
	   transportProps.put("ENV", "dev1");
	   
	   TransportFactory.getInstance().getTransport(transportProps);
	   
	   

		// The returned list is not kept, so the dumps in the loop below run after it becomes
		// unreachable.
		PojoVsDNAMemeTest.getPojo();
		for (int i = 0; i < 10; i++){
			PojoVsDNAMemeTest.memDump("gc dump " +i);
			Thread.sleep(6000);
		}
		// Blocks until a byte arrives on standard input, keeping the process alive.
		System.in.read();
	}
	private static ArrayList<QuotePojo> getPojo(){
		ArrayList<QuotePojo> l = new ArrayList<QuotePojo>(); 
		try
		{
			Thread.sleep(30000);
			memDump("Before Run");
			// QuotePojo is an inner class, so createPojo needs an enclosing instance, and every
			// pojo refers to this one object.
			PojoVsDNAMemeTest p = new PojoVsDNAMemeTest();
			for (int i = 0; i < 500000; i++){
				l.add(p.createPojo());
			}
			memDump("Got " + l.size() + " rows");
			// Reads every element after the dump; createPojo sets asize to 30, so nothing prints.
			for (QuotePojo qp : l) {
				if(qp.asize>500)
					System.out.println("blah");
		}

			Thread.sleep(10000);
			memDump("cleaned up reference");
			
		}
		catch (Exception ex)
		{
			// On interruption or any other failure the list built so far is returned.
			LOGGER.error("Something went wrong.", ex);
		}
		
		return l;
		
	}
	
	private static Table genDNA(int n){
		Table t = null;
		try {
			Thread.sleep(30000);
			memDump("Before Run");
			// The connection is closed and local references cleared before the dump, so the
			// returned Table is what remains; any failure returns null.
			DiscoveryClient disco = new DiscoveryClient();
			Service service = disco.getService("AMER_EQ_TAQ_HIST");
			Object o = service.exec(n + "#select from quote where date=max date, sym=`IBM");
			t = service.getDataManager().toTable(o);
			service.getConnection().close();
			service = null;
			disco = null;
			memDump("Got " + n + " rows");
			Thread.sleep(10000);
			memDump("cleaned up reference");
		} catch (Exception ex) {
			LOGGER.error("Something went wrong.", ex);
		}
		
		return t;
	}
	private static Table getDNA1(int n) throws InterruptedException
	{
		Thread.sleep(30000);
		memDump("Before Run");
		// Each column's type comes from the empty array passed in; set below addresses the columns
		// by index 0 to 8 in this order.
		BaseTable t = new BaseTable();
		t.addColumn("d", new Date[0]);
		t.addColumn("sym", new String[0]);		
		t.addColumn("tt", new Time[0]);
		t.addColumn("bid", new float[0]);
		t.addColumn("ask", new float[0]);
		t.addColumn("bs", new int[0]);
		t.addColumn("as", new int[0]);
		t.addColumn("mode",new char[0][0]);
		t.addColumn("ex",new String[0]);
		t.ensureRowCapacity(n);
		for (int i = 0; i < n; i++){
			int r = t.appendNewRow();
			t.set(0,r,new Date(System.currentTimeMillis()));
			// intern returns the shared literal instance, so every row references one String.
			t.set(1,r,new String("IBM").intern());
			t.set(2,r, new Time(System.currentTimeMillis()) );
			t.set(3,r,(float)55.3);
			t.set(4,r,(float)44.0);
			t.set(5,r,100);
			t.set(6,r,200);
			t.set(7,r,new char[]{'1'});
			t.set(8,r,new String("P").intern());
			}
			t.commit();
			memDump("Got " + n + " rows");

			System.out.println("rows: " + t.getSize());
			Thread.sleep(10000);
			memDump("cleaned up reference");
		
		return t;
	}

	/**
	 * Finalization and collection are requested before reading, so the figure leans toward live
	 * data, though both are only requests.
	 */
	private static void memDump(String s){
		Runtime runtime  = Runtime.getRuntime();
		runtime.runFinalization();
		runtime.gc();
		System.out.println(s + "\nUsed: " + (runtime.totalMemory() - runtime.freeMemory()));
	}

	public QuotePojo createPojo(){
		return new QuotePojo(new Date(System.currentTimeMillis()), "IBM", new Time(System.currentTimeMillis()) , (float)44.5, (float)33.5, 20, 30, new char[]{'R'}, "P");
	}
	
	class QuotePojo{
		private Date d;
		private String sym;
		private Time t;
		private float bid;
		private float ask;
		private int bsize;
		private int asize;
		private char[] mode;
		private final String ex;
		public QuotePojo(Date d, String sym, Time t, float bid, float ask, int bsize, int asize, char[] mode, String ex)
		{
			super();
			this.d = d;
			this.sym=sym;
			this.t =t;
			this.bid = bid;
			this.ask = ask;
			this.bsize = bsize;
			this.asize = asize;
			this.mode = mode;
			this.ex = ex;
		}
		
	
		
	}
}
