package lksd.BART;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 *
 *	File format
 *	One glossary entry per record with the word in utf8 format followed by the array
 *	of wordIDs used by that entry. 0xFFFF is the end of wordIDs marker.
 */
public class Glossary {

	/**
	 * Maps each entry word to its word IDs; a word repeated in the file replaces the earlier list.
	 */
	Map<String,ArrayList> glsry = null;

	public Glossary(File rootFolder, String version) {
		glsry = new HashMap<String,ArrayList> ();
		readGlossary(rootFolder, version);
	}
	/**
	 * Reads rootFolder/<version>Glossary; if that file is missing the map stays empty.
	 */
	void readGlossary(File rootFolder, String version) {
			// load in the dictionary, e.g. ESVGlossary
		File f;
		f = new File (rootFolder,version+"Glossary");
		if (f.exists()) {
			BART.bGlossaryInMenu = true;
			FileInputStream is = null;
			try {
				is = new FileInputStream(f);
				DataInputStream ds;
				ds = new DataInputStream(is);
				// The loop ends when readUTF reaches end of file and throws EOFException; entries
				// read before an I/O error stay in the map.
				for(;;) {
			  		String entry = ds.readUTF();
					if (entry==null)
			    		break;
					else {
						ArrayList<Integer> wordIDs = new ArrayList<Integer>();
						// IDs are unsigned 16-bit, so 0xFFFF can only be the end marker; an entry
						// with no IDs gets an empty list.
						for (int IDent = ds.readUnsignedShort(); IDent != 0xffff; 
										IDent = ds.readUnsignedShort()) {
						   wordIDs.add(IDent);
						}
						glsry.put(entry, wordIDs);
					}
				}
			} catch (FileNotFoundException e) {
					e.printStackTrace();
			} catch (EOFException e) {
					// end of file reached
			} catch (IOException e) {
					e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	public boolean hasGlossary() {
		if (glsry != null && glsry.size() > 0) {
				return true;
		}
		else
			return false;
	}
	public boolean exists (String word) {
		return glsry.containsKey(word);
	}
	
	// add all words with the same 1st 3 chars in the Glossary to the list and pass it back.
	public ArrayList <String> getFuzzyEntries (String entry) {
		ArrayList <String> list = new ArrayList <String> ();
		// Input under 3 characters returns null, not an empty list; matching is a case-sensitive
		// 3-character prefix, in map order.
		if (entry.length () < 3) 
			return (null);
		String word3 = entry.substring(0, 3);
		Set<String>keys = glsry.keySet();
		for (String test : keys) {
			if (test.length()>= 3 && test.substring(0, 3).equals(word3)) {
				list.add(test);
			}
		}
		return(list);
	}
	/**
	 * Returns null for a word not in the glossary.
	 */
	public ArrayList<Integer> entry(String word) {
		ArrayList<Integer> ret = null;
		if (glsry.containsKey(word)) {
			ret = glsry.get(word);
		}
		return ret;
	}

}
