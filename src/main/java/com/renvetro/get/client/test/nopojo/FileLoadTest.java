/*
 * Looks up a configuration resource relative to this class's package and prints the stream, or
 * null when it is absent.
 */
package com.renvetro.get.client.test.nopojo;

import com.renvetro.get.common.data.exception.DataAPIException;

import java.io.InputStream;

public class FileLoadTest {
	public static void main(String args[]) throws DataAPIException, InterruptedException{
		InputStream in = FileLoadTest.class.getResourceAsStream("config/Lava/NAM/DataAPIConfig_DEV.xml");
		System.out.println(in);
	}
}
