/*
 * Exposes native Android operations to the web layer of a Cordova app, with two actions. The first
 * returns a string stored in the default shared preferences. The second, launchApp, opens another
 * app by package name and/or URI, or opens the store page when the package has no launch intent.
 * When its URI starts with the plugin's own method schema, launchApp instead parses the URI's
 * query string and runs one built-in operation: saving a base64 image, turning a local or remote
 * picture into base64, opening the SMS composer, or rendering a QR code as base64 PNG. Each path
 * reports back through callbackContext.sendPluginResult. The application context captured in
 * initialize is the shared state for every later call.
 */
package net.velberio.plugins.AppLauncher;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.Writer;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;

import net.iharder.Base64;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

/**
 * Dispatcher for JavaScript calls. Every operation is routed through execute, and the private
 * helpers each return a PluginResult for execute to send.
 */
public class AppLauncher extends CordovaPlugin {
	/**
	 * Application context, not an Activity context, so every startActivity made through it needs
	 * FLAG_ACTIVITY_NEW_TASK. It stays null until initialize runs.
	 */
	Context ctx;
	/**
	 * Preference key whose value getQueryStringLaunchingParamsFromUrlSchema returns. This class
	 * only reads it and never writes it.
	 */
	public static final String SP_QUERY_STRING_APP_SCHEMA = "queryStringAppSchema";

