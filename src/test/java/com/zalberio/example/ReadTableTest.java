/*
 * Runs the ReadTable example's main on a small table written by TabTables.places and checks what
 * it prints. The run helper swaps System.out for an in-memory stream and restores it in a finally
 * block, so output is captured even if main throws and later tests print normally.
 */
package com.zalberio.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalberio.dataprovider.tab.TabTables;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The example prints a native table's info and its features, all or those in a rectangle.
 */
class ReadTableTest {

	@TempDir
	File dir;

	private String run(String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		System.setOut(new PrintStream(text, true));
		try {
			ReadTable.main(args);
		} finally {
			System.setOut(out);
		}
		return text.toString();
	}

	@Test
	void printsTableInfoAndFeatures() throws Exception {
		TabTables.places(dir);
		String all = run(dir.getPath(), "places");
		assertTrue(all.contains("key: MapInfo_ID"), all);
		assertTrue(all.contains("bounds: [-0.0, -0.0, 24.0, 51.0]"), all);
		assertTrue(all.contains("\n2 | beta, 300, "), all);
		assertTrue(all.contains(", 4 | region [20.0, 20.0, 24.0, 24.0]"), all);
		// Four more arguments give the rectangle from (10.5,50.5) to (11.5,51.5). Only the point
		// at (11,51) is expected, and the alpha row must not appear.
		String some = run(dir.getPath(), "places", "10.5", "50.5", "11.5", "51.5");
		assertTrue(some.contains("| point [11.0, 51.0, 11.0, 51.0]") && !some.contains("alpha"), some);
	}
}
