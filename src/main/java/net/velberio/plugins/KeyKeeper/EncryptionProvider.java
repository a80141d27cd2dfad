package net.velberio.plugins.KeyKeeper;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.velberio.plugins.DeviceInformation.DeviceIdProvider;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

class EncryptionProvider {
	/*
	 * Model del provider utilizzato per la cifratura/decifratura dei dati
	 */

	private Context mContext;
	private CordovaInterface cordova;
	private CordovaWebView webView;

	private final String TAG = "EncryptionProvider";
	private final Charset UTF8_CHARSET = Charset.forName("UTF-8");

	private final String AES = "AES";
	
	// modalità di costruzione della chiave (mai cambiare questi valori)
	private final String MODE_FROM_INSTANCE_ID = "net.velberio.plugins.KeyKeeper.ModeFromInstanceId"; // da usare di default,
																										// non cambiare
	private final String MODE_FROM_DEVICE_ID = "net.velberio.plugins.KeyKeeper.ModeFromDeviceId";
	private final String MODE_FROM_SHARED_PREFERENCES = "net.velberio.plugins.KeyKeeper.ModeFromSharedPreferences";

	/*
	 * Costruttore che riceve il Context dell'applicazione
	 */
	EncryptionProvider(Context context, CordovaInterface cordova, CordovaWebView webView) {
		mContext = context;
		this.cordova = cordova;
		this.webView = webView;
	}

	String encrypt(String clearText) {
		/*
		 * Cifra il dato in chiaro token passato come argomento. Ritorna la stringa
		 * cifrata con Aes128 ed encodata in Base64.
		 */
		String result = null;

		try {
			// costruisco la chiave partendo dai dati disponibili in mContext
			String key = buildKey(MODE_FROM_INSTANCE_ID);

			// utilizzo Aes128
			Cipher cipher = Cipher.getInstance(AES);
			cipher.init(Cipher.ENCRYPT_MODE, buildAes128Key(key));

			result = Base64.encodeToString(cipher.doFinal(clearText.getBytes(UTF8_CHARSET)), Base64.DEFAULT);
		} catch (Exception e) {
			Log.e(TAG, "Exception in encrypt(): " + e.getMessage());
		}

		return result;
	}

	private String decryptDataWithKey(String cipherText, String dataKey) {
		String clearText = null;

		try {
			// utilizzo Aes128
			Cipher cipher = Cipher.getInstance(AES);
			cipher.init(Cipher.DECRYPT_MODE, buildAes128Key(dataKey));

			byte[] clearTextBytes = cipher.doFinal((Base64.decode(cipherText, Base64.DEFAULT)));
			clearText = new String(clearTextBytes, UTF8_CHARSET);
		} catch (Exception e) {
			Log.e(TAG, "Exception in decryptDataWithKey(): " + e.getMessage());
		}

		return clearText;
	}
	
	String decrypt(String cipherText) {
		/*
		 * Decifra il dato cifrato passato come argomento. Ritorna la stringa in chiaro
		 * decifrata con Aes128.
		 */
		String result = null;

		try {
			// costruisco la chiave partendo dai dati disponibili in mContext
			String key = buildKey(MODE_FROM_INSTANCE_ID);
			result = decryptDataWithKey(cipherText, key);
		} catch (Exception e) {
			Log.w(TAG, "Exception in decrypt()" + e.getMessage());
		}

		return result;
	}
	
	String decryptRecovery(String cipherText) {
		String result = null;

		try {
			String key = null;
			// Provo a ricostruire la chiave
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
				Log.i(TAG, "Version Code <= P. Provo a generare la key mediante deviceId");
				key = buildKey(MODE_FROM_DEVICE_ID);
			} else {
				Log.i(TAG, "Version Code > P. DeviceId non accessibile."
						+ " Provo a ricostruire la key mediante shared preferences");
				key = buildKey(MODE_FROM_SHARED_PREFERENCES);
			}
			
			result = decryptDataWithKey(cipherText, key);
		} catch (Exception e) {
			Log.e(TAG, "Exception in decryptRecovery(): " + e.getMessage());
		}

		return result;
	}
	
	private SecretKeySpec buildAes128Key(String dataKey) {
		SecretKeySpec result = null;
		try {

			// encode della password
			byte[] password = dataKey.getBytes(UTF8_CHARSET);

			// calcola sha1 della password, tronca i bytes eccedenti 16 e
			// crea SecretKeySpec di tipo Aes 128
			byte[] key128 = Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(password), 16);
			result = new SecretKeySpec(key128, AES);
			
		} catch (Exception e) {
			Log.e(TAG, "Exception inside EncryptionProvider");
		}
		return result;
	}

	private String buildKey(final String mode) {
		/*
		 * Costruisce la chiave di cifratura concatenando: 1. Data protection key 2.
		 * identificativo hashed del dispositivo secondo la modalità indicata
		 */
		String keyDataProtection = null; // DataProtectionKey
		try {
			keyDataProtection = GetKeyProvider().GetDataSecurityKey(mContext, true);
		} catch (InstantiationException e) {
			e.printStackTrace();
		}
		String instanceID = null; // InstanceID

		try {
			switch (mode) {
				case MODE_FROM_INSTANCE_ID: // Nuovo metodo di recupero
					instanceID = DeviceIdProvider.getHashedInstanceID();
					break;
				case MODE_FROM_DEVICE_ID: // Vecchio metodo di recupero, usato fino ad Android 9
					instanceID = DeviceIdProvider.getHashedDeviceID(mContext);
					break;
				case MODE_FROM_SHARED_PREFERENCES: // Metodo di recupero alternativo tramite Shared Preferences, da Android 10
					instanceID = DeviceIdProvider.getHashedDeviceIDFromPreferences(mContext);
					break;
				default:
					throw new Exception("Mode non valido: impossibile generare chiave");
			}

		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "Impossibile recuperare Instance ID: " + e.getMessage());
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "Impossibile recuperare Instance ID: " + e.getMessage());
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		return keyDataProtection + instanceID;
	}
	
	private DataProtectionKeyProvider GetKeyProvider() throws InstantiationException
	{
		return DataProtectionKeyProvider.GetInstance(this.cordova, this.webView);
	}
}
