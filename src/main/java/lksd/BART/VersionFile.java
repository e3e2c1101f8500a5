/*
 * Builds a summary of the installed version files grouped by storage folder, for use as a
 * two-level list. For each folder in BART.secStgeAryList, the versions whose "<name>Version.txt"
 * header is present there become child entries. Each child entry holds the count and total bytes
 * of the folder's files whose first three characters match that name. Groups and children are
 * fixed once construction ends; the getters only index into them.
 */
package lksd.BART;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

public class VersionFile {
	ArrayList<GroupEntry> groupList = new ArrayList<GroupEntry>();
	
  	public VersionFile() {
        groupList = new ArrayList<GroupEntry>(); 

        Map<String,Integer> fileCount = new HashMap<String,Integer>();
        Map<String,Long> fileMemSize = new HashMap<String,Long>();

        for (String c : BART.secStgeAryList) {
        	// Fresh maps per folder, so counts and sizes never carry over between folders.
        	fileCount = new HashMap<String,Integer>();
        	fileMemSize = new HashMap<String,Long>();
        	for (String s : BART.versionName) {
        		if (new File(c,s+"Version.txt").exists()) {
        			fileCount.put(s, 0);
        			fileMemSize.put(s, (long)0);
        		}
        	}
            // Folders holding no version header produce no group at all.
            if(fileCount.size() > 0) {
            	File f = new File(c);
	        	File lst[] = f.listFiles();
	        	if (lst != null) {
		        	for (int i = 0;i<lst.length;i++) {
		        		if (!lst[i].isDirectory() && lst[i].getName().length()>3) {
			        		String k = lst[i].getName().substring(0,3);
			        		// A file is counted only when its first three characters equal a
			        		// version name with a header in this folder. So "ABCVersion.txt" of
			        		// 1000 bytes adds one file and 1000 bytes to ABC; the header itself is
			        		// included in the totals.
			        		if (fileCount.containsKey(k)) {
			        			fileCount.put(k, fileCount.get(k)+1);
			        			fileMemSize.put(k, fileMemSize.get(k)+lst[i].length());
			        		}
		        		}
		        	} 
	        	}
	        	ArrayList<ChildEntry> cl = new ArrayList<ChildEntry>(); 
	        	long grpSize = 0;
	        	// The TreeSet gives the children in alphabetical order; the group size is the sum
	        	// of its children's bytes.
	        	for (String k : new TreeSet<String>(fileCount.keySet())){
	        		cl.add(new ChildEntry(k, fileMemSize.get(k), fileCount.get(k)));
	        		grpSize += fileMemSize.get(k);
	        	}
	        	GroupEntry g = new GroupEntry(new File(c), cl, grpSize);
	        	groupList.add(g);
    		}
        }
	}


	public GroupEntry getGroup(int groupPosition) {
		return groupList.get(groupPosition);
	}

	public ChildEntry getChild(int groupPosition, int childPosition) {
		return groupList.get(groupPosition).childList.get(childPosition);
	}

	/**
	 * True when the group has at least one child entry.
	 */
	public boolean hasChildren(int groupPosition) {
		return groupList.get(groupPosition).childList.size() == 0 ? false : true;
	}

	public ArrayList<ChildEntry> getChildren(int groupPosition) {
		return groupList.get(groupPosition).childList;
	}

    public class GroupEntry {
        ArrayList<ChildEntry> childList;
		File file;
		long size;       
        public GroupEntry(File file, ArrayList childList, long size) {
            this.file = file;
            this.childList = childList;
            this.size = size;
        }
    }

    public class ChildEntry {
        String book;
        long size;
        int nbrEntries; 
        public ChildEntry(String book, long size, int nbrEntries) {
            this.book = book;
            this.size = size;
            this.nbrEntries = nbrEntries;
        }
    }
}
