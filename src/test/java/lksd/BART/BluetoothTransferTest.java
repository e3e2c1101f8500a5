package lksd.BART;

import static lksd.BART.VerseCompareTest.startWith;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Versions sent and received over Bluetooth. The app's BlueTooth screen is one end; the test plays the other
 * device, speaking the line protocol on the Robolectric socket's streams.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTransferTest {
	ActivityController<BlueTooth> bt;
	Peer peer;

	@After
	public void tearDown() {
		if (peer != null) peer.stopPeer();
		if (bt != null) bt.pause().stop().destroy();
	}

	@Test
	public void receivesAVersionFromAPairedDeviceAndOpensIt() throws Exception {
		BART bart = startWith("TST");
		BluetoothDevice other = pairedDevice();
		// The app connects through the one socket Robolectric hands out for a device.
		peer = new Peer(other.createRfcommSocketToServiceRecord(UUID.randomUUID()));
		openBluetooth(bart);
		click(bt.get(), "Request Version");
		pickFirstRow(BTDeviceListActivity.class, R.id.bt_paired_devices);
		assertEquals("01", peer.readLine());
		peer.send("02 TSB");
		pickFirstRow(BTVersionListActivity.class, R.id.bt_versions);
		assertEquals("03 TSB", peer.readLine());
		peer.send("06 TSB");
		assertEquals("07 TSB", peer.readLine());

		byte[] zip = zipOf("TSB");
		sendTSB(zip);
		// Unzipped into the root, listed in the options and opened in the main view.
		waitFor(() -> "TSB".equals(BART.mainView.version.version) && BART.mainView.version.verseFile != null);
		assertTrue(optionsFile().contains("VersionNames=TST,TSB\n"));
		Version v = BART.mainView.version;
		int gen11 = v.getVerseFromRef("Gen", 1, 1);
		assertEquals("At", v.getWordFromCache(v.getVerseFromCache(gen11).firstWd, gen11).word);
		assertFalse(new File(TestApp.root(), "TSBAndroid.zip").exists());
	}

	@Test
	public void aBrokenArchiveIsReportedAndTheVersionIsNotAdded() throws Exception {
		connectToApp();
		byte[] whole = zipOf("TSB");
		// Cut one byte into the first file's data, after its 30-byte header, name and extra field.
		byte[] zip = java.util.Arrays.copyOf(whole, 30 + whole[26] + whole[28] + 1);
		sendTSB(zip);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Failed unzip"));
		assertEquals("TST", BART.mainView.version.version);
		assertFalse(optionsFile().contains("TSB"));
		assertFalse(new File(TestApp.root(), "TSBAndroid.zip").exists());
	}

	@Test
	public void sendsAVersionToTheDeviceThatAsks() throws Exception {
		connectToApp();
		peer.send("01");
		assertEquals("02 TST", peer.readLine());
		int length = askForTST();
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		while (zip.size() < length) {
			byte[] chunk = peer.read(Math.min(BlueTooth.chunkSize, length - zip.size()));
			zip.write(chunk);
			peer.send("05 " + zip.size() + " " + crc(chunk, 0, chunk.length));
		}
		waitFor(() -> ShadowToast.showedToast("Finished sending version TST"));
		// Every file of the version went, byte for byte.
		int files = 0;
		try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()))) {
			for (ZipEntry e; (e = z.getNextEntry()) != null; files++) {
				assertArrayEquals(e.getName(), Files.readAllBytes(new File(TestApp.root(), e.getName()).toPath()), readAll(z));
			}
		}
		assertEquals(TestApp.root().list((d, n) -> n.startsWith("TST")).length, files);
	}

	@Test
	public void refusesAChunkWhoseChecksumIsWrongAndAnswersUnknownLines() throws Exception {
		connectToApp();
		peer.send("08 TST");
		assertEquals("99 08 TST", peer.readLine());
		waitFor(() -> ShadowToast.showedToast("BlueTooth unknown message read 08 TST"));
		askForTST();
		byte[] chunk = peer.read(BlueTooth.chunkSize);
		peer.send("05 " + chunk.length + " " + (crc(chunk, 0, chunk.length) + 1));
		waitFor(() -> ShadowToast.showedToast("Error: File send checksum error"));
		// No next chunk follows.
		Thread.sleep(100);
		TestApp.idle();
		assertTrue(peer.received.isEmpty());
	}

	// ---- helpers ----

	static BluetoothDevice pairedDevice() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice d = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(d).setName("Other phone");
		shadowOf(adapter).setBondedDevices(Collections.singleton(d));
		return d;
	}

	/** The app on TST waits on its Bluetooth screen; the other device connects to its listening socket. */
	void connectToApp() throws Exception {
		BART bart = startWith("TST");
		BluetoothDevice other = pairedDevice();
		openBluetooth(bart);
		Object service = ReflectionHelpers.getField(bt.get(), "mBTFileShareService");
		Object listener = ReflectionHelpers.getField(service, "mAcceptThread");
		BluetoothServerSocket server = ReflectionHelpers.getField(listener, "mmServerSocket");
		peer = new Peer(shadowOf(server).deviceConnected(other));
	}

	/** The other device sends zip as version TSB, in chunks, each acknowledged with its length so far and checksum. */
	void sendTSB(byte[] zip) throws Exception {
		peer.send("04 TSB " + zip.length + " 0");
		assertEquals("05 0 0", peer.readLine());
		for (int sent = 0; sent < zip.length; ) {
			int len = Math.min(BlueTooth.chunkSize, zip.length - sent);
			peer.write(zip, sent, len);
			sent += len;
			assertEquals("05 " + sent + " " + crc(zip, sent - len, len), peer.readLine());
		}
	}

	/** The other device asks for TST and is ready for its first chunk: returns the length the app announced. */
	int askForTST() throws Exception {
		peer.send("03 TST");
		assertEquals("06 TST", peer.readLine());
		peer.send("07 TST");
		String[] header = peer.readLine().split(" ");
		assertEquals("04 TST", header[0] + " " + header[1]);
		peer.send("05 0 0");
		return Integer.parseInt(header[2]);
	}

	/** The drawer's "Bluetooth Transfer" item, then the BlueTooth activity it starts. */
	void openBluetooth(BART bart) {
		ListView drawer = bart.mDrawerListLeft;
		int n = drawer.getAdapter().getCount();
		for (int i = 0; i < n; i++) {
			Object item = drawer.getAdapter().getItem(i);
			if (item instanceof ObjectDrawerItem && ((ObjectDrawerItem) item).name.startsWith("Bluetooth")) {
				drawer.performItemClick(null, i, i);
				break;
			}
		}
		Intent started = shadowOf(bart).getNextStartedActivity();
		assertEquals(BlueTooth.class.getName(), started.getComponent().getClassName());
		bt = Robolectric.buildActivity(BlueTooth.class, started).setup();
		TestApp.idle();
	}

	static void click(android.app.Activity a, String text) {
		Button b = findButton(a.getWindow().getDecorView(), text);
		assertNotNull(text, b);
		b.performClick();
		TestApp.idle();
	}

	static Button findButton(View v, String text) {
		if (v.getClass() == Button.class && text.contentEquals(((Button) v).getText())) return (Button) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Button b = findButton(((ViewGroup) v).getChildAt(i), text);
				if (b != null) return b;
			}
		return null;
	}

	/** The screen c that the BlueTooth screen started for a result: its first row tapped, its answer handed back. */
	void pickFirstRow(Class<? extends android.app.Activity> c, int listId) throws Exception {
		ShadowActivity.IntentForResult pick = nextForResult(bt.get(), c);
		android.app.Activity screen = Robolectric.buildActivity(c, pick.intent).setup().get();
		((ListView) screen.findViewById(listId)).performItemClick(null, 0, 0);
		shadowOf(bt.get()).receiveResult(pick.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/** The next start of activity c for a result, once a has asked for it. */
	static ShadowActivity.IntentForResult nextForResult(android.app.Activity a, Class<?> c) throws Exception {
		ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
		waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivityForResult()) != null
				&& next[0].intent.getComponent() != null && c.getName().equals(next[0].intent.getComponent().getClassName()));
		return next[0];
	}

	static byte[] zipOf(String code) throws Exception {
		File dir = Files.createTempDirectory("peer").toFile();
		stubs.VersionBuilder.build(new File("stubs/sample/" + code + ".txt"), dir);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(bytes)) {
			for (File f : dir.listFiles()) {
				z.putNextEntry(new ZipEntry(f.getName()));
				z.write(Files.readAllBytes(f.toPath()));
			}
		}
		return bytes.toByteArray();
	}

	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
		return out.toByteArray();
	}

	static long crc(byte[] b, int off, int len) {
		CRC32 c = new CRC32();
		c.update(b, off, len);
		return c.getValue();
	}

	static String optionsFile() throws Exception {
		return new String(Files.readAllBytes(new File(TestApp.root(), "BART.opt").toPath()));
	}

	interface Cond { boolean holds(); }

	static void waitFor(Cond c) throws Exception {
		for (int i = 0; i < 500; i++) {
			if (c.holds()) return;
			Thread.sleep(10);
			TestApp.idle();
		}
		fail("timed out");
	}

	/**
	 * The other device: writes lines and bytes into the app's socket and reads what the app writes. The socket's
	 * pipes hold 1 KB and a blocked writer looks again only once a second, so bytes go in pieces the app has read
	 * before the next, and a thread of its own drains the app's side and wakes the app's writer.
	 */
	static class Peer extends Thread {
		final OutputStream toApp;
		final InputStream appIn;
		final InputStream fromApp;
		final java.util.concurrent.LinkedBlockingQueue<Byte> received = new java.util.concurrent.LinkedBlockingQueue<>();
		volatile boolean running = true;

		Peer(BluetoothSocket s) throws Exception {
			toApp = shadowOf(s).getInputStreamFeeder();
			appIn = s.getInputStream();
			fromApp = shadowOf(s).getOutputStreamSink();
			setDaemon(true);
			start();
		}

		public void run() {
			try {
				while (running) {
					// available() first: a read with nothing there fails once the writing thread has ended
					int n = fromApp.available();
					if (n > 0) {
						byte[] b = new byte[n];
						n = fromApp.read(b);
						for (int i = 0; i < n; i++) received.add(b[i]);
						synchronized (fromApp) {
							fromApp.notifyAll();
						}
					} else Thread.sleep(2);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		void send(String line) throws Exception {
			write((line + "\n").getBytes(), 0, line.length() + 1);
		}

		void write(byte[] b, int off, int len) throws Exception {
			for (int n; len > 0; off += n, len -= n) {
				while (appIn.available() > 0) Thread.sleep(2);
				n = Math.min(1024, len);
				toApp.write(b, off, n);
				toApp.flush();
			}
		}

		/** The next n bytes the app writes; the main looper runs meanwhile, as it would on the device. */
		byte[] read(int n) throws Exception {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int i = 0; i < 1000 && out.size() < n; i++) {
				TestApp.idle();
				Byte c;
				while (out.size() < n && (c = received.poll(5, TimeUnit.MILLISECONDS)) != null) out.write(c);
			}
			assertEquals("bytes from the app", n, out.size());
			return out.toByteArray();
		}

		/** The next line the app writes. */
		String readLine() throws Exception {
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			for (int i = 0; i < 1000; i++) {
				TestApp.idle();
				Byte c;
				while ((c = received.poll(5, TimeUnit.MILLISECONDS)) != null) {
					if (c == '\n') return line.toString();
					line.write(c);
				}
			}
			fail("no line from the app, got: " + line);
			return null;
		}

		void stopPeer() {
			running = false;
		}
	}
}
