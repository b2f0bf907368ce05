package lanvaVia;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

public class LanvaVia {   
  
 /**
  * Umlauts and ß are replaced by @..# codes before encryption and restored only after decryption.
  * Any mode other than -e or -d returns the line unchanged.
  */
 private static String umlaut(String mode, String line) {

	if ( mode.equals("-e") ) {
	  line = line.replaceAll("ä", "@ae#").replaceAll("ö", "@oe#").replaceAll("ü", "@ue#");
	  line = line.replaceAll("Ä", "@AE#").replaceAll("Ö", "@OE#").replaceAll("Ü", "@UE#");
	  line = line.replaceAll("ß", "@ss#");
	  
	} else if ( mode.equals("-d") ) {
	  line = line.replaceAll("@ae#", "ä").replaceAll("@oe#", "ö").replaceAll("@ue#", "ü");
	  line = line.replaceAll("@AE#", "Ä").replaceAll("@OE#", "Ö").replaceAll("@UE#", "Ü");
	  line = line.replaceAll("@ss#", "ß");
	}

	return line;
  }
  
  public static void main(String args[]) {

	try {
	  // Version Anzeigen
	  if ( args[0].toLowerCase().equalsIgnoreCase("-version") ) {

		System.out.println("1.1.5 22.05.2024");
		System.exit(0);
	  }

	  RSA rsa = new RSA();
	  // Wurde nur die Erzeugung der Schluessel-Paare verlangt?
	  if ( args[0].toLowerCase().equalsIgnoreCase("-genKey") ) {
		rsa.init();

		// Erzeuge den privaten Schlüssel in der Datei "PrivKeyCsv.txt"
		if ( new File("PrivKeyCsv.txt").exists() ) {
		  System.out.println("Da in diesem Ordner schon eine Datei mit Namen \"PrivKeyCsv.txt\" existiert, wird kein neuer privater Schlüssel generiert.\nDas Programm wird abgebrochen.");
		  System.exit(0);
		} else {

		  BufferedWriter outputWriter = new BufferedWriter(new FileWriter("PrivKeyCsv.txt"));
		  outputWriter.write(rsa.getPrivKey());
		  outputWriter.close();
		  System.out.println("Die Datei \"PrivKeyCsv.txt\", die den privaten Schlüssel enthält, wurde erstellt.");
		}

		// Erzeuge den öffentlichen Schlüssel in der Datei "PubKeyCsv.txt"
		if ( new File("PubKeyCsv.txt").exists() ) {
		  System.out.println("Da in diesem Ordner schon eine Datei mit Namen \"PubKeyCsv.txt\" existiert, wird kein neuer öffentlicher Schlüssel generiert");
		} else {

		  BufferedWriter outputWriter = new BufferedWriter(new FileWriter("PubKeyCsv.txt"));
		  outputWriter.write(rsa.getPubKey());
		  outputWriter.close();
		  System.out.println("Die Datei \"PubKeyCsv.txt\", die den öffentlichen Schlüssel enthält, wurde erstellt.");
		}

		System.exit(0);
	  }

	  // Lese privaten Schlüssel aus Datei "PrivKeyCsv.txt" bzw. initialisiere einen leeren privaten Schlüssel.
	  String pKey = "";
	  BufferedReader inputReader;

	  if ( new File("PrivKeyCsv.txt").exists() ) {
		inputReader = new BufferedReader(new FileReader("PrivKeyCsv.txt"));
		pKey = inputReader.readLine();
		inputReader.close();
	  }

	  // Only decryption needs the private key; encryption continues with an empty one.
	  if ( args[0].toLowerCase().equals("-d") && pKey.trim().equals("") ) {
		System.out.println("Der private Schlüssel \"PrivKeyCsv.txt\" konnte nicht gefunden werden. Daher wird das Programm hier abgebrochen.");
		System.exit(0);
	  }

	  rsa.setPrivKey(pKey);
	  // Lese öffentlichen Schlüssel aus Datei "PubKeyCsv.txt" bzw. initialisiere einen fixen öffentlichen Schlüssel.
	  if ( new File("PubKeyCsv.txt").exists() ) {
		inputReader = new BufferedReader(new FileReader("PubKeyCsv.txt"));
		pKey = inputReader.readLine();
		inputReader.close();
	  } else {
		// Encryption falls back to this fixed public key when PubKeyCsv.txt is missing.
		pKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCeL6VbbfT9VG2dHdzDgvrfMrayS3AGXVgM1221iiHqDKxebD0qgY/qusZIewmlfV34U9x9M2mHwoaRQ5Huu4CrDaNBkIYBqQ2emQOuf7J9v3f5444xnFc8Jh2mtBmADr1T9Ri4EJfm58Qi2kZs7rY1Sh/p6tGswajHRKOrBpnlEwIDAQAB";
	  }

	  rsa.setPubKey(pKey);
	  rsa.initFromStrings();

	  int argIndex = 0;
	  // When encrypting, args[0] is already the first file path.
	  if ( args[0].toLowerCase().equals("-d") ) {
		argIndex = 1; // Im Falle der Entschlüsselung steht in args[0] der Steuerungsbefehl "-d"
	  }

	  for ( ; argIndex < args.length; argIndex++) {
		String inputFilePath = args[argIndex];
		String inputFileName = Paths.get(inputFilePath).getFileName().toString();

		// Ist die Eingabedatei nicht eine Header-Datei, dann führe die Ver- bzw. Entschlüssselung durch.
		if ( !inputFileName.toUpperCase().contains("HEADER.") ) {
		  String ordnerPfad = new File(args[argIndex]).getParent();

		  // Nutze den ISO_8859_1 Character Set.
		  inputReader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(inputFilePath)), StandardCharsets.ISO_8859_1));

		  String lineSeparator = System.getProperty("line.separator");

		  String line = inputReader.readLine();
		  // Eine leere Datei hat nichts zu ver- bzw. entschlüsseln und wird übersprungen.
		  if ( line == null ) {
			inputReader.close();
			continue;
		  }

		  // Ist die Datei bereits verschlüsselt worden? Beende das Programm dann.
		  if ( !args[0].toLowerCase().equals("-d") && line.toUpperCase().endsWith(";@RSA#") ) {
			inputReader.close();
			System.out.println("Da die Datei \"" + args[argIndex] + "\" bereits verschlüsselt worden ist, wird das Programm hier abgebrochen.");
			System.exit(0);
		  }

		  File tempDatei = new File(ordnerPfad, "temp.txt");
		  BufferedWriter outputWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempDatei), StandardCharsets.ISO_8859_1));

		  String indizesCrypt = ";";
		  String fieldnamesCrypt = ";VORNAMEM;NAMEM;ADRESSZUSATZ;STRASSE;PLZ;ORT;TELEFON;MOBIL;VORNAMEK;NAMEK;KOMMSPRACHE;GESCHLECHTK;BEMERKUNGEN;";

		  // The -1 limit keeps trailing empty columns, so the rejoined line keeps the same number
		  // of separators.
		  String[] columns = line.split(";", -1);
		  // Ermittle die Indexstellen der Spalten, die verschlüsselt werden sollen.
		  for (int columnIndex = 0; columnIndex < columns.length; columnIndex++) {
			// indizesCrypt becomes a list like ";0;3;" taken from the header only. The surrounding
			// semicolons make contains(";3;") miss 13, and make field names match only whole
			// names, case-insensitively. Names starting with RSA_ are also marked.
			indizesCrypt += (fieldnamesCrypt.contains(";" + columns[columnIndex].toUpperCase() + ";") || columns[columnIndex].toUpperCase().startsWith("RSA_")) ? columnIndex + ";" : "";
		  }

		  if ( args[0].toLowerCase().equals("-d") ) {
			// Removes the marker that encryption appended to the header.
			outputWriter.write(line.replaceFirst(";@RSA#", "") + lineSeparator);
		  } else {
			outputWriter.write(line + ";@RSA#" + lineSeparator);
		  }
		  while ((line = inputReader.readLine()) != null) {
			if ( !args[0].toLowerCase().equals("-d") ) {
			  // Ersetze mit diesem Aufruf die deutschen Umlaute und das ß. 
			  line = umlaut("-e", line);
			}

			String line2 = "";

			columns = line.split(";", -1);

			// During decryption a marked, non-blank column is decrypted only when it is exactly
			// 172 characters long; other values pass through unchanged, so already-plain cells
			// survive. Blank or unmarked columns are copied as they are.
			for (int columnIndex = 0; columnIndex < columns.length; columnIndex++) {
			  // Um eine Spalte ver- bzw. entschlüsseln zu können, muss sie gefüllt sein und
			  // sie muss in der Liste der in Frage kommenden verschlüsselbaren Spalten stehen
			  line2 += (columns[columnIndex].trim().equals("") || !indizesCrypt.contains(";" + columnIndex + ";")) ? columns[columnIndex] : args[0].toLowerCase().equals("-d")
				  ? (columns[columnIndex].length() == 172 ? rsa.decrypt(columns[columnIndex]) : columns[columnIndex])
				  : rsa.encrypt(columns[columnIndex]);
			  line2 += (columnIndex < columns.length - 1 ? ";" : "");
			}

			if ( args[0].toLowerCase().equals("-d") ) {
			  // Wandle die Codierungen von @ae#, @oe#, ... wieder um in ä, ö, ....
			  line2 = umlaut("-d", line2);
			}

			outputWriter.write(line2 + lineSeparator);
		  }

		  inputReader.close();
		  outputWriter.close();

		  File eingabeDatei = new File(args[argIndex]);
		  // The input is deleted first so that the temp file can take its name.
		  // If either step fails, the result stays in the temp file and the program stops, so that
		  // the next file cannot overwrite it.
		  if ( !eingabeDatei.delete() || !tempDatei.renameTo(eingabeDatei) ) {
			System.out.println("Die Datei \"" + eingabeDatei + "\" konnte nicht ersetzt werden, das Ergebnis steht in \"" + tempDatei + "\". Das Programm wird hier abgebrochen.");
			System.exit(1);
		  }
		  System.out.println("Die Datei \"" + eingabeDatei + "\" wurde " + (args[0].toLowerCase().equals("-d") ? "entschlüsselt." : "verschlüsselt."));
		}
	  }
	} catch (Exception e) {
	  e.printStackTrace();
	}
  }
}
