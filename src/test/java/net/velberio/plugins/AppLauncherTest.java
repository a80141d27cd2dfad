/*
 * Drives the AppLauncher plugin through a CordovaHost the way a page script would. It checks both
 * the app-launching path and the plugin's own methods, which are reached by schemas that start
 * with METHOD_SCHEMA. Each test gets a fresh host from startHost, calls launch or host.call, and
 * checks the PluginResult and, where an activity is started, the Intent that Robolectric recorded.
 * Pictures are made as blank bitmaps, passed in as URL-encoded Base64 or paths, and decoded back
 * so their sizes can be checked.
 */
package net.velberio.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Base64;

import net.velberio.plugins.AppLauncher.AppLauncher;

import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppLauncherTest {

	/**
	 * A schema with this prefix names one of the plugin's own methods (savephoto, picturetobase64,
	 * urltobase64, sendsms, generateqr), with its arguments in the query string, instead of an app
	 * to start.
	 */
	private static final String METHOD_SCHEMA = "mycicero://";
	/**
	 * PluginResult.getStatus answers the ordinal of its Status, so the expected statuses are kept
	 * as ints.
	 */
	private static final int OK = PluginResult.Status.OK.ordinal();
	private static final int INVALID_ACTION = PluginResult.Status.INVALID_ACTION.ordinal();
	private static final int ERROR = PluginResult.Status.ERROR.ordinal();

	private CordovaHost host;
	private Application app;

	/**
	 * Runs before each test, so every test talks to a newly built CordovaActivity and plugin
	 * manager.
	 */
	@Before
	public void startHost() {
		host = new CordovaHost();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * The plugin takes the namespace and the schema as the first and second entries of the JSON
	 * argument array.
	 */
	private PluginResult launch(String namespace, String schema) throws Exception {
		return host.call("AppLauncher", "launchApp", namespace, schema);
	}

	/**
	 * Only the size matters to the tests, so the bitmap is left blank; the quality of 100 only
	 * affects JPEG.
	 */
	private static byte[] picture(int width, int height, Bitmap.CompressFormat format) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(format, 100, out);
		return out.toByteArray();
	}

	/**
	 * BitmapFactory answers null when the bytes are no picture, so a bad answer fails the later
	 * size checks with a NullPointerException.
	 */
	private static Bitmap answeredPicture(PluginResult result) {
		byte[] bytes = Base64.getDecoder().decode(result.getStrMessage());
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/**
	 * Base64 text holds '+', '/' and '=', and paths and URLs hold ':' and '/'; encoding keeps each
	 * value whole as one query parameter.
	 */
	private static String encoded(String value) throws Exception {
		return URLEncoder.encode(value, "UTF-8");
	}

	@Test
	public void launchAppStartsAnInstalledAppWithItsSchema() throws Exception {
		ComponentName main = new ComponentName("com.example.bus", "com.example.bus.Main");
		// Registering the activity with a MAIN/LAUNCHER filter lets the package manager find a
		// launch intent for the package; without it the package looks uninstalled.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);

		assertEquals(OK, launch("com.example.bus", "bus://ticket?id=7").getStatus());

		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(main, started.getComponent());
		// The schema travels as the data Uri of the started intent.
		assertEquals(Uri.parse("bus://ticket?id=7"), started.getData());
	}

	@Test
	public void launchAppOpensTheMarketForAMissingApp() throws Exception {
		// No activity is registered for this package, so the plugin still answers OK but opens the
		// store's details page for the package id.
		assertEquals(OK, launch("com.example.missing", "").getStatus());

		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse("market://details?id=com.example.missing"), started.getData());
	}

	@Test
	public void launchAppViewsTheSchemaWithoutANamespace() throws Exception {
		// An empty namespace skips the package lookup, and the schema itself is viewed.
		assertEquals(OK, launch("", "https://example.com/ticket").getStatus());

		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse("https://example.com/ticket"), started.getData());
	}

	@Test
	public void savePhotoSavesTheJpegInPicturesAndAnswersItsPath() throws Exception {
		// The width and height differ, so a saved picture that was swapped or rescaled fails the
		// checks below.
		String base64 = Base64.getEncoder().encodeToString(picture(64, 32, Bitmap.CompressFormat.JPEG));

		PluginResult result = launch("", METHOD_SCHEMA + "savephoto?base64=" + encoded(base64));

		assertEquals(OK, result.getStatus());
		// The answer is the path of the saved file, and its parent must be the public Pictures
		// directory.
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				new File(result.getStrMessage()).getParentFile());
		Bitmap saved = BitmapFactory.decodeFile(result.getStrMessage());
		assertEquals(64, saved.getWidth());
		assertEquals(32, saved.getHeight());
	}

	/** A content provider answering one MediaStore row: its _data column. */
	public static class MediaRows extends ContentProvider {
		/**
		 * Read when query runs, so the test must set it before calling the plugin.
		 */
		static String path;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor rows = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
			// getPath queries MediaStore images with "_id=?" and the part of "image:42" after the
			// colon. Only id 42 gets a row; any other id gives an empty cursor, which
			// getDataColumn turns into null.
			if ("42".equals(args[0])) {
				rows.addRow(new Object[] { path });
			}
			return rows;
		}

		/**
		 * Answering true from onCreate lets the provider load; the other members are not reached
		 * by these tests.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void pictureToBase64ScalesALargerPictureAndKeepsASmallerOne() throws Exception {
		File large = new File(app.getCacheDir(), "large.jpg");
		Files.write(large.toPath(), picture(200, 100, Bitmap.CompressFormat.JPEG));
		File small = new File(app.getCacheDir(), "small.jpg");
		byte[] smallBytes = picture(40, 20, Bitmap.CompressFormat.JPEG);
		Files.write(small.toPath(), smallBytes);

		// The large one is reached as KitKat's pickers hand it: a media document Uri
		String documents = "com.android.providers.media.documents";
		// This ResolveInfo registers the media documents authority as a provider of
		// DocumentsContract.PROVIDER_INTERFACE, so isDocumentUri accepts the Uri and getPath takes
		// its document branch.
		ResolveInfo documentsProvider = new ResolveInfo();
		documentsProvider.providerInfo = new ProviderInfo();
		documentsProvider.providerInfo.authority = documents;
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), documentsProvider);
		// Registered under MediaStore's authority, so the query on EXTERNAL_CONTENT_URI reaches
		// MediaRows.
		Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
		MediaRows.path = large.getPath();
		Uri document = DocumentsContract.buildDocumentUri(documents, "image:42");

		// The 200x100 picture with targetsize 50 comes back as 50x25: both sides are divided by 4,
		// keeping the 2:1 shape.
		Bitmap scaled = answeredPicture(launch("", METHOD_SCHEMA + "picturetobase64?imagepath=" + encoded(document.toString()) + "&targetsize=50"));
		assertEquals(50, scaled.getWidth());
		assertEquals(25, scaled.getHeight());

		// A plain path takes the first branch of getPath. At 40x20 the picture is already within
		// 50, so the file's bytes come back unchanged, not re-encoded.
		PluginResult kept = launch("", METHOD_SCHEMA + "picturetobase64?imagepath=" + encoded(small.getPath()) + "&targetsize=50");
		assertArrayEquals(smallBytes, Base64.getDecoder().decode(kept.getStrMessage()));

		// a failure reaches the script's error callback
		PluginResult missing = launch("", METHOD_SCHEMA + "picturetobase64?imagepath=" + encoded(new File(app.getCacheDir(), "none.jpg").getPath()));
		// No file exists at none.jpg and no targetsize is given; the plugin answers ERROR rather
		// than throwing.
		assertEquals(ERROR, missing.getStatus());
	}

	@Test
	public void urlToBase64ScalesThePictureBehindTheUrl() throws Exception {
		byte[] png = picture(300, 150, Bitmap.CompressFormat.PNG);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/bus.png", exchange -> {
			exchange.sendResponseHeaders(200, png.length);
			exchange.getResponseBody().write(png);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/bus.png";
			// The 300x150 PNG with targetsize 100 gives 100x50, a factor of 3 on both sides.
			Bitmap scaled = answeredPicture(launch("", METHOD_SCHEMA + "urltobase64?url=" + encoded(url) + "&targetsize=100"));
			assertEquals(100, scaled.getWidth());
			assertEquals(50, scaled.getHeight());
		} finally {
			// Stopping the server in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void sendSmsStartsTheSmsScreen() throws Exception {
		// %2B is an encoded '+', so the expected "+39123" shows that the plugin decodes the query;
		// the text is encoded because of its spaces.
		PluginResult result = launch("", METHOD_SCHEMA + "sendsms?phonenumber=%2B39123&text=" + encoded("ciao a tutti"));

		assertEquals(OK, result.getStatus());
		assertEquals("Sms sent", result.getStrMessage());
		Intent started = shadowOf(app).getNextStartedActivity();
		// The number and the text travel as the "address" and "sms_body" extras of the started
		// intent.
		assertEquals("+39123", started.getStringExtra("address"));
		assertEquals("ciao a tutti", started.getStringExtra("sms_body"));
	}

	@Test
	public void generateQrAnswersAPngThatReadsBackAsTheCode() throws Exception {
		Bitmap qr = answeredPicture(launch("", METHOD_SCHEMA + "generateqr?code=" + encoded("TICKET-0042")));

		// getPixels fills ARGB ints row by row, the layout RGBLuminanceSource takes, so ZXing can
		// read the answered PNG.
		int[] pixels = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)));
		// Decoding the picture and comparing the text checks that it is a readable QR code, not
		// just any PNG.
		assertEquals("TICKET-0042", new QRCodeReader().decode(image).getText());
	}

	@Test
	public void getQueryStringAnswersTheStoredQueryString() throws Exception {
		// commit writes synchronously, so the value is stored before the plugin reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(AppLauncher.SP_QUERY_STRING_APP_SCHEMA, "line=12&stop=4").commit();

		PluginResult result = host.call("AppLauncher", "getQueryStringLaunchingParamsFromUrlSchema");

		assertEquals(OK, result.getStatus());
		assertEquals("line=12&stop=4", result.getStrMessage());
	}

	@Test
	public void wrongCallsAnswerInvalidAction() throws Exception {
		// launchApp needs two arguments; a call with one is refused with this message.
		PluginResult missing = host.call("AppLauncher", "launchApp", "com.example.bus");
		assertEquals(INVALID_ACTION, missing.getStatus());
		assertEquals("Missing argument exception NAMESPACE/APPSCHEMA", missing.getStrMessage());

		// A method schema with no query string is refused.
		PluginResult noParameters = launch("", METHOD_SCHEMA + "savephoto");
		assertEquals(INVALID_ACTION, noParameters.getStatus());
		assertEquals("No parameters found in " + METHOD_SCHEMA + "savephoto uri scheme and no methods currently accepts 0 parameters",
				noParameters.getStrMessage());

		// A query without the method's required parameter is refused with a message naming the
		// expected format.
		PluginResult noBase64 = launch("", METHOD_SCHEMA + "savephoto?text=1");
		assertEquals(INVALID_ACTION, noBase64.getStatus());
		assertEquals("Missing 'base64' parameter in " + METHOD_SCHEMA + "savephoto. Expected format: " + METHOD_SCHEMA + "savephoto?base64=xxxxx",
				noBase64.getStrMessage());

		// An action the plugin does not know is refused by name.
		PluginResult unknown = host.call("AppLauncher", "closeApp");
		assertEquals(INVALID_ACTION, unknown.getStatus());
		assertEquals("Action closeApp not supported", unknown.getStrMessage());
	}
}
