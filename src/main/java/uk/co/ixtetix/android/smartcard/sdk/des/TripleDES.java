/*
 * Encrypts and decrypts byte arrays with Triple DES through the JCA. Each call builds a DESede key
 * from the raw key bytes with SecretKeyFactory, sets up a new Cipher and runs one doFinal over the
 * whole input. The two-argument methods use the provider's default mode and padding for the plain
 * "DESede" transformation, and the three-argument encrypt uses CBC with PKCS5 padding and an IV
 * supplied by the caller.
 */
package uk.co.ixtetix.android.smartcard.sdk.des;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class TripleDES {
	public static byte[] decrypt(byte[] data, byte[] keyBytes) throws Exception {

		byte[] retValue = null;

		// DESedeKeySpec needs at least 24 key bytes and reads only the first 24; a null or shorter
		// array makes this constructor throw InvalidKeyException.
		DESedeKeySpec keySpec = new DESedeKeySpec(keyBytes);
		SecretKeyFactory skf;

		skf = SecretKeyFactory.getInstance("DESede");


		Cipher cipher = Cipher.getInstance("DESede");

		SecretKey key = skf.generateSecret(keySpec);

		try {
			cipher.init(Cipher.DECRYPT_MODE, key);
			retValue = cipher.doFinal(data);
		} catch (Exception e) {
			throw e;
		}
		;
		return retValue;
	}

	public static byte[] encrypt(byte[] data, byte[] keyBytes) throws Exception {
		byte[] retValue = new byte[data.length];

		DESedeKeySpec keySpec = new DESedeKeySpec(keyBytes);
		SecretKeyFactory skf;
		skf = SecretKeyFactory.getInstance("DESede");


		Cipher cipher;
		cipher = Cipher.getInstance("DESede");

		SecretKey key = skf.generateSecret(keySpec);

		try {
			cipher.init(Cipher.ENCRYPT_MODE, key);
			retValue = cipher.doFinal(data);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return retValue;
	}

	public static byte[] encrypt(byte[] data, byte[] keyBytes, byte[] ivKeyBytes)
			throws Exception {
		byte[] retValue = new byte[data.length];

		DESedeKeySpec keySpec = new DESedeKeySpec(keyBytes);
		SecretKeyFactory skf;
		skf = SecretKeyFactory.getInstance("DESede");

		Cipher cipher;
		// PKCS5 padding rounds the output up to the next multiple of the 8-byte block, so 10 input
		// bytes give 16 and 16 input bytes give 24.
		cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");

		SecretKey key = skf.generateSecret(keySpec);

		// The IV must be 8 bytes long, the DES block size, for init to accept it in CBC mode.
		IvParameterSpec ivSpec = new IvParameterSpec(ivKeyBytes);

		try {
			cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
			retValue = cipher.doFinal(data);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return retValue;
	}
}
