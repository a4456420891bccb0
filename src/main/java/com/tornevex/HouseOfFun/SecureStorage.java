package com.tornevex.HouseOfFun;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.IllegalFormatException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * Secure storage class that stores values encrypted in the shared preferences.
 *
 * The data security is ensured through the (RSA + AES) encryption/decryption.
 * An AES Key is generated, this AES key will be used to encrypt/decrypt the DATA. The AES key is stored
 * encrypted inside the SharedPrefernace, to encrypt the AES key, RSA algorithm is used with a Public/Private key pair, those keys are
 * generated in the KeyStore of the Android operation system.
 *
 */
public class SecureStorage {
	// private key provider
	private static final String HOF_KEY_PROVIDER = "AndroidKeyStore";
	// key alias
	private static final String HOF_KEY_ALIAS = "HofKeyAlias";
	// shared prefernces file name
	private static final String HOF_SHARED_PREFERENCE_NAME = "HofSecureStorage";
	// Key pair generated or not
	private static final String HOF_KEY_PAIR_GENERATED = "hof_key_pair_generated";
	// Encrypted AES
	private static final String HOF_ENCRYPTED_AES_KEY = "Hof_Encrypted_AES";
	// RSA key alias to be used
	private static final String HOF_RSA_KEY_ALIAS = "Hof_RSA";

	//*********************************************************************************
	//************************     PUBLIC API Methods      ************************
	//*********************************************************************************
	/**
	 * Public API for saving a string in the SecureStorage
	 */
	public static void SaveStringParam(String paramName, String paramValue) {
		// When encryption fails, _encryptData returns null, and SharedPreferences treats putString
		// with null as a removal, so a failed save leaves the old value in place instead. A null
		// paramValue still erases the parameter, because getBytes throws inside the caught block.
		String encrypted = _encryptData(paramValue);
		if (encrypted != null || paramValue == null) {
			_putString(paramName, encrypted);
		}
	}

	/**
	 * Public API for saving an int in the SecureStorage
	 */
	public static void SaveIntParam(String paramName, int paramValue) {
		// convert the integer value into a string and store it
		SaveStringParam(paramName, Integer.valueOf(paramValue).toString());
	}

	/**
	 * Public API for saving a float in the SecureStorage
	 */
	public static void SaveFloatParam(String paramName, float paramValue) {
		// convert the float value into a string and store it
		SaveStringParam(paramName, Float.valueOf(paramValue).toString());
	}

	/**
	 * Public API for saving a double in the SecureStorage
	 */
	public static void SaveDoubleParam(String paramName, double paramValue) {
		// convert the double value into a string and store it
		SaveStringParam(paramName, Double.valueOf(paramValue).toString());
	}

	/**
	 * Public API for saving a long in the SecureStorage
	 */
	public static void SaveLongParam(String paramName, long paramValue) {
		// sanity check
		if (paramName == null) {
			// This only logs, and the save still goes ahead with the null name.
			SentryLogcatAdapter.e("secure_storage", "param can't be null");
		}
		// convert the long value into a string and store it
		try {
			SaveStringParam(paramName, String.format("%d", paramValue));
		} catch (IllegalFormatException e) {
			SentryLogcatAdapter.e("secure_storage", "Error formatting the long value: " + e.getMessage());
		}
	}

	/**
	 * Public API for saving a boolean in the SecureStorage
	 */
	public static void SaveBooleanParam(String paramName, boolean paramValue) {
		// convert the boolean value into a string and store it
		SaveStringParam(paramName, Boolean.valueOf(paramValue).toString());
	}

	/**
	 * Public API for getting a string from the SecureStorage
	 */
	public static String GetStringParam(String paramName, String defaultValue) {
		// param exists ?
		if (IsKeyExist(paramName) == false) {
			return defaultValue;
		}

		// IsKeyExist has already confirmed the key, so defaultValue is not returned from here in
		// practice.
		String value = _getString(paramName, defaultValue);
		value = _decryptData(value);
		// if failed to decrypt the string
		if (value == null) {
			value = "";
		}
		return value;
	}

