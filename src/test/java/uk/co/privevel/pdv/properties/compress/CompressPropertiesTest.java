/*
 * Writes a small bundle to the tool's fixed backup path and captures System.out while
 * CompressProperties.main runs. It then restores the stream, deletes the file and its folders, and
 * compares the printed text with the expected bundle.
 */
package uk.co.privevel.pdv.properties.compress;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import junit.framework.TestCase;

/**
 * Runs the tool's main on a small bundle at its fixed input path (relative to the working folder)
 * whose last line belongs to a .name block.
 */
public class CompressPropertiesTest extends TestCase {

	public void testBlocksGroupedRedundantDroppedLastBlockKept() throws Exception {
		// The path uses backslashes, so elsewhere than Windows it is one file name in the working
		// folder with no parent, hence the null check.
		File input = new File("util\\uk\\co\\privevel\\pdv\\properties\\compress\\bundle.properties.backup");
		if (input.getParentFile() != null) {
			input.getParentFile().mkdirs();
		}
		// The expected lines end with the platform separator, although the input uses \n.
		String n = System.lineSeparator();
		FileWriter writer = new FileWriter(input);
		writer.write("# comment\nplain.key=value\na.title.toolTip=dropped\nfirst.name=First\nfirst.text=Hello\n"
				+ "first.shortDescription=Hello\nfirst.mnemonic=\nother.key=1\nlast.name=Last\nlast.text=Bye\nlast.toolTip=Tip\n");
		writer.close();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			CompressProperties.main(new String[0]);
		} finally {
			System.setOut(out);
			// Walks up from the file; a folder that still holds other entries fails to delete and
			// is left in place.
			for (File f = input; f != null; f = f.getParentFile()) {
				f.delete();
			}
		}
		// The .name lines, the shortDescription equal to its text, the empty mnemonic and the
		// a.title tooltip are gone, and block keys print with spaces round "=".
		assertEquals("# comment" + n + "plain.key=value" + n + "first.text = Hello" + n + "other.key=1" + n
				+ "last.text = Bye" + n + "last.toolTip = Tip" + n, printed.toString());
	}
}