	public AppLauncher() {
	}

	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		// Taken from the Activity once, so later calls don't hold the Activity itself.
		ctx = cordova.getActivity().getApplicationContext();
	}

	public boolean execute(String action, JSONArray data,
			final CallbackContext callbackContext) {
		try {
			PluginResult result;
			// URIs starting with this prefix are treated as plugin method calls, not as app links.
			// The text between the prefix and the first "?" is the method name.
			final String methodSchema = "mycicero://";
			final int methodSchemaLength = methodSchema.length();

			// Check getQueryStringLaunchingParamsFromUrlSchema
			if (action.contentEquals("getQueryStringLaunchingParamsFromUrlSchema")) {
				// Takes no arguments from data and always answers, even when the key is unset.
				callbackContext.sendPluginResult(getQueryStringLaunchingParamsFromUrlSchema());
				return true;
			}

			// Check launchApp
			if (action.equals("launchApp")) {

				// Verifico i parametri di launch di launchApp
				String appNamespace, appSchema;
				try {
					// With fewer than two entries getString throws, and the catch below reports
					// INVALID_ACTION. A JSON null entry comes back as the text "null", which is
					// why the launch branch below compares against "null" as well as "".
					appNamespace = data.getString(0);
					appSchema = data.getString(1);
				} catch (Exception ex) {
					Log.d("AppLauncher",
							"Chiamata a launchApp: AppNamespace o AppSchema mancanti nell'elenco degli argomenti");
					result = new PluginResult(PluginResult.Status.INVALID_ACTION,
							"Missing argument exception NAMESPACE/APPSCHEMA");
					callbackContext.sendPluginResult(result);
					// Unlike most other errors here, this one returns false after the result has
					// already been sent.
					return false;
				}

				// Uno schema mycicero:// invoca un metodo del plugin invece di
				// avviare un'app
				if (appSchema.startsWith(methodSchema)) {
					// Only the first "?" splits method name from query, so later "?" characters
					// stay inside parameter values.
					int paramStartIndex = appSchema.indexOf("?");
					if (paramStartIndex == -1) {
						String methodName = appSchema.substring(methodSchemaLength);
						Log.d(methodSchema, "Parametri assenti nell'elenco degli argomenti");
						result = new PluginResult(PluginResult.Status.INVALID_ACTION,
								"No parameters found in " + methodSchema + methodName + " uri scheme and no methods currently accepts 0 parameters");
						callbackContext.sendPluginResult(result);
						// A bare method name with no query is rejected even for a known name,
						// because every method below needs at least one parameter.
						return true;
					}
					// Lowercasing makes method names case-insensitive, and parameter names are
					// lowercased the same way below, so handlers compare against lowercase
					// literals.
					String methodName = appSchema.substring(methodSchemaLength, paramStartIndex).toLowerCase();
					String paramString = appSchema.substring(paramStartIndex + 1);
					// Example: "a=1&b=x%20y" gives parameters ["a=1", "b=x%20y"]. Values are not
					// URL-decoded here; each handler decodes only the values it uses, so a literal
					// "&" or "=" in a value must arrive percent-encoded.
					String[] parameters = paramString.split("\\&");
					
					String[] params = new String[parameters.length];
					String[] values = new String[parameters.length];

					// Fill params
					for (int i = 0; i < parameters.length; i++) {
						// Only the first two "=" pieces matter: "k=v=w" yields value "v", and both
						// "k" and "k=" yield an empty value, because split drops trailing empty
						// strings.
						String[] parts = parameters[i].split("\\=");
						
						params[i] = parts[0].toLowerCase();
						values[i] = parts.length > 1 ? parts[1] : "";
					}

					// Verifica se il method name passato è corretto e se qualche
					// parametro corretto è fornito
					// METHOD NAME -- Save photo
					if (methodName.equals("savephoto")) {
						// Check parametri
						int j;

						// Check that at least 'base64' is correctly passed as
						// parameter and retreive base64 value
						for (j = 0; j < params.length; j++) {
							// The linear search stops at the first match, so with a duplicate name
							// the earliest occurrence wins. If nothing matches, j ends equal to
							// params.length, and the check below reads that as "missing".
							if (params[j].equals("base64"))
								break;
						}
						if (j == params.length) {
							Log.d(methodSchema, "savephoto: parametro 'base64' assente");
							result = new PluginResult(PluginResult.Status.INVALID_ACTION,
									"Missing 'base64' parameter in " + methodSchema + "savephoto. Expected format: " + methodSchema
											+ "savephoto?base64=xxxxx");
							callbackContext.sendPluginResult(result);
							return false;
						} else
						{
							// savePhoto does the decoding, saving and scanning and reports its own
							// errors, so this branch always returns true once base64 is present.
							result = savePhoto(URLDecoder.decode(values[j], "UTF-8"));
						}

						callbackContext.sendPluginResult(result);
						return true;
					}

					// METHOD NAME -- Picture to Base64
					if (methodName.equals("picturetobase64")) {
						// Check parametri
						int j, param_imagepath, param_targetsize;

						// Check that at least 'imagePath' is correctly passed as
						// parameter
						for (j = 0; j < params.length; j++) {
							if (params[j].equals("imagepath"))
								break;
						}
						// Keeps the index because j is reused for the targetsize search.
						param_imagepath = j;

						if (param_imagepath == params.length) {
							Log.d(methodSchema, "picturetobase64: parametro 'imagepath' assente");
							result = new PluginResult(PluginResult.Status.INVALID_ACTION,
									"Missing 'imagepath' parameter in " + methodSchema + "picturetobase64. Expected format: " + methodSchema
											+ "picturetobase64?imagepath=xxxxx (es. /mnt/sdcard/download/...");
							callbackContext.sendPluginResult(result);
							return false;
						}

						// Check di eventuale targetsize
						param_targetsize = 0;

						// An absent, non-numeric or out-of-range targetsize all end up as 1280,
						// the clamp a few lines down. For example, targetsize=2000 becomes 1280,
						// while targetsize=640 is kept.
						for (j = 0; j < params.length; j++) {
							if (params[j].equals("targetsize"))
								break;
						}
						if (j < params.length) {
							try {
								param_targetsize = Integer.parseInt(values[j]);
							} catch (Exception nfex) {
								param_targetsize = 0;
							}
						}

						// Target size fuori intervallo: imposto 1280
						if (!(param_targetsize > 0 && param_targetsize <= 1280))
							param_targetsize = 1280;

						// Preparo il bitmap di partenza
						try {
							// The value is URL-decoded, parsed as a URI and handed with the
							// application context to KitkatMediaManager.getPath. The returned path
							// is both decoded as a bitmap and, for small images, read raw.
							Uri uri = Uri.parse(URLDecoder.decode(values[param_imagepath], "UTF-8"));
							String strReal = KitkatMediaManager.getPath(cordova.getActivity().getApplicationContext(), uri);

							// BitmapFactory.decodeFile returns null for an unreadable or non-image
							// file. The getHeight call then throws, and the catch below turns that
							// into an ERROR result.
							Bitmap originalBitmap = BitmapFactory
									.decodeFile(strReal);
							int newHeight, newWidth;

							// Floats keep the ratio fractional. Example: 4000x3000 with target
							// 1280 takes the landscape branch, giving width 1280 and height
							// round(1280/4000*3000) = 960.
							float bitmapHeight = originalBitmap.getHeight(), bitmapWidth = originalBitmap.getWidth();
							String base64string;

							// Verifico se il file originale occorre che sia downscaled
							if (!(bitmapWidth > param_targetsize || bitmapHeight > param_targetsize)) {
								// An image no larger than the target in either side, 1280x1280
								// included, is sent as its original file bytes in base64, so its
								// format is unchanged. Only downscaled images are re-encoded as
								// JPEG.
								base64string = Base64.encodeFromFile(strReal);
							} else {
								// Calcola altezza corretta
								if (bitmapWidth >= bitmapHeight) {
									newWidth = param_targetsize;
									newHeight = Math.round((newWidth / bitmapWidth)
											* bitmapHeight);
								} else {
									// Portrait example: 1000x2000 with target 1280 gives height
									// 1280 and width round(1280/2000*1000) = 640.
									newHeight = param_targetsize;
									newWidth = Math.round((newHeight / bitmapHeight)
											* bitmapWidth);
								}

								Bitmap scaledBitmap = Bitmap.createScaledBitmap(
										originalBitmap, newWidth, newHeight, true);

								// Procedo con la compilazione della stringa base64
								ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
								// Quality 100 is the highest JPEG setting, but the output is still
								// lossy.
								scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100,
										byteArrayOutputStream);

								base64string = Base64
										.encodeBytes(byteArrayOutputStream
												.toByteArray());
							}

							Log.d("AppLauncher", "picturetobase64 OK");
							result = new PluginResult(
									PluginResult.Status.OK, base64string);

						} catch (Exception ex) {
							Log.d("AppLauncher", "Errore in picturetobase64: " + ex.getMessage());
							result = new PluginResult(
									PluginResult.Status.ERROR,
									"picturetobase64 error: " + ex.getMessage());
						}

						callbackContext.sendPluginResult(result);
						return true;
					}

					// METHOD NAME -- URL To Base64
					if (methodName.equals("urltobase64")) {
						// Check parametri
						int j, param_url, param_targetsize;

						// Check che almeno l'url sia correttamente passato come
						// parametro
						for (j = 0; j < params.length; j++) {
							if (params[j].equals("url"))
								break;
						}
						param_url = j;

						if (param_url == params.length) {
							Log.d(methodSchema, "urltobase64: parametro url");
							result = new PluginResult(PluginResult.Status.INVALID_ACTION, "Missing 'url' parameter in " + methodSchema
									+ "picturetobase64. Expected format: '" + methodSchema + "urltobase64?url=xxxxx'");
							callbackContext.sendPluginResult(result);
							return false;
						}

						// Check di eventuale targetsize
						param_targetsize = 0;

						for (j = 0; j < params.length; j++) {
							if (params[j].equalsIgnoreCase("targetsize"))
								break;
						}
						if (j < params.length) {
							try {
								param_targetsize = Integer.parseInt(values[j]);
							} catch (Exception nfex) {
								param_targetsize = 0;
							}
						}

						// Target size fuori intervallo: imposto 1280
						if (!(param_targetsize > 0 && param_targetsize <= 1280))
							param_targetsize = 1280;

						// Preparo il bitmap di partenza dall'url
						try {
							// The value is URL-decoded before building the URL, so a remote
							// address that carries its own query string must arrive
							// percent-encoded.
							String url = URLDecoder.decode(values[param_url], "UTF-8");
							URL mUrl = new URL(url);
							URLConnection conn = mUrl.openConnection();
							InputStream is = conn.getInputStream();

							// decodeStream reads the whole response. A non-image body yields null,
							// and the size read below throws into the ERROR catch.
							Bitmap originalImage = BitmapFactory.decodeStream(is);
							is.close();

							int newHeight, newWidth;
							// Starts as the original, so an image already within the target skips
							// scaling and still goes through the PNG encoding below.
							Bitmap scaledBitmap = originalImage;
							float bitmapHeight = originalImage.getHeight(), bitmapWidth = originalImage.getWidth();

							// Downscaling a targetsize se l'immagine è troppo grande
							if (bitmapWidth > param_targetsize
									|| bitmapHeight > param_targetsize) {
								// Calcola altezza corretta
								if (bitmapWidth >= bitmapHeight) {
									// Same aspect-ratio math as picturetobase64. Example:
									// 1920x1080 with target 800 gives 800x450.
									newWidth = param_targetsize;
									newHeight = Math
											.round((newWidth / bitmapWidth)
													* bitmapHeight);
								} else {
									newHeight = param_targetsize;
									newWidth = Math.round((newHeight / bitmapHeight)
											* bitmapWidth);
								}

								scaledBitmap = Bitmap.createScaledBitmap(
										originalImage, newWidth, newHeight, true);
							}

							// Procedo con la compilazione della stringa base64
							ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
							// This variant always returns PNG, unlike picturetobase64, which
							// returns JPEG or the original file bytes.
							scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100,
									byteArrayOutputStream);

							String base64string = Base64
									.encodeBytes(byteArrayOutputStream
											.toByteArray());

							Log.d("AppLauncher", "urltobase64 OK");
							result = new PluginResult(
									PluginResult.Status.OK, base64string);
						} catch (Exception ex) {
							Log.d("AppLauncher", "Errore in urltobase64: " + ex.getMessage());
							result = new PluginResult(
									PluginResult.Status.ERROR,
									"picturetobase64 error: " + ex.getMessage());
						}

						callbackContext.sendPluginResult(result);
						return true;
					}
					// END URLTOBASE64

					// METHOD NAME -- Send Sms
					if (methodName.equals("sendsms")) {
						// Check parametri
						int j, param_phonenumber, param_text;

						// Check that 'phonenumber' and 'text' is correctly passed
						// as parameter and retreive values
						for (j = 0; j < params.length; j++) {
							if (params[j].equals("phonenumber"))
								break;
						}
						param_phonenumber = j;

						// Both parameters are required, but presence is all that is checked.
						// "text=" counts as present with an empty message.
						if (param_phonenumber == params.length) {
							Log.d(methodSchema, "sendsms: parametro 'phonenumber' assente");
							result = new PluginResult(PluginResult.Status.INVALID_ACTION,
									"Missing 'phonenumber' parameter in " + methodSchema + "sendsms. Expected format: " + methodSchema
											+ "sendsms?phonenumber=xxxxx&text=yyyyy");
							callbackContext.sendPluginResult(result);
							return false;
						}

						for (j = 0; j < params.length; j++) {
							if (params[j].equals("text"))
								break;
						}
						param_text = j;

						if (param_text == params.length) {
							Log.d(methodSchema, "sendsms: parametro 'text' assente");
							result = new PluginResult(PluginResult.Status.INVALID_ACTION,
									"Missing 'text' parameter in " + methodSchema + "sendsms. Expected format: " + methodSchema
											+ "sendsms?phonenumber=xxxxx&text=yyyyy");
							callbackContext.sendPluginResult(result);
							return false;
						}

						// URLDecoder turns "+" into a space, so a literal plus in a phone number
						// must arrive as %2B. A malformed % sequence throws here and reaches the
						// outer catch.
						result = sendSms(URLDecoder.decode(values[param_phonenumber], "UTF-8"), URLDecoder.decode(values[param_text], "UTF-8"));

						callbackContext.sendPluginResult(result);
						return true;
					}
					// END SENDSMS

					
					// METHOD NAME -- Generate QrCode
					if (methodName.equals("generateqr")) {
						// Check parametri
						int j;

						// Check that at least 'code' is correctly passed as
						// parameter and retreive its value
						for (j = 0; j < params.length; j++) {
							if (params[j].equals("code"))
								break;
						}
						if (j == params.length) {
							Log.d(methodSchema, "generateqr: parametro 'code' assente");
							result = new PluginResult(PluginResult.Status.INVALID_ACTION,
									"Missing 'code' parameter in " + methodSchema + "generateqr. Expected format: " + methodSchema
											+ "generateqr?code=xxxxx");
							callbackContext.sendPluginResult(result);
							return false;
						} else
						{
							// GenerateQrCode signals failure by returning an empty string, which
							// the ternary below maps to ERROR.
							String decodedValue = URLDecoder.decode(values[j], "UTF-8");
							String qrCode = GenerateQrCode(decodedValue);
							result = qrCode.equals("") ? new PluginResult(PluginResult.Status.ERROR, "generateqr error!")
									: new PluginResult(PluginResult.Status.OK, qrCode);
						}

						callbackContext.sendPluginResult(result);
						return true;
					}

					// Risultato di errore per metodo non supportato
					Log.d(methodSchema, "Metodo " + methodName + " non supportato");
					// An unknown method name is reported as INVALID_ACTION, yet execute still
					// returns true.
					result = new PluginResult(PluginResult.Status.INVALID_ACTION,
							"Method " + methodName + " not supported");
					callbackContext.sendPluginResult(result);

					return true;
				}

				// Avvio effettivo dell'app
				if (appNamespace.equals("null") || appNamespace.equals("")) {
					if (appSchema.equals("null") || appSchema.equals("")) {
						Log.d("AppLauncher",
								"Chiamata a launchApp: AppNamespace e AppSchema non possono essere contemporaneamente nulli o vuoti");
						result = new PluginResult(PluginResult.Status.INVALID_ACTION,
								"Null argument exception NAMESPACE and APPSCHEMA");
						callbackContext.sendPluginResult(result);
						return false;
					}

					// Avvio con appSchema
					Intent ensuosIntent;
					ensuosIntent = new Intent(Intent.ACTION_VIEW);
					ensuosIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					ensuosIntent.setData(Uri.parse(appSchema));
					// If no activity handles the URI, startActivity throws, and the outer catch
					// sends a generic ERROR and returns false.
					ctx.startActivity(ensuosIntent);
				} else {
					// getLaunchIntentForPackage returns null when the package is not installed or
					// has no launcher activity. Either case sends the user to the store page
					// below.
					Intent launchIntent = ctx.getPackageManager()
							.getLaunchIntentForPackage(appNamespace);
					// Verifica che l'app esista e la lancio
					if (launchIntent != null) {
						if (appSchema.equals("null") || appSchema.equals("")) {
							// Avvio senza appSchema
							launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							ctx.startActivity(launchIntent);
						} else {
							// Avvio con con appSchema
							launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							// Attaching the URI to the package's launch intent lets the launched
							// app read it from getData().
							launchIntent.setData(Uri.parse(appSchema));
							ctx.startActivity(launchIntent);
						}
					}// Se l'app non esiste, mando alla pagina in app market
					else {
						launchIntent = new Intent(Intent.ACTION_VIEW);
						launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// Store details URI for the package. This branch ignores appSchema.
						launchIntent.setData(Uri
								.parse("market://details?id=" + appNamespace));
						ctx.startActivity(launchIntent);
					}
				}
				Log.d("AppLauncher", "AppLauncher OK");
				// OK means startActivity returned without throwing, not that the other app
				// finished starting.
				result = new PluginResult(PluginResult.Status.OK, "");
			}// END CHECK ACTION
			else {
				Log.d("AppLauncher", "Action " + action + " non supportata!");
				result = new PluginResult(PluginResult.Status.INVALID_ACTION,
						"Action " + action + " not supported");
			}
			callbackContext.sendPluginResult(result);
			return true;
		} catch (Exception ex) {
			Log.e("AppLauncher", ex.getMessage());
			callbackContext.sendPluginResult(new PluginResult(
					PluginResult.Status.ERROR, "AppLauncher error!"));
			return false;
		}
	}

	// Decodifica la stringa base64, salva l'immagine come jpg
	// e restituisce il percorso del file nel PluginResult
	private PluginResult savePhoto(String base64) {
		
		PluginResult result;
		try {
			// An empty value, for example from "base64=" in the query, is rejected before any
			// decoding.
			if (base64.equals(""))
				result = new PluginResult(PluginResult.Status.ERROR,
						"Missing base64 string");
			else {
				File photo;

				Log.d("Canvas2ImagePlugin", base64);
				byte[] decodedString = Base64.decode(base64);

				if (null == decodedString) {
					Log.d("Canvas2ImagePlugin", "decodedString == null");
				}

				// BitmapFactory.decodeByteArray returns null when the bytes are not a supported
				// image format, which is handled as its own ERROR just below.
				Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0,
						decodedString.length);
				if (bitmap == null) {
					Log.d("Canvas2ImagePlugin", "bitmap == null");
					result = new PluginResult(PluginResult.Status.ERROR,
							"The image could not be decoded");
				} else {
					// The overload taking a Bitmap writes the file and returns null on any
					// failure.
					photo = savePhoto(bitmap);

					if (photo == null) {
						result = new PluginResult(PluginResult.Status.ERROR,
								"Error while saving image");
					} else {
						// The media scan is broadcast before replying, so gallery apps can list
						// the file. The reply message is the file's absolute path.
						scanPhoto(photo);
						Log.d("AppLauncher", "AppLauncher OK");
						result = new PluginResult(PluginResult.Status.OK,
								photo.toString());
					}
				}
			}
		} catch (Exception ex) {
			Log.d("savePhoto", ex.getMessage());
			result = new PluginResult(PluginResult.Status.ERROR,
					"savePhoto error!");
		}
		return result;
	}

	private PluginResult sendSms(String phonenumber, String message) {
		 PluginResult result;
		 try{
			 // Opens the system SMS composer with the number and body filled in via the "address"
			 // and "sms_body" extras. The OK reply means the composer was started, not that a
			 // message went out.
			 Intent sendIntent = new Intent(Intent.ACTION_VIEW);
			 sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			 sendIntent.setType("vnd.android-dir/mms-sms");
			 sendIntent.putExtra("address", phonenumber);
			 sendIntent.putExtra("sms_body", message);
			 ctx.startActivity(sendIntent);

			 Log.d("sendSms", "sendSms OK");
			 result = new PluginResult(PluginResult.Status.OK, "Sms sent");
		} catch (Exception ex){
			Log.d("SendSms", ex.getMessage());
			result = new PluginResult(PluginResult.Status.ERROR,"SendSms error!");
		}
		
		return result;
	}

	private PluginResult getQueryStringLaunchingParamsFromUrlSchema() {
		 PluginResult result;
		 try{
			 SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
			 Log.d("getQueryStringLaunchingParamsFromUrlSchema", "getQueryStringLaunchingParamsFromUrlSchema OK");
			 // getString returns null when the key is absent, so the OK result then carries no
			 // message string.
			 result = new PluginResult(PluginResult.Status.OK, mPrefs.getString(SP_QUERY_STRING_APP_SCHEMA, null));
		} catch (Exception ex){
			Log.d("getQueryStringLaunchingParamsFromUrlSchema", ex.getMessage());
			result = new PluginResult(PluginResult.Status.ERROR,"getQueryStringLaunchingParamsFromUrlSchema error!");
		}
		
		return result;
	}

	private void scanPhoto(File imageFile) {
		// Broadcasting ACTION_MEDIA_SCANNER_SCAN_FILE with the file URI asks the media scanner to
		// index the new image.
		Intent intent = new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		intent.setData(Uri.fromFile(imageFile));
		cordova.getActivity().sendBroadcast(intent);
	}

	@SuppressLint("NewApi")
	private File savePhoto(Bitmap bmp) {
		FileOutputStream out = null;
		File newFile = null;

		try {
			Calendar c = Calendar.getInstance();
			// Locale.US keeps the digits ASCII whatever the device locale.
			String date = String.format(Locale.US, "%02d%02d%04d%02d%02d%02d", c.get(Calendar.DAY_OF_MONTH),
					c.get(Calendar.MONTH), c.get(Calendar.YEAR),
					c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
					c.get(Calendar.SECOND));

			StringBuilder sb = new StringBuilder();
			sb.append("Amfi_");
			sb.append(date);
			sb.append(".jpg");

			Log.i("Canvas2ImagePlugin", "Android version " + Build.VERSION.RELEASE);
			// Above API 10 the file goes in the public Pictures directory; older devices write to
			// the storage root.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
				newFile = new File(Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_PICTURES), sb.toString());
			} else {
				newFile = new File(
						Environment.getExternalStorageDirectory(), sb.toString());
			}

			out = new FileOutputStream(newFile);
			// The bitmap is always re-encoded as JPEG at quality 100, whatever the format of the
			// decoded input.
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);

			out.flush();
			out.close();
		} catch (Exception e) {
			Log.e("Canvas2ImagePlugin", "An exception occured while saving image: "
					+ e.toString());
			return null;
		}

		return newFile;
	}

	@Deprecated
	private String GenerateQrCode(String qrCodeText) {

		Log.d("AppLauncher", "Generating QRCODE");

		Writer writer = new MultiFormatWriter();
		BitMatrix bitMatrix;
		String base64string = "";
		try {
			Hashtable<EncodeHintType, ErrorCorrectionLevel> hintMap = new Hashtable<EncodeHintType, ErrorCorrectionLevel>();
			hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
			int bitmapImageLength = 240;

			// zxing adds its quiet-zone margin inside the requested size, so the loop below copies
			// the matrix cell by cell into pixels.
			bitMatrix = writer.encode(qrCodeText, BarcodeFormat.QR_CODE, bitmapImageLength,
					bitmapImageLength, hintMap);

			Bitmap bitmap = Bitmap.createBitmap(bitmapImageLength, bitmapImageLength,
					Bitmap.Config.ARGB_8888);
			int[] pixels = new int[bitmapImageLength * bitmapImageLength];

			for (int y = 0; y < bitmapImageLength; y++) {
				// Row-major layout: pixel (x, y) lives at y * 240 + x, which matches the stride
				// passed to setPixels below.
				int offset = y * bitmapImageLength;
				for (int x = 0; x < bitmapImageLength; x++) {
					pixels[offset + x] = bitMatrix.get(x, y) ? 0xff000000 : 0xffFFFFFF;
				}
			}

			bitmap.setPixels(pixels, 0, bitmapImageLength, 0, 0, bitmapImageLength,
					bitmapImageLength);

			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);

			base64string = Base64.encodeBytes(byteArrayOutputStream.toByteArray());

		} catch (Exception e) {
			Log.e("AppLauncher", "ERROR Generating QRCODE");
			e.printStackTrace();
		}

		return base64string;
	}
}
