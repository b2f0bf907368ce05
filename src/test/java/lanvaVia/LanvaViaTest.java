/*
 * Checks the command-line program from outside: each test starts it in a fresh JVM inside a
 * temporary folder, feeds it the ISO-8859-1 sample CSV, and inspects its output and the bytes it
 * leaves on disk. The tests cover key generation, encrypting the marked columns, refusing to
 * encrypt a file twice, decrypting back to the exact original bytes, a locked file, and a folder
 * with no key files.
 */
package lanvaVia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the program as its own process, as a user does, in a temporary folder that holds the key files.
 */
class LanvaViaTest {

  // VornameM, NAMEM, ORT, rsa_Notiz and BEMERKUNGEN are marked; ID and NAME are not.
  static final byte[] CSV = ("ID;VornameM;NAMEM;ORT;rsa_Notiz;NAME;BEMERKUNGEN\n"
	  + "1;Jürgen;Weiß;Köln;Café é;Straße;\n"
	  + "2;Änne;;Öhringen;x;Müller;Text ü\n").getBytes(StandardCharsets.ISO_8859_1);

  /**
   * JUnit gives each test its own empty folder, so key files written by one test never reach
   * another.
   */
  @TempDir
  Path dir;

  String run(String... args) throws Exception {
	// The class path is resolved against the test's own working directory before the child is
	// moved into the temporary folder.
	List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
		"-cp", Paths.get("target", "classes").toAbsolutePath().toString(), "lanvaVia.LanvaVia"));
	command.addAll(Arrays.asList(args));
	// Merging stderr into stdout lets the assertions find a message whichever stream the program
	// writes it to.
	Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
	// The output is read to the end before waitFor, so the child cannot stall on a full pipe.
	String output = new String(process.getInputStream().readAllBytes());
	process.waitFor();
	return output;
  }

  Path csv(String name) throws Exception {
	Path file = dir.resolve(name);
	// Creating parent folders lets nested names such as sub/b.csv work.
	Files.createDirectories(file.getParent());
	return Files.write(file, CSV);
  }

  @Test
  void version() throws Exception {
	assertEquals("1.1.5 22.05.2024", run("-version").trim());
  }

  @Test
  void genKeyWritesKeysOnceOnly() throws Exception {
	run("-genKey");
	byte[] privKey = Files.readAllBytes(dir.resolve("PrivKeyCsv.txt"));
	byte[] pubKey = Files.readAllBytes(dir.resolve("PubKeyCsv.txt"));
	assertTrue(new String(pubKey).startsWith("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCB"));

	// A second run must report that no new key is made and must leave both files byte-identical.
	assertTrue(run("-genKey").contains("kein neuer privater"));
	assertArrayEquals(privKey, Files.readAllBytes(dir.resolve("PrivKeyCsv.txt")));
	assertArrayEquals(pubKey, Files.readAllBytes(dir.resolve("PubKeyCsv.txt")));
  }

  @Test
  void encryptsMarkedColumnsAndRefusesTwice() throws Exception {
	run("-genKey");
	Path file = csv("a.csv");
	Path header = csv("kundenHEADER.csv");
	run("a.csv", "kundenHEADER.csv");

	List<String> lines = Files.readAllLines(file, StandardCharsets.ISO_8859_1);
	assertEquals("ID;VornameM;NAMEM;ORT;rsa_Notiz;NAME;BEMERKUNGEN;@RSA#", lines.get(0));
	String[] row = lines.get(1).split(";", -1);
	// NAME is unmarked but still changes: ß becomes @ss#. The empty BEMERKUNGEN cell stays empty.
	assertEquals(Arrays.asList("1", "Stra@ss#e", ""), Arrays.asList(row[0], row[5], row[6]));
	for (int columnIndex = 1; columnIndex <= 4; columnIndex++) {
	  assertTrue(row[columnIndex].matches("[A-Za-z0-9+/=]{172}"), row[columnIndex]);
	}
	// An empty marked cell, NAMEM in the second row, stays empty instead of becoming a cipher
	// block.
	assertEquals("", lines.get(2).split(";", -1)[2]);
	// The file named kundenHEADER.csv stays untouched even though it was passed as an argument.
	assertArrayEquals(CSV, Files.readAllBytes(header));

	byte[] encrypted = Files.readAllBytes(file);
	assertTrue(run("a.csv").contains("bereits"));
	assertArrayEquals(encrypted, Files.readAllBytes(file));
  }

  @Test
  void lockedFileIsNotReportedAsEncrypted() throws Exception {
	Path file = csv("a.csv");
	// chattr locks the file for root where the file system allows it; elsewhere this test is skipped.
	assumeTrue(new ProcessBuilder("chattr", "+i", file.toString()).start().waitFor() == 0);
	try {
	  String output = run("a.csv");
	  assertFalse(output.contains("wurde verschl"), output);
	  assertTrue(output.contains("temp.txt"), output);
	  assertArrayEquals(CSV, Files.readAllBytes(file));
	} finally {
	  new ProcessBuilder("chattr", "-i", file.toString()).start().waitFor();
	}
  }

  @Test
  void decryptsToOriginalBytes() throws Exception {
	run("-genKey");
	Path file = csv("a.csv");
	Path other = csv("sub/b.csv");
	run("a.csv", "sub/b.csv");
	run("-d", "a.csv", "sub/b.csv");
	assertArrayEquals(CSV, Files.readAllBytes(file));
	assertArrayEquals(CSV, Files.readAllBytes(other));
  }

  @Test
  void withoutKeyFilesEncryptsWithBuiltInKeyButRefusesToDecrypt() throws Exception {
	Path file = csv("a.csv");
	run("a.csv");
	byte[] encrypted = Files.readAllBytes(file);
	// 128 cipher bytes make 43 Base64 groups of four characters, the last one padded, which gives
	// 172.
	assertEquals(172, new String(encrypted, StandardCharsets.ISO_8859_1).split("\n")[1].split(";")[1].length());

	assertTrue(run("-d", "a.csv").contains("konnte nicht gefunden werden"));
	assertArrayEquals(encrypted, Files.readAllBytes(file));
  }
}
