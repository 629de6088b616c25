/*
 * Runs the state generator with the c_sharp.stg test template into a temporary .cs file, then
 * checks that the output opens with a list of state names and holds a class section, with its
 * properties, for CacheState and EmsConnectionState.
 */
package com.renvetro.get.common.data.utils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Assert;
import org.junit.Test;

public class StateGeneratorTest {

	@Test
	public void writesASectionPerStateClassWithItsProperties() throws Exception {
		File out = File.createTempFile("states", ".cs");
		// The template is handed over as a file-system path, so the resource has to be a plain
		// file on disk; a resource inside a jar has no hierarchical URI and new File would throw.
		String template = new File(getClass().getResource("c_sharp.stg").toURI()).getPath();

		StateGenerator.wc(out.getPath(), template);

		String cs = new String(Files.readAllBytes(out.toPath()), "UTF-8");
		// The whole generated text is the failure message of each check, so a failing test shows
		// what was written.
		Assert.assertTrue(cs, cs.startsWith("// states: IState, BaseState, CacheState,"));
		Assert.assertTrue(cs, cs.contains("public class CacheState : BaseState {"));
		Assert.assertTrue(cs, cs.contains("  public String TypeString { get; set; }"));
		Assert.assertTrue(cs, cs.contains("public class EmsConnectionState : BaseState {"));
		Assert.assertTrue(cs, cs.contains("  public boolean PlainPwd { get; set; }"));
	}
}
