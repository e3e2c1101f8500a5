/*
 * Loads key/value text lines from an asset into a static map and returns those texts with up to
 * three placeholders \1, \2, \3 filled in. readStrings must run before getString, which otherwise
 * returns empty strings.
 */
package lksd.BART;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class Strings {
	
	/**
	 * Shared by all callers; reading another file adds keys, and a duplicate key keeps the later
	 * line's text.
	 */
	public static Map<String, String> stringMap = new HashMap<String, String>();
	
	/**
	 * Read the strings for this app. 
	 * @param ctx - Activity context
	 * @param file - assets file that contains all strings
	 */
	public static void readStrings(Context ctx, String file) {
		try {
			InputStream inst = BART.assets.open(file);		
			BufferedReader buf = new BufferedReader(new InputStreamReader(inst));
			String line;
			String [] splitLine;
			while ((line = buf.readLine()) != null){
				if (!"".equals(line)){
					// Splits at the first space only, so "greet Hello \1" gives key greet and
					// value Hello \1; a line with no space is logged and skipped.
					splitLine = line.split(" ", 2);
					if (splitLine.length == 2){						
						stringMap.put(splitLine[0], splitLine[1]);	
					}
					else {
						BART.debug("Failed to parse string " + line);	
					}
				}
			}
			
			inst.close();		
		}
		
		catch (IOException ioE)
		{
			// On a read error the entries read so far stay in the map.
			BART.msg("IOException on " + file + " asset " + ioE);		
		}
		
		return;	
		
	}
	
	public static String getString(String strName, String rep1, String rep2, String rep3){
		String str;
		
		// An unknown key yields an empty string, so the replacements below have nothing to act on.
		if (stringMap.containsKey(strName))
			str = stringMap.get(strName);
		else
			str = "";
			
		// Replaces the literal placeholders \1, \2 and \3. The replacement text is inserted
		// as is, so any '$' or '\' in rep1..rep3 is kept literally.
		str = str.replace("\\1", rep1);
		str = str.replace("\\2", rep2);
		str = str.replace("\\3", rep3);
				
		return str;				
	}
	
	public static String getString(String strName, String rep1, String rep2){
		String str;
		
		if (stringMap.containsKey(strName))
			str = stringMap.get(strName);
		else
			str = "";
			
		// Any \3 in the text is left as is by this overload.
		str = str.replace("\\1", rep1);
		str = str.replace("\\2", rep2);	
				
		return str;				
	}
	
	public static String getString(String strName, String rep1){
		String str;
		
		if (stringMap.containsKey(strName))
			str = stringMap.get(strName);
		else
			str = "";
			
		str = str.replace("\\1", rep1);
		
		return str;				
	}
	
	public static String getString(String strName){
		String str;
		
		if (stringMap.containsKey(strName))
			str = stringMap.get(strName);
		else
			str = "";
		
		return str;				
	}
}
