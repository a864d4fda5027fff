/*
 * Builds an AES/CBC cipher from Base64 key and IV strings and uses it in both directions. The
 * set-number overloads just pick entries from KEYS and IVS. Failures inside encryption or
 * decryption are printed and turned into null, while getMD5String throws instead.
 */
package com.alvilix.common.rpc;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Request parameter encryption: AES/CBC/PKCS5 over UTF-8 text, carried as standard Base64.
 * Keys and IVs are given as Base64; an IV longer than 16 bytes uses its first 16.
 * Built-in key sets (README): 1 = the login pair, 2 = the JS-bridge pair of BaseConstant;
 * IV set 0 is sixteen zero bytes.
 */
public class ServiceRequestHelper {
	static final String[] KEYS = { null,
			"73nhV45EDXte4Gpo82RYuOaO0SRi/svUi9hqk9Q5ZXE=",
			"llXygjP8nKtTSu616c5MlGMSyjqcERpoM/Btzp3NNU0=" };
	static final String[] IVS = { "AAAAAAAAAAAAAAAAAAAAAA==",
			"SvdUPui2njAPI3NU9Uw9mr9L9K0jrN9fG5H/fx1m69w=",
			"tnuYr+acysTSCwoHsmhoCiAaM23QJ3oKbm0vXybzhYc=" };

	public static String encryptParam(String plain, int keySet, int ivSet) {
		// keySet and ivSet are independent. An index outside the arrays throws before the try;
		// KEYS[0] is null, which fails inside the try and yields null.
		return encryptParam(plain, KEYS[keySet], IVS[ivSet], 0);
	}

	/** Returns null when the key or IV cannot be used. */
	public static String encryptParam(String plain, String keyB64, String ivB64, int flags) {
		try {
			byte[] data = cipher(Cipher.ENCRYPT_MODE, keyB64, ivB64).doFinal(plain.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(data);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String decryptParam(String cipherB64, int keySet) {
		// Here one number picks both entries, so set 2 uses KEYS[2] with IVS[2].
		return decryptParam(cipherB64, KEYS[keySet], IVS[keySet]);
	}

	/** Returns null when the text, key or IV cannot be used. */
	public static String decryptParam(String cipherB64, String keyB64, String ivB64) {
		try {
			// trim drops surrounding whitespace, such as a trailing newline, that the Base64
			// decoder would reject.
			byte[] data = Base64.getDecoder().decode(cipherB64.trim());
			return new String(cipher(Cipher.DECRYPT_MODE, keyB64, ivB64).doFinal(data), StandardCharsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	static Cipher cipher(int mode, String keyB64, String ivB64) throws Exception {
		byte[] key = Base64.getDecoder().decode(keyB64);
		// copyOf cuts a longer IV to 16 bytes and pads a shorter one with zero bytes; the key must
		// decode to 16, 24 or 32 bytes, or init throws.
		byte[] iv = Arrays.copyOf(Base64.getDecoder().decode(ivB64), 16);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher;
	}

	/** Lower-case hex MD5 of the UTF-8 text. */
	public static String getMD5String(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			// For a byte argument, %x formats the unsigned value, so -1 gives "ff" and the 16-byte
			// digest becomes 32 characters.
			for (byte b : digest)
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
