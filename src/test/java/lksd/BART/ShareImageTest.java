package lksd.BART;

import static lksd.BART.BluetoothTransferTest.click;
import static lksd.BART.BluetoothTransferTest.findButton;
import static lksd.BART.VerseCompareTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;
import com.canhub.cropper.CropImage;
import com.canhub.cropper.CropImageActivity;

/** A phrase shared as an image, from words selected in the running app. */
@RunWith(RobolectricTestRunner.class)
public class ShareImageTest {

	@Test
	public void sharesAPhraseInAChosenColourOnACroppedPicture() throws Exception {
		BART bart = openShareImage(3, 0, 3, 3);
		ShareImageView siv = (ShareImageView) bart.currView;
		assertEquals("And God said, Let Gen 1:3 (TST)", text(drawing(siv)));

		// Text colour: the hue bar's top and the square's top right are pure red.
		click(bart, "Text");
		AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		touchAt(picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewHue), 0.5f, 0f);
		touchAt(picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewSatBri), 1f, 0f);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		assertEquals(Color.RED, drawnPaint(siv).getColor());

		// Background: the cropper hands back a 200 x 100 picture; a copy is kept for the next image.
		pickBackground(bart, Activity.RESULT_OK);
		assertEquals(512, siv.shareImage.mBitmap.getHeight());
		assertEquals(new File(TestApp.root(), "ShareImageFile.jpg").getPath(), BART.ShareImageBkgdImagePath);
		assertTrue(new File(BART.ShareImageBkgdImagePath).length() > 0);

		// Save: into the document the user names in Android's document picker.
		click(bart, "Save");
		ShadowActivity.IntentForResult save = shadowOf(bart).getNextStartedActivityForResult();
		assertEquals(302, save.requestCode);
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
		File saved = new File(TestApp.root().getParentFile(), "Verse.jpg");
		Uri document = Uri.parse("content://com.android.externalstorage.documents/document/primary%3APictures%2FVerse.jpg");
		shadowOf(bart.getContentResolver()).registerOutputStream(document, new FileOutputStream(saved));
		shadowOf(bart).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(document));
		assertTrue(saved.length() > 0);
		assertEquals("Image saved", ShadowToast.getTextOfLatestToast());

		// Share: the image goes into the media store and to Android's share sheet.
		File stored = new File(TestApp.root().getParentFile(), "stored.jpg");
		shadowOf(bart.getContentResolver()).registerOutputStream(
				Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), new FileOutputStream(stored));
		click(bart, "Share");
		Intent chooser = shadowOf(bart).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
		assertTrue(stored.length() > 0);
		assertEquals(0, bart.currentView);
	}

	@Test
	public void labelsAPhraseEndingOnAVersesLastWordWithThatVerse() throws Exception {
		// Selected from the end of Gen 1:3 back to the start of Gen 1:2
		BART bart = openShareImage(3, -1, 2, 0);
		String drawn = text(drawing((ShareImageView) bart.currView));
		assertTrue(drawn, drawn.endsWith("there was light. Gen 1:2-3 (TST)"));
	}

	@Test
	public void aCropGivingNoPictureTakesTheBackgroundAway() throws Exception {
		BART bart = openShareImage(3, 0, 3, 3);
		ShareImageView siv = (ShareImageView) bart.currView;
		int plainHeight = siv.shareImage.mBitmap.getHeight();
		pickBackground(bart, Activity.RESULT_OK);
		pickBackground(bart, Activity.RESULT_CANCELED);
		assertEquals(plainHeight, siv.shareImage.mBitmap.getHeight());
		assertFalse(new File(TestApp.root(), "ShareImageFile.jpg").exists());
		assertEquals("", BART.ShareImageBkgdImagePath);
		assertTrue(findButton(bart.getWindow().getDecorView(), "Bkgnd").isEnabled());
	}

	// ---- helpers ----

	/** A phrase of Gen 1 selected as selectPhrase does, then "Share Image" in the pop-up. */
	static BART openShareImage(int vs1, int w1, int vs2, int w2) throws Exception {
		BART bart = startWith("TST");
		selectPhrase(vs1, w1, vs2, w2);
		choose("Share Image");
		assertEquals(20, bart.currentView);
		return bart;
	}

	/** The "Image" button, and the cropper's answer: a 200 x 100 picture, or none. */
	static void pickBackground(BART bart, int resultCode) throws Exception {
		click(bart, "Image");
		ShadowActivity.IntentForResult crop = shadowOf(bart).getNextStartedActivityForResult();
		assertEquals(203, crop.requestCode);
		assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
		File picture = new File(TestApp.root().getParentFile(), "picture.png");
		ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", picture);
		Intent result = new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT,
				new CropImage.ActivityResult(Uri.fromFile(picture), Uri.fromFile(picture), null, new float[8],
						new Rect(0, 0, 200, 100), 0, new Rect(0, 0, 200, 100), 1));
		shadowOf(bart).receiveResult(crop.intent, resultCode, resultCode == Activity.RESULT_OK ? result : null);
	}

	/** A touch at a fraction of a view's width and height. */
	static void touchAt(View v, float fx, float fy) {
		long t = SystemClock.uptimeMillis();
		float x = fx * v.getWidth(), y = fy * v.getHeight();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** What the share image draws, through its own drawing. */
	static ShadowLegacyCanvas drawing(ShareImageView siv) {
		Canvas c = new Canvas();
		siv.shareImage.DrawText(c);
		return Shadow.extract(c);
	}

	/** The paint of its first word. */
	static Paint drawnPaint(ShareImageView siv) {
		return drawing(siv).getDrawnTextEvent(0).paint;
	}
}
