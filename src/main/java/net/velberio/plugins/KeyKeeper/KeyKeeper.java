/*
 * Runs a Cordova plugin whose execute hands each call to the Cordova thread pool and dispatches on
 * the action name. The actions encode and decode text with the data protection key through
 * EncryptionProvider, hash a string, or read and store keys in the account store from
 * DataProtectionKeyProvider. Each branch fills a result string, an optional error message and an
 * optional JSON object, and one block at the end turns those three into the callback status.
 * Decode checks the fingerprint, then the hash, then decrypts, and on an ERROR result falls back
 * to EncryptionProvider's recovery key. initialize must run first, because it builds the context
 * and the provider that every action uses.
 */
package net.velberio.plugins.KeyKeeper;

import android.content.Context;
import android.util.Log;

import net.velberio.plugins.DeviceInformation.AeSimpleSHA1;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Plugin per la gestione centralizzata di alcune operazioni relative alla codifica e decodifica
 * delle chiavi
 */
public class KeyKeeper extends CordovaPlugin {

	private static final String TAG = "KeyKeeper";
	
	private EncryptionProvider encProvider; //modello usato per la cifratura/decifratura dei dati
	private Context mContext; // Context dell'applicazione

	/**
	 * Both getKey/getkey and setKey/setkey are listed because valueOf matches names
	 * case-sensitively, so both spellings are accepted.
	 */
	enum ACTION {
		unknown, getKey, getkey, setKey, setkey, encode, decode, hash;

		/**
		 * Needs an exact constant name. An unknown name or a null name gives unknown, which
		 * execute sends to its default branch and answers with an "empty return" error.
		 */
		public static ACTION fromString(String name) {
			try {
				return ACTION.valueOf(name);
			}
			catch (IllegalArgumentException e) {
				Log.e(TAG, "Unsupported action \"" + name + "\" (" + e.getMessage() + ")");
				return unknown;
			}
			catch (NullPointerException e) {
				Log.e(TAG, "Invalid enum name for action \"" + name + "\" (" + e.getMessage() + ")");
				return unknown;
			}
		}
	}
	/**
	 * Migration and migration both resolve, but getKey and setKey use the raw keyType string as
	 * the account label, so the two spellings read and write different entries.
	 */
	enum KEY_TYPE {
		unknown, crckey, datakey, Migration, migration;

		public static KEY_TYPE fromString(String name) {
			try {
				return KEY_TYPE.valueOf(name);
			}
			catch (IllegalArgumentException e) {
				Log.e(TAG, "Unsupported action \"" + name + "\" (" + e.getMessage() + ")");
				return unknown;
			}
			catch (NullPointerException e) {
				Log.e(TAG, "Invalid enum name for action \"" + name + "\" (" + e.getMessage() + ")");
				return unknown;
			}
		}
	}
	/**
	 * The result string carries both status and payload, so the final block tells them apart by
	 * comparing against these names.
	 */
	enum RESULT {
		DONE,
		ERROR
	}

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {

		super.initialize(cordova, webView);
		mContext = cordova.getActivity().getApplicationContext();
		encProvider = new EncryptionProvider(mContext, cordova, webView);
	}

