package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import lksd.BART.BARTData;

/**
 * A stand-in for the publisher's server: the update index, the versions, fonts, concordances and
 * chapter audio, the app's own package and the upload of verse timings. The tests and the start
 * command (Launch) start it on this machine; the run points the hosts the app names
 * (downloads.example, audio.example, the app_url host) at it through the JVM's hosts file
 * (stubs/hosts, -Djdk.net.hosts.file in pom.xml). It serves HTTPS on port 443, with a certificate
 * made at start by keytool and trusted by the run's default SSL socket factory, and plain HTTP on
 * port 80 (the concordance zip is fetched over http://).
 *
 * What it holds is made at start in target/server/www/BART from stubs/sample/*.txt, each built
 * with VersionBuilder: <V>Version.txt; <V>Android.zip, flat, every file but the concordance;
 * <V>Concordance.zip (<V>Conc, <V>ConcOfst); the audio SoundFiles/<V>/<long book name>/<Bk><ccc>.mp3
 * of each chapter the source times with \pos lines (silent MP3 frames as long as the timings); a
 * font zip <base>Android.zip for each font a version names (FontOnAndroid=, InterfaceFont=), the
 * font taken from the fonts/ folder on the run's class path; the app's package
 * <app_name>Android.zip holding <apk_name> (the build's target/resources.ap_).
 *
 * Answers (every answer computed from those files and the request):
 *   /BART/<app_name>Index.php, ...IndexFull.php   line 1 of each version's Version.txt, and an APP
 *                                                 line for the app's package
 *   /BART/dl2.php?f=<name>&u=<url>                "OK" if it holds the file at url, else
 *                                                 "file does not exist"
 *   /BART/dl4.php?d=<V>&b=<Bk>[&f=<folder>]       "Chaps<br />\n" and "<chapter>;<bytes><br />\n"
 *                                                 for each chapter file it holds of that book
 *   POST /BART/upload.php                         multipart form: stores the part "file" in
 *                                                 target/server/uploads, answers "OK"
 *   any other path                                the file held there, else 404
 */
public class PublisherServer {

	public static final File HOME = new File("target/server");
	public static final File WWW = new File(HOME, "www");
	public static final File UPLOADS = new File(HOME, "uploads");
	static final File SAMPLES = new File("stubs/sample");
	static final String PASS = "publisher";

	static HttpsServer https;
	static HttpServer http;
	static File appPackage;

