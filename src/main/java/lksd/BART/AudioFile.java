package lksd.BART;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * One group per "<version>Sound" audio folder found in the storage folders and the audio root.
 * Each book in it is a child carrying the total bytes of that book's files.
 */
public class AudioFile {
	ArrayList<GroupEntry> groupList = new ArrayList<GroupEntry>();

  	public AudioFile() {
        groupList = new ArrayList<GroupEntry>();

        // The audio root is searched too, since downloads are saved there; a folder is searched
        // only once.
        ArrayList<String> folders = new ArrayList<String>(BART.folderList);
        if (BART.audioFileRoot != null && !folders.contains(BART.audioFileRoot.getAbsolutePath()))
        	folders.add(BART.audioFileRoot.getAbsolutePath());

        for (String c : folders) {
        	// listFiles returns null when the path is not a readable directory.
        	File dirs[] = new File(c).listFiles();
        	if (dirs == null)
        		continue;
        	for (File d : dirs) {
        		// Audio folders are named "<version>Sound", for example "ABCSound".
        		if (!d.isDirectory() || d.getName().length() <= 5 || !d.getName().endsWith("Sound"))
        			continue;
        		// Reset for each folder, so sizes never carry over between folders.
        		Map<String,Long> fileMemSize = new HashMap<String,Long>();
        		File lst[] = d.listFiles();
        		if (lst != null) {
        			for (int i = 0;i<lst.length;i++) {
        				if (!lst[i].isDirectory() && lst[i].getName().length()>3) {
        					// Files are attributed to a book by the first three characters of their
        					// name. For example, "Gen001.mp3" counts toward "Gen".
        					String k = lst[i].getName().substring(0,3);
        					Long size = fileMemSize.get(k);
        					fileMemSize.put(k, (size == null ? 0 : size)+lst[i].length());
        				}
        			}
        		}
        		ArrayList<ChildEntry> cl = new ArrayList<ChildEntry>();
        		long grpSize = 0;
        		// The TreeSet orders the children alphabetically by book.
        		for (String k : new TreeSet<String>(fileMemSize.keySet())){
        			cl.add(new ChildEntry(k, fileMemSize.get(k)));
        			// The group size is the sum of its children's sizes.
        			grpSize += fileMemSize.get(k);
        		}
        		groupList.add(new GroupEntry(d, cl, grpSize));
        	}
        }
	}


	public GroupEntry getGroup(int groupPosition) {
		return groupList.get(groupPosition);
	}

	public ChildEntry getChild(int groupPosition, int childPosition) {
		return groupList.get(groupPosition).childList.get(childPosition);
	}

	public ArrayList<ChildEntry> getChildren(int groupPosition) {
		return groupList.get(groupPosition).childList;
	}

    public class GroupEntry {
        ArrayList<ChildEntry> childList;
		File file;
		long size;
        public GroupEntry(File file, ArrayList<ChildEntry> childList, long size) {
            this.file = file;
            this.childList = childList;
            this.size = size;
        }
    }

    public class ChildEntry {
        String book;
        long size;
        public ChildEntry(String book, long size) {
            this.book = book;
            this.size = size;
        }
    }
}
