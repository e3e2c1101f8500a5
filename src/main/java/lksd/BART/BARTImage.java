package lksd.BART;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.logging.Level;

/**
 * Loads the picture named by a \img(...) marker. The path is relative to a storage folder, e.g.
 * "ABCSound/map.png"; the audio root is tried first, then the storage folders in list order.
 */
public class BARTImage {

	/**
	 * Returns the picture scaled to widthPx with its aspect ratio kept, or null when no folder
	 * holds the file or it cannot be decoded.
	 */
	static Bitmap getBitmap(String relPath, int widthPx) {
		File f = new File(BART.audioFileRoot, relPath);
		for (int i = 0; !f.exists() && i < BART.secStgeAryList.size(); i++)
			f = new File(BART.secStgeAryList.get(i), relPath);
		if (!f.exists()) {
			BART.debug("BARTImage getBitmap", "Cannot find image " + relPath, Level.INFO);
			return null;
		}
		Bitmap bm = BitmapFactory.decodeFile(f.getAbsolutePath());
		if (bm == null) {
			BART.debug("BARTImage getBitmap", "Cannot decode image " + f.getAbsolutePath(), Level.WARNING);
			return null;
		}
		return Bitmap.createScaledBitmap(bm, widthPx, bm.getHeight() * widthPx / bm.getWidth(), true);
	}
}