	/** Makes the files, the certificate and the trust, and starts both servers (once a JVM). */
	public static synchronized void start() throws Exception {
		if (https != null)
			return;
		deleteTree(HOME);
		File bart = new File(WWW, "BART");
		bart.mkdirs();
		UPLOADS.mkdirs();
		for (File src : SAMPLES.listFiles((d, n) -> n.endsWith(".txt")))
			publishVersion(src, bart);
		publishApp(bart);

		SSLContext serverContext = makeCertificateAndTrustIt();
		https = (HttpsServer) bind(443, true);
		https.setHttpsConfigurator(new HttpsConfigurator(serverContext));
		http = bind(80, false);
		for (HttpServer s : new HttpServer[] { https, http }) {
			s.createContext("/", PublisherServer::answer);
			s.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "publisher-server");
				t.setDaemon(true);
				return t;
			}));
			s.start();
		}
	}

	/** Binds the port on this machine, waiting while another run's server still holds it. */
	static HttpServer bind(int port, boolean tls) throws Exception {
		InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
		for (long end = System.currentTimeMillis() + 120000; ; Thread.sleep(500)) {
			try {
				return tls ? HttpsServer.create(address, 0) : HttpServer.create(address, 0);
			} catch (java.net.BindException e) {
				if (!String.valueOf(e.getMessage()).contains("in use") || System.currentTimeMillis() > end)
					throw e;
			}
		}
	}

	// ---------------------------------------------------------------------------------------------
	// the files it holds

	static void publishVersion(File src, File bart) throws IOException {
		File built = new File(HOME, "build/" + src.getName());
		String code = VersionBuilder.build(src, built);
		List<File> version = new ArrayList<File>(), conc = new ArrayList<File>();
		for (File f : built.listFiles()) {
			if (f.getName().equals(code + "Conc") || f.getName().equals(code + "ConcOfst"))
				conc.add(f);
			else
				version.add(f);
		}
		Files.copy(new File(built, code + "Version.txt").toPath(), new File(bart, code + "Version.txt").toPath());
		zip(new File(bart, code + "Android.zip"), version);
		zip(new File(bart, code + "Concordance.zip"), conc);

		// fonts the version names; audio of the chapters its source times
		Map<String, Integer> lastPosition = new TreeMap<String, Integer>();
		Pattern fontLine = Pattern.compile("^(FontOnAndroid|InterfaceFont)=(.+)$");
		Pattern posLine = Pattern.compile("^\\\\pos (\\S+) (\\d+):\\d+ (\\d+)");
		for (String line : Files.readAllLines(src.toPath(), StandardCharsets.UTF_8)) {
			Matcher m = fontLine.matcher(line);
			if (m.find())
				publishFont(m.group(2), bart);
			m = posLine.matcher(line);
			if (m.find()) {
				String chapter = m.group(1) + " " + m.group(2);
				lastPosition.put(chapter, Math.max(Integer.parseInt(m.group(3)), lastPosition.getOrDefault(chapter, 0)));
			}
		}
		BARTData.BARTData();
		for (Map.Entry<String, Integer> e : lastPosition.entrySet()) {
			String[] bkCh = e.getKey().split(" ");
			String longName = BARTData.longBookNameNor[Arrays.asList(BARTData.bookNor).indexOf(bkCh[0])].replaceAll(" ", "");
			File mp3 = new File(bart, "SoundFiles/" + code + "/" + longName + "/" + bkCh[0]
					+ ("" + (1000 + Integer.parseInt(bkCh[1]))).substring(1) + ".mp3");
			mp3.getParentFile().mkdirs();
			Files.write(mp3.toPath(), silentMp3(e.getValue() + 2000));
		}
	}

	/** Names as the app asks for them: "AbcAndroid.ttf" and "Abc.ttf" both come in AbcAndroid.zip. */
	static void publishFont(String fontFile, File bart) throws IOException {
		String base = fontFile.endsWith("Android.ttf") ? fontFile.substring(0, fontFile.length() - 11)
				: fontFile.substring(0, fontFile.length() - 4);
		try (java.io.InputStream in = PublisherServer.class.getClassLoader().getResourceAsStream("fonts/" + fontFile)) {
			if (in == null)
				return;
			File font = new File(HOME, "build/" + fontFile);
			Files.copy(in, font.toPath());
			zip(new File(bart, base + "Android.zip"), Arrays.asList(font));
		}
	}

	/** The app's own package, for the index's APP line (the self-update row). */
	static void publishApp(File bart) throws IOException {
		Map<String, String> strings = new TreeMap<String, String>();
		for (String line : Files.readAllLines(new File("src/main/assets/strings.txt").toPath()))
			if (line.indexOf(' ') > 0)
				strings.put(line.substring(0, line.indexOf(' ')), line.substring(line.indexOf(' ') + 1));
		File apk = new File(HOME, "build/" + strings.get("apk_name"));
		Files.copy(new File("target/resources.ap_").toPath(), apk.toPath());
		appPackage = new File(bart, strings.get("app_name") + "Android.zip");
		zip(appPackage, Arrays.asList(apk));
	}

	/** MPEG-1 layer III frames (128 kbit/s, 44.1 kHz, mono) with empty side info: silence. */
	static byte[] silentMp3(int ms) {
		int frames = ms * 44100 / 1152 / 1000 + 1;
		byte[] frame = new byte[417];
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xFB;
		frame[2] = (byte) 0x90;
		frame[3] = (byte) 0xC0;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < frames; i++)
			out.write(frame, 0, frame.length);
		return out.toByteArray();
	}

	static void zip(File zip, List<File> files) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (File f : files) {
				// stored, with sizes and CRC in the entry's header, as the app's unzip reads them
				byte[] data = Files.readAllBytes(f.toPath());
				java.util.zip.CRC32 crc = new java.util.zip.CRC32();
				crc.update(data);
				ZipEntry e = new ZipEntry(f.getName());
				e.setMethod(ZipEntry.STORED);
				e.setSize(data.length);
				e.setCrc(crc.getValue());
				out.putNextEntry(e);
				out.write(data);
				out.closeEntry();
			}
		}
	}

	// ---------------------------------------------------------------------------------------------
	// the answers

	static void answer(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String query = ex.getRequestURI().getRawQuery();
			File file = new File(WWW, path);
			if ("POST".equals(ex.getRequestMethod()) && path.endsWith("/upload.php"))
				reply(ex, 200, upload(ex));
			else if (path.matches("/BART/[^/]*Index(Full)?\\.php"))
				reply(ex, 200, index(file.getParentFile()));
			else if (path.endsWith("/dl2.php"))
				reply(ex, 200, dl2(param(query, "u")));
			else if (path.endsWith("/dl4.php"))
				reply(ex, 200, dl4(file.getParentFile(), param(query, "d"), param(query, "b"), param(query, "f")));
			else if (file.isFile())
				reply(ex, 200, Files.readAllBytes(file.toPath()));
			else
				reply(ex, 404, "Not found".getBytes());
		} catch (Exception e) {
			e.printStackTrace();
			reply(ex, 500, e.toString().getBytes());
		}
	}

	/** The value of key in an unencoded query; u (a URL) is always the last parameter. */
	static String param(String query, String key) {
		if (query == null)
			return null;
		Matcher m = Pattern.compile("(?:^|&)" + key + "=(" + ("u".equals(key) ? ".*" : "[^&]*") + ")").matcher(query);
		return m.find() ? m.group(1) : null;
	}

	static byte[] index(File bart) throws IOException {
		StringBuilder sb = new StringBuilder();
		File[] files = bart.listFiles();
		Arrays.sort(files);
		for (File f : files) {
			if (f.getName().endsWith("Version.txt"))
				sb.append(Files.readAllLines(f.toPath(), StandardCharsets.UTF_8).get(0)).append("\n");
		}
		if (appPackage.isFile())
			sb.append("APP ").append(new SimpleDateFormat("yyyy/M/d H:mm").format(new Date(appPackage.lastModified())))
					.append(" ").append(appPackage.length()).append(" App package\n");
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	static byte[] dl2(String url) throws IOException {
		boolean held = url != null && new File(WWW, new URL(url).getPath()).isFile();
		return (held ? "OK" : "file does not exist").getBytes();
	}

	static byte[] dl4(File bart, String audio, String book, String folder) {
		StringBuilder sb = new StringBuilder();
		File versionAudio = new File(bart, "SoundFiles/" + audio);
		File[] folders = folder != null ? new File[] { new File(versionAudio, folder) } : versionAudio.listFiles();
		Pattern chapterFile = Pattern.compile("^" + Pattern.quote(book) + "(\\d\\d\\d)\\.mp3$");
		for (File dir : folders == null ? new File[0] : folders) {
			String[] names = dir.list();
			if (names == null)
				continue;
			Arrays.sort(names);
			for (String name : names) {
				Matcher m = chapterFile.matcher(name);
				if (m.find())
					sb.append(Integer.parseInt(m.group(1))).append(";").append(new File(dir, name).length()).append("<br />\n");
			}
		}
		return (sb.length() == 0 ? "file does not exist" : "Chaps<br />\n" + sb).getBytes();
	}

	static byte[] upload(HttpExchange ex) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		String boundary = ex.getRequestHeaders().getFirst("Content-Type").replaceAll("^.*boundary=", "");
		String text = new String(body, StandardCharsets.ISO_8859_1);
		Matcher m = Pattern.compile("filename=\"([^\"]+)\"[^\\n]*\\r\\n(?:[^\\r\\n]+\\r\\n)*\\r\\n").matcher(text);
		if (!m.find())
			return "No file".getBytes();
		int end = text.indexOf("\r\n--" + boundary, m.end());
		try (OutputStream out = new FileOutputStream(new File(UPLOADS, new File(m.group(1)).getName()))) {
			out.write(body, m.end(), end - m.end());
		}
		return "OK".getBytes();
	}

	static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// TLS

	/**
	 * keytool makes a key pair and a certificate for the two host names; the run trusts it through
	 * the default SSL socket factory of HttpsURLConnection. Returns the server's context.
	 */
	static SSLContext makeCertificateAndTrustIt() throws Exception {
		File store = new File(HOME, "tls.p12");
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
				"-dname", "CN=downloads.example", "-ext", "SAN=dns:downloads.example,dns:audio.example",
				"-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", PASS, "-keypass", PASS)
				.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0)
			throw new IOException("keytool failed: " + out);
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(store)) {
			keys.load(in, PASS.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(keys, PASS.toCharArray());
		SSLContext server = SSLContext.getInstance("TLS", "SunJSSE");
		server.init(kmf.getKeyManagers(), null, null);

		Certificate cert = keys.getCertificate("server");
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		trusted.load(null, null);
		trusted.setCertificateEntry("publisher", cert);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		tmf.init(trusted);
		SSLContext client = SSLContext.getInstance("TLS", "SunJSSE");
		client.init(null, tmf.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
		return server;
	}

	static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				deleteTree(c);
		f.delete();
	}
}