	/**
	 * Public API for getting an integer from the SecureStorage
	 */
	public static int GetIntParam(String paramName, int defaultValue) {
		// param exists ?
		if (IsKeyExist(paramName) == false) {
			return defaultValue;
		}

		// The key exists at this point, so "" here only means decryption failed. It makes the
		// parse below throw and keeps defaultValue.
		String stringValue = GetStringParam(paramName, "");
		int nValue = defaultValue;
		try {
			nValue = Integer.parseInt(stringValue);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return nValue;
	}

	/**
	 * Public API for getting a float from the SecureStorage
	 */
	public static float GetFloatParam(String paramName, float defaultValue) {
		// param exists ?
		if (IsKeyExist(paramName) == false) {
			return defaultValue;
		}

		String stringValue = GetStringParam(paramName, "");
		float fValue = defaultValue;
		try {
			fValue = Float.parseFloat(stringValue);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return fValue;
	}

	/**
	 * Public API for getting a double from the SecureStorage
	 */
	public static double GetDoubleParam(String paramName, double defaultValue) {
		// param exists ?
		if (IsKeyExist(paramName) == false) {
			return defaultValue;
		}

		String stringValue = GetStringParam(paramName, "");
		double dValue = defaultValue;
		try {
			dValue = Double.parseDouble(stringValue);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dValue;
	}

	/**
	 * Public API for getting a long from the SecureStorage
	 */
	public static long GetLongParam(String paramName, long defaultValue) {
		// param exists ?
		if (IsKeyExist(paramName) == false) {
			return defaultValue;
		}

		String stringValue = GetStringParam(paramName, "");
		long nValue = defaultValue;
		try {
			nValue = Long.parseLong(stringValue);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return nValue;
	}

	/**
	 * Public API for getting a boolean from the SecureStorage
	 */
	public static boolean GetBooleanParam(String paramName, boolean defaultValue) {
		// param exists ?
		if (IsKeyExist(paramName) == false) {
			return defaultValue;
		}

		String stringValue = GetStringParam(paramName, "");
		boolean bValue = defaultValue;
		try {
			// parseBoolean never throws and maps anything but "true" (in any case) to false, so a
			// failed decryption ("") keeps defaultValue, as the other types do.
			if (!stringValue.isEmpty()) {
				bValue = Boolean.parseBoolean(stringValue);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bValue;
	}

	/**
	 * Public API to check if a key exists on the SecureStorage
	 */
	public static boolean IsKeyExist(String paramName) {
		// The preferences file also holds the internal entries hof_key_pair_generated and
		// Hof_Encrypted_AES, so this test returns true for those names as well.
		SharedPreferences sharedPref = HOFActivity.GetHOFActivity().getSharedPreferences(HOF_SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
		return sharedPref.contains(paramName);
	}

	/**
	 * Public API to delete a key from the SecureStorage
	 */
	public static void EraseParam(String paramName) {
		SharedPreferences sharedPref = HOFActivity.GetHOFActivity().getSharedPreferences(HOF_SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
		// param exists
		if (sharedPref.contains(paramName) == false) {
			// Erasing an absent key does nothing, and no editor is opened.
			return;
		}
		SharedPreferences.Editor editor = sharedPref.edit();
		// delete param from the shared pref
		editor.remove(paramName);
		// apply changes
		editor.apply();
	}

	//*********************************************************************************
	//************************     PRVATE METHODS         ************************
	//*********************************************************************************
	/**
	 * Generates a RSA key pair and store it into the keystore if the API level of the android device is 23 or higher
	 */
	private static void _generateKeyPair() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}

		try {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, HOF_KEY_PROVIDER);
			// The padding authorised here must match the RSA/ECB/PKCS1Padding transformation used
			// in _encryptData and _decryptData, because the keystore refuses a padding the key was
			// not created with.
			kpg.initialize(new KeyGenParameterSpec.Builder(HOF_KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setDigests(KeyProperties.DIGEST_SHA256).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1).build());
			kpg.generateKeyPair();
			// set generated key flag to true
			_putBoolean(HOF_KEY_PAIR_GENERATED, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Return the instance of the private key, if the API level is below 23 or if the key pair doesnt exist in the CryptoStore, return null
	 *
	 * @return -The private key stored in the CryptoStore in case the API of the Android device is 23 or higher and the key pair exist in the crypto store
	 *         -Null otherwise
	 */
	private static PrivateKey _getPrivateKey() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return null;
		}

		// key pair generated ?
		if (_getBoolean(HOF_KEY_PAIR_GENERATED, false) == false) {
			_generateKeyPair();
		}

		KeyStore ks = null;
		try {
			ks = KeyStore.getInstance(HOF_KEY_PROVIDER);
			ks.load(null);
			PrivateKey privateKey = null;
			KeyStore.Entry entry = ks.getEntry(HOF_KEY_ALIAS, null);
			// getEntry gives null when the alias is missing, so the instanceof test fails and null
			// is returned. Cipher.init then throws, and the caller returns null.
			if (entry instanceof KeyStore.PrivateKeyEntry) {
				KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry) entry;
				privateKey = keyEntry.getPrivateKey();
			}
			return privateKey;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Return the instance of the public key, if the API level is below 23 or if the key pair doesnt exist in the CryptoStore, return null
	 *
	 * @return -The public key stored in the CryptoStore in case the API of the Android device is 23 or higher and the key pair exist in the crypto store
	 *         -Null otherwise
	 */
	private static PublicKey _getPublicKey() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return null;
		}

		// key pair generated ?
		if (_getBoolean(HOF_KEY_PAIR_GENERATED, false) == false) {
			_generateKeyPair();
		}

		KeyStore ks;
		try {
			ks = KeyStore.getInstance(HOF_KEY_PROVIDER);
			ks.load(null);
			PublicKey publicKey = null;
			KeyStore.Entry entry = ks.getEntry(HOF_KEY_ALIAS, null);
			if (entry instanceof KeyStore.PrivateKeyEntry) {
				KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry) entry;
				publicKey = keyEntry.getCertificate().getPublicKey();
			}
			return publicKey;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Generates the Secret/AES Key
	 *
	 * @return the generated AES key
	 * @throws Exception
	 */
	private static SecretKey generateRandomAESKey() throws Exception {
		KeyGenerator keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES);
		// The 32-byte encoded key fits in a single RSA PKCS1 block for a 2048-bit key, which holds
		// up to 245 bytes.
		keyGen.init(256);
		return keyGen.generateKey();
	}

	/**
	 * Accept a plain text to be encrypted and return the Base64 encoded string.
	 * In case the android sdk version is below 23, AES with the BC provider and a stored AES key is used.
	 * In case the android sdk version is 23 or higher, a random AES key encrypts the data and is itself encrypted with RSA from the Android Key Store.
	 *
	 */
	private static String _encryptData(String strToEncrypt) {
		// The two branches write different formats, and the branch is chosen only by SDK_INT at
		// the moment of the call. A value is readable only by the branch of _decryptData that
		// matches the one that wrote it.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			try {
				HOFActivity hofActivity = HOFActivity.GetHOFActivity();
				_generateKeys(hofActivity);

				SecretKey secretKey = _getAESKey(hofActivity);
				Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
				cipher.init(Cipher.ENCRYPT_MODE, secretKey);
				byte[] encryptedData = cipher.doFinal(strToEncrypt.getBytes());
				return Base64.encodeToString(encryptedData, Base64.DEFAULT);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		try {
			// A fresh AES key is made for every saved value and travels inside that value. On this
			// path nothing besides the value itself is written to the preferences.
			SecretKey aesKey = generateRandomAESKey();
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, aesKey);
			byte[] encryptedData = cipher.doFinal(strToEncrypt.getBytes());

			Cipher rsaCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_RSA + "/" + KeyProperties.BLOCK_MODE_ECB + "/" + KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1);
			rsaCipher.init(Cipher.ENCRYPT_MODE, _getPublicKey());
			byte[] encryptedAESKey = rsaCipher.doFinal(aesKey.getEncoded());

			// combine the encrypted AES key, and the encrypted data
			byte[] combined = new byte[encryptedAESKey.length + encryptedData.length];
			System.arraycopy(encryptedAESKey, 0, combined, 0, encryptedAESKey.length);
			System.arraycopy(encryptedData, 0, combined, encryptedAESKey.length, encryptedData.length);

			return Base64.encodeToString(combined, Base64.DEFAULT);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Accept base64 encoded String to be decrypted. In case the android sdk version is below 23, AES with the keys already generated/stored is used.
	 * In case the android sdk version is 23 or higher, the RSA + AES algorithem with the keys stored in the KeyStore is used.
	 */
	private static String _decryptData(String encryptedStr) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			try {
				HOFActivity hofActivity = HOFActivity.GetHOFActivity();
				_generateKeys(hofActivity);
				SecretKey secretKey = _getAESKey(hofActivity);

				byte[] encryptedData = Base64.decode(encryptedStr, Base64.DEFAULT);
				Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
				cipher.init(Cipher.DECRYPT_MODE, secretKey);
				byte[] decodedData = cipher.doFinal(encryptedData);
				// new String and getBytes both use the platform default charset, so a value
				// decodes to the same text only while both sides use the same charset.
				return new String(decodedData);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		try {
			byte[] combined = Base64.decode(encryptedStr, Base64.DEFAULT);

			// split the combined array again into the encrypted AES key and data
			if (combined.length < 256) {
				throw new IllegalArgumentException("Input data is too short to contain the encrypted key.");
			}
			// The stored layout on API 23 and up is the RSA-wrapped AES key followed by the AES
			// ciphertext, so the split relies on the wrapped key filling exactly the first 256
			// bytes. For example, a 5-character value gives 16 bytes of AES ciphertext, so the
			// decoded array is 272 bytes long.
			byte[] encryptedAESKey = new byte[256]; // RSA 2048-bit key size in bytes
			byte[] encryptedData = new byte[combined.length - encryptedAESKey.length];
			System.arraycopy(combined, 0, encryptedAESKey, 0, encryptedAESKey.length);
			System.arraycopy(combined, encryptedAESKey.length, encryptedData, 0, encryptedData.length);

			Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_RSA + "/" + KeyProperties.BLOCK_MODE_ECB + "/" + KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1);
			cipher.init(Cipher.DECRYPT_MODE, _getPrivateKey());
			byte[] decodedAESBytes = cipher.doFinal(encryptedAESKey);
			// These bytes are the 32-byte encoding produced by generateRandomAESKey in
			// _encryptData.
			SecretKey aesKey = new SecretKeySpec(decodedAESBytes, KeyProperties.KEY_ALGORITHM_AES);

			cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, aesKey);
			byte[] decodedData = cipher.doFinal(encryptedData);
			return new String(decodedData);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Generates RSA and AES keys, RSA used to encrypt the AES key , and the AES key used to encrypt/decrypt the original data
	 */
	public static void _generateKeys(Context context) {
		// AES Key found
		if (_getAESKey(context) != null) {
			// This check unwraps the stored key with RSA, so every call on the older path does a
			// keystore load and an RSA decryption before the data cipher runs.
			return;
		}

		// generate RSA key pair
		_generateRSAKeyPair(context);
		// generate AES key encrypt it with RSA and store it in the shared pref
		_generateAESKey(context);
	}

	/**
	 * Generates RSA key pair inside the keystore
	 */
	private static void _generateRSAKeyPair(Context context) {
		KeyStore keyStore;
		try {
			keyStore = KeyStore.getInstance(HOF_KEY_PROVIDER);
			keyStore.load(null);
			// check if there is a key alias exists
			if (!keyStore.containsAlias(HOF_RSA_KEY_ALIAS)) {
				// Create new key if needed
				Calendar start = Calendar.getInstance();
				Calendar end = Calendar.getInstance();
				// KeyPairGeneratorSpec needs a subject, a serial number and a validity window. The
				// self-signed certificate is valid from now for 30 years.
				end.add(Calendar.YEAR, 30);
				KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context).setAlias(HOF_RSA_KEY_ALIAS).setSubject(new X500Principal("CN=" + HOF_RSA_KEY_ALIAS))
						.setSerialNumber(BigInteger.TEN).setStartDate(start.getTime()).setEndDate(end.getTime()).build();
				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", HOF_KEY_PROVIDER);
				generator.initialize(spec);
				generator.generateKeyPair();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * RSA encrypt the data using the public key stored in the keystore
	 */
	private static byte[] _rsaEncrypt(byte[] secret) throws Exception {
		KeyStore keyStore = KeyStore.getInstance(HOF_KEY_PROVIDER);
		keyStore.load(null);
		// If the entry is absent, getCertificate throws, and _generateAESKey catches it without
		// storing any key.
		KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(HOF_RSA_KEY_ALIAS, null);
		// Encrypt the text
		Cipher inputCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
		inputCipher.init(Cipher.ENCRYPT_MODE, privateKeyEntry.getCertificate().getPublicKey());
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, inputCipher);
		cipherOutputStream.write(secret);
		// close() runs the final cipher step. The RSA output only appears in outputStream after
		// this call.
		cipherOutputStream.close();

		return outputStream.toByteArray();
	}

	/**
	 * RSA decrypt the data using the private key stored in the keystore
	 */
	private static byte[] _rsaDecrypt(byte[] encrypted) throws Exception {
		KeyStore keyStore = KeyStore.getInstance(HOF_KEY_PROVIDER);
		keyStore.load(null);
		KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(HOF_RSA_KEY_ALIAS, null);
		Cipher outputCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
		outputCipher.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());
		CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(encrypted), outputCipher);
		ArrayList<Byte> values = new ArrayList<>();
		int nextByte;
		// The stream is read until it reports -1, so the result holds the whole unwrapped key,
		// which is 16 bytes for keys made by _generateAESKey.
		while ((nextByte = cipherInputStream.read()) != -1) {
			values.add((byte) nextByte);
		}

		byte[] bytes = new byte[values.size()];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = values.get(i);
		}
		return bytes;
	}

	/**
	 * Generate AES key, encrypt it with the RSA public key, and store it in the shared preferences
	 */
	private static void _generateAESKey(Context context) {
		try {
			SharedPreferences preferences = context.getSharedPreferences(HOF_SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
			String encryptedKeyB64 = preferences.getString(HOF_ENCRYPTED_AES_KEY, null);
			// Key does not exist, generate it
			if (encryptedKeyB64 == null) {
				// The older path uses a 16-byte key, which is AES-128. Unlike the API 23 path,
				// this one key is shared by every stored value.
				byte[] key = new byte[16];
				SecureRandom secureRandom = new SecureRandom();
				secureRandom.nextBytes(key);
				byte[] encryptedKey = _rsaEncrypt(key);
				encryptedKeyB64 = Base64.encodeToString(encryptedKey, Base64.DEFAULT);
				SharedPreferences.Editor edit = preferences.edit();
				edit.putString(HOF_ENCRYPTED_AES_KEY, encryptedKeyB64);
				// commit writes synchronously, so the wrapped key is already saved when
				// _generateKeys goes on to read it.
				edit.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Return the AES key needed to encrypt/decrypt the data
	 */
	private static SecretKey _getAESKey(Context context) {
		try {
			SharedPreferences preferences = context.getSharedPreferences(HOF_SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
			String encryptedKeyB64 = preferences.getString(HOF_ENCRYPTED_AES_KEY, null);
			if (encryptedKeyB64 != null) {
				byte[] encryptedKey = Base64.decode(encryptedKeyB64, Base64.DEFAULT);
				byte[] key = _rsaDecrypt(encryptedKey);
				return new SecretKeySpec(key, "AES");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Write a boolean vlaue to thes shared prefs
	 */
	private static void _putBoolean(String paramName, boolean paramValue) {
		SharedPreferences sharedPref = HOFActivity.GetHOFActivity().getSharedPreferences(HOF_SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(paramName, paramValue);
		// apply updates the in-memory map at once and writes to disk later, so a read straight
		// after this sees the new value.
		editor.apply(); // This line is IMPORTANT !!!
	}

	/**
	 * Get a boolean value from the shared prefs
	 */
	private static boolean _getBoolean(String paramName, boolean defaultValue) {
		SharedPreferences sharedPref = HOFActivity.GetHOFActivity().getSharedPreferences(HOF_SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
		if (sharedPref.contains(paramName)) {
			return sharedPref.getBoolean(paramName, defaultValue);
		}
		return defaultValue;
	}

	/**
	 * Write a string to thes shared prefs
	 */
	private static void _putString(String paramName, String paramValue) {
		SharedPreferences sharedPref = HOFActivity.GetHOFActivity().getSharedPreferences(HOF_SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(paramName, paramValue);
		editor.apply(); // This line is IMPORTANT !!!
	}

	/**
	 * Get a string value from the shared prefs
	 */
	private static String _getString(String paramName, String defaultValue) {
		SharedPreferences sharedPref = HOFActivity.GetHOFActivity().getSharedPreferences(HOF_SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
		if (sharedPref.contains(paramName)) {
			return sharedPref.getString(paramName, defaultValue);
		}
		return defaultValue;
	}

}