	/**
	 * Always returns true, so an unsupported action is reported only through the callback, never
	 * through the return value.
	 */
	@Override
	public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {

		cordova.getThreadPool().execute(new Runnable() {

			@Override
			public void run() {
				try {

					String result = null;
					String errorMessage = null;
					JSONObject resultJSON = null;
					// getString(0) throws a JSONException when args is empty, and the outer catch
					// turns it into an ERROR carrying the exception message.
					String keyType = args.getString(0);
					// tutte le action lavorano sul KeyType specificato dal primo argomento
					if (isNullOrEmptyString(keyType)) {
						Log.d(TAG, "Sending INVALID_ACTION result");
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "KeyKeeper always requires at least 1st argument"));
						return;
					}

					switch (ACTION.fromString(action)) {
						case encode: {
							Log.d(TAG, "Requested string encoding with Key Type " + keyType);
							// encode needs [keyType, clearText].
							if (args.length() < 2) {
								throw(new Exception("Key value missing"));
							}
							switch (KEY_TYPE.fromString(keyType)) {
								case datakey: {
									String clearText = args.getString(1);
									if (isNullOrEmptyString(clearText)) {
										throw(new Exception("Clear text is null"));
									}
									// una nuova data protection key viene sempre generata
									GetKeyProvider().GenerateNewDataSecurityKey(mContext);

									// genera il cypherText, lo hash ed il fingerprint della chiave utilizzata per la cifratura
									String cypherText = encProvider.encrypt(clearText);
									// The hash is SHA1 of the Base64 ciphertext, encrypted with
									// the same key. decode recomputes SHA1 over args[1] and
									// compares it with the decrypted args[2].
									String hash = encProvider.encrypt(AeSimpleSHA1.SHA1(cypherText));
									String fingerprint = GetKeyProvider().GetDataSecurityKeyFingerprint(mContext);

									// costruisce la stringa JSON per la callback
									resultJSON = new JSONObject();
									resultJSON.put("data", cypherText);
									resultJSON.put("hash", hash);
									resultJSON.put("fingerprint", fingerprint);

									// DONE together with resultJSON makes the final block send OK
									// with {data, hash, fingerprint}.
									result = RESULT.DONE.toString();
									break;
								}
								default:
									throw (new Exception("Cannot encode data with key type " + keyType));
							}
							break;
						}
						case decode: {
							Log.d(TAG, "Requested string decoding with Key Type " + keyType);
							if (args.length() < 2) {
								throw(new Exception("Text to decode missing"));
							}

							switch (KEY_TYPE.fromString(keyType)) {
								case datakey: {
									// The expected layout is [keyType, data, hash, fingerprint].
									// This break leaves the switch before the recovery step, so an
									// invalid call never tries recovery.
									if (args.length() < 4) {
										// missing data or fingerprint for existing data
										Log.d(TAG, "Error in plugin call: missing hash or fingerprint");
										result = RESULT.ERROR.toString();
										errorMessage = "InvalidDecodeCall";

										resultJSON = new JSONObject();
										resultJSON.put("code", errorMessage);
										resultJSON.put("message", "Invalid decode call");
										break;
									}

									String data = args.getString(1);
									// chiave fingerprint passata con la decodifica
									String dataFingerprint = args.getString(3);

									// Empty data gives result "", which is neither ERROR nor DONE,
									// so the final block sends OK with an empty string.
									if (isNullOrEmptyString(data)) {
										result = "";
										break;
									}
									
									// An empty or "null" fingerprint skips the check, so data
									// without a fingerprint is accepted. A missing or different
									// key fingerprint breaks out before any hash check or
									// recovery.
									boolean validFingerprint = true;
									/*
									 * FINGERPRINT
									 * Check del data fingerprint
									 * Il dato si considera valido se:
									 * 1. non ho fingerprint nel dato da decodificare
									 * 2. ho fingerprint nel dato da decodificare ed è uguale a quello attuale
									 * In tutti gli altri casi il dato non è valido, il fingerprint non è valido e
									 * si interrompe l'esecuzione del codice
									 */
									// fingerprint della chiave di cifratura applicata
									String keyFingerprint = GetKeyProvider().GetDataSecurityKeyFingerprint(mContext);
									// controllo del fingerprint, se passato
									if (!isNullOrEmptyString(dataFingerprint)) {
										if (keyFingerprint == null) {
											Log.d(TAG, "Fingerprint not found");
											result = RESULT.ERROR.toString();
											resultJSON = new JSONObject();
											resultJSON.put("code", "FingerprintNotFound");
											resultJSON.put("message", "Fingerprint not found; data length: " + data.length() + ""
													+ dataFingerprint);
											validFingerprint = false;
											errorMessage = "FingerprintNotFound";
										} else if (!keyFingerprint.equals(dataFingerprint)) {
											Log.d(TAG, "Fingerprint mismatch");
											result = RESULT.ERROR.toString();
											resultJSON = new JSONObject();
											resultJSON.put("code", "FingerprintMismatch");
											resultJSON.put("message", "Fingerprint mismatch; data length: " + data.length() + ""
													+ dataFingerprint);
											validFingerprint = false;
											errorMessage = "FingerprintMismatch";
										}
									}

									if (!validFingerprint) {
										break;
									}
									
									/*
									 * HASH
									 * Check del data hash
									 * Lo SHA1 del dato è verificato con l'hash passato nella decodifica
									 */
									Log.d(TAG, "Fingerprint is OK");
									
									// decripto l'hash passato al comando per verificare più in la
									String cypherHash = args.getString(2);
									
									// decrypt returns null when the key cannot be built or the
									// cipher rejects the input.
									String hash = encProvider.decrypt(cypherHash);
									String hashCheck = AeSimpleSHA1.SHA1(data);

									Log.d(TAG, "cypherHash: " + cypherHash);
									Log.d(TAG, "hash: " + hash);
									Log.d(TAG, "hashCheck: " + hashCheck);
									// check degli hash
									if (cypherHash != null && hash == null) {
										Log.d(TAG, "Invalid Hash");
										result = RESULT.ERROR.toString();
										errorMessage = "InvalidHash";

										resultJSON = new JSONObject();
										resultJSON.put("code", errorMessage);
										resultJSON.put("message", "Invalid hash; data length: " + data.length());
									}
									else if (!hash.equals(hashCheck)) {
										Log.d(TAG, "Hash mismatch");
										result = RESULT.ERROR.toString();
										errorMessage = "HashMismatch";

										resultJSON = new JSONObject();
										resultJSON.put("code", errorMessage);
										resultJSON.put("message", "Hash mismatch; data length: " + data.length());
									} else {
										// Decryption with the current key is tried only after the
										// hash matches. A null result becomes InvalidData.
										result = encProvider.decrypt(data);
										if(result == null) {
											Log.d(TAG, "Can't decrypt cypher text");
											result = RESULT.ERROR.toString();
											errorMessage = "InvalidData";

											resultJSON = new JSONObject();
											resultJSON.put("code", errorMessage);
											resultJSON.put("message", "Invalid data; data length: " + data.length());
										}
									}
									
									// Runs after InvalidHash, HashMismatch or InvalidData.
									// decryptRecovery rebuilds the key from the device ID on
									// Android 9 or lower, or from shared preferences above that.
									// On success, result becomes DONE with code
									// DataRetrievedWithRecoveryProcedure and the clear text under
									// "data". On failure, the earlier error JSON is kept.
									if(result.equals(RESULT.ERROR.toString())) {
										Log.d(TAG, "Decryption error - Trying recovery procedure to retrieve data");
										
										// provo a recuperare il dato
										String clearText = encProvider.decryptRecovery(data);
										if (clearText == null) {
											Log.d(TAG, "Recovery procedure failed. Unable to retrieve data");
										} else {
											Log.d(TAG, "Recovery procedure completed. Data retrieved successfully");
											result = RESULT.DONE.toString();

											resultJSON = new JSONObject();
											resultJSON.put("code", "DataRetrievedWithRecoveryProcedure");
											resultJSON.put("data", clearText);
										}
									}
									break;
								}
								default:
									throw (new Exception("Cannot decode data with key type " + keyType));
							}
							break;
						}
						case hash: {
							Log.d(TAG, "Requested string hashing");
							// The hash action takes its input from the key-type slot args[0]. The
							// SHA1 string is neither DONE nor ERROR, so it is sent as OK.
							String stringToBeHashed = keyType;
							result = AeSimpleSHA1.SHA1(stringToBeHashed);
							break;
						}
						case getKey:
						case getkey: {
							switch (KEY_TYPE.fromString(keyType)) {
								case Migration:
								case migration: {
									Log.d(TAG, keyType + " Key requested");
									// GetOrInitKeyStore is called even for a read, but
									// GetKeyFromAccount only looks the account up. A missing
									// account or label gives ERROR with a null errorMessage, and
									// so an ERROR callback with no message.
									String key = GetKeyProvider().GetOrInitKeyStore(mContext).GetKeyFromAccount(keyType);
									if (isNullOrEmptyString(key)) {
										result = RESULT.ERROR.toString();
									} else {
										result = key;
									}
									break;
								}
								case datakey: {
									// The data protection key is never returned to the caller.
									throw(new Exception("Data Security Key cannot be read"));
								}
								case crckey: {
									Log.d(TAG, keyType + " Key requested");
									result = GetCrcKey();
									break;
								}
								default:
									throw (new Exception("Cannot get unsupported key type " + keyType));
							}
							break;
						}
						case setKey:
						case setkey: {
							switch (KEY_TYPE.fromString(keyType)) {
								// Only these two types are refused. Every other keyType, unknown
								// names included, stores args[1] under the keyType label.
								case crckey:
								case datakey: {
									throw(new Exception(keyType + " key cannot be set"));
								}
								default: {
									if (args.length() < 2) {
										throw(new Exception("Key value missing"));
									}
									String keyValue = args.getString(1);
									if (isNullOrEmptyString(keyValue)) {
										throw(new Exception("Key value is null"));
									}
									// The account is created on first store if it does not exist
									// yet.
									GetKeyProvider().GetOrInitKeyStore(mContext).StoreKeyInOrCreateAccount(keyType, keyValue);
									result = RESULT.DONE.toString();
									break;
								}
							}
							break;
						}
						default: {
							Log.d(TAG, "Ignoring unsupported action \"" + action + "\"");
							break;
						}
					}

					// risultato dell'esecuzione
					if (result == null) {
						if (resultJSON != null) {
							Log.d(TAG, "Sending OK response with JSON result");
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, resultJSON));
						} else {
							Log.d(TAG, "Sending ERROR result");
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "empty return"));
						}
					} else if (result.equals(RESULT.ERROR.toString())) {
						Log.d(TAG, "Sending ERROR due to error result");
						if (resultJSON != null) {
							Log.d(TAG, "Sending ERROR response with JSON result");
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, resultJSON));
						} else {
							Log.d(TAG, "Sending ERROR response with errorMessage");
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, errorMessage));
						}
					} else if (result.equals(RESULT.DONE.toString())) {
						if (resultJSON != null) {
							Log.d(TAG, "Sending OK response with JSON result");
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, resultJSON));
						} else {
							Log.d(TAG, "Sending OK response");
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
						}
					} else {
						Log.d(TAG, "Sending OK response");
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
					}

				}
				catch (Exception e) {
					// Catches thrown validation errors, JSON errors and InstantiationException
					// from GetKeyProvider, and reports each as an ERROR with the exception
					// message.
					Log.d(TAG, "Sending ERROR result due to internal exception" + e.getMessage());
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage()));
				}
			}
		});

		return true;

	}
	/**
	 * Fetches the provider through GetInstance on every call, using the cordova and webView fields
	 * set by initialize.
	 */
	private DataProtectionKeyProvider GetKeyProvider() throws InstantiationException
	{
		return DataProtectionKeyProvider.GetInstance(this.cordova, this.webView);
	}

	/**
	 * The literal "null" counts as empty, because org.json's getString returns "null" for a JSON
	 * null element.
	 */
	private boolean isNullOrEmptyString(String string) {
		return string == null || string.isEmpty() || string.equals("null");
	}

	private String GetCrcKey() {
		return transform(new byte[] {});
	}
	/**
	 * Builds a String from the bytes returned by CiceroEvaluator.get, using the platform default
	 * charset. Any exception is swallowed, and the method then returns "".
	 */
	private String transform(byte[] token) {

		String result = "";
		try {
			byte[] transformedToken = CiceroEvaluator.get(token, new byte[] {});
			result = new String(transformedToken);
		}
		catch (Exception e) {
		}

		return result;
	}

}
