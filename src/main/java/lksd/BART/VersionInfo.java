/*
 * Reads a version's text settings file and turns its ContentType and NewVerseFileFormat entries
 * into three flags. The first line is skipped, and a later matching line overwrites an earlier
 * one. If the folder or file is absent, the flags keep their false defaults.
 */
package lksd.BART;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;

public class VersionInfo {
	boolean bBook;
	boolean bSongBook;
	boolean bNewVerseFormat;
	public VersionInfo(String version) {
		bBook = false;
		bSongBook = false;
		bNewVerseFormat = false;
		File VersionRoot = BART.BARTActivity
				.getVersionFolder(version + "Version.txt");
		if (VersionRoot == null) {
			BART.debug("BART VersionInfo", "VersionRoot is null", Level.INFO);
			return;
		}
		File VersionInfoFile = new File(VersionRoot, version + "Version.txt");
		String TempLine;
		if (VersionInfoFile.exists()) {
			try (InputStream is = new FileInputStream(VersionInfoFile)) {
				is.available();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				// skip the header line
				br.readLine();
				while ((TempLine = br.readLine()) != null) {
					if (TempLine.startsWith("ContentType=")) {
						// For ContentType=Song Book, characters 12 to 16 read Song, so the second
						// test decides; it matches, so a song book also counts as a book.
						bBook = "Book".equals(TempLine.substring(12, 16)) || TempLine.length() >= 21 && "Song Book".equals(TempLine.substring(12, 21));
						bSongBook = TempLine.length() >= 21 && "Song Book".equals(TempLine.substring(12, 21));
					} else if (TempLine.startsWith("NewVerseFileFormat=")) {
						// Only four characters after the key are compared:
						// NewVerseFileFormat=false gives fals and leaves the flag false.
						bNewVerseFormat = (TempLine.substring(19, 23)
								.equals("true")) ? true : false;
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
