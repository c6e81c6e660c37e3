package com.aldalin.dlpaysdk.encryutil;

import com.aldalin.dlpaysdk.javabase64.Base64Utils;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA with the server's public key (Base64 X.509), in blocks: PKCS#1 padding takes 11 bytes of
 * each block, so a 1024-bit key encrypts 117 bytes into 128.
 */
public class RSAUtil {
	private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

	public static byte[] encryptByPublicKey(byte[] data, String publicKey) throws Exception {
		// PKCS#1 padding takes 11 bytes of each block, so a 1024-bit key takes 117 bytes of input
		// per block.
		return doFinal(Cipher.ENCRYPT_MODE, data, publicKey, 11);
	}

	/**
	 * Opens what the server encrypted with its private key.
	 */
	public static byte[] decryptByPublicKey(byte[] data, String publicKey) throws Exception {
		// Ciphertext is read in whole blocks with no padding subtracted: 128 bytes each for a
		// 1024-bit key.
		return doFinal(Cipher.DECRYPT_MODE, data, publicKey, 0);
	}

	private static byte[] doFinal(int mode, byte[] data, String publicKey, int padding) throws Exception {
		RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(Base64Utils.decode(publicKey)));
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, key);
		// For a 1024-bit modulus, (1024 + 7) / 8 = 128, and 128 - 11 = 117 when encrypting. 300
		// bytes then go as 117 + 117 + 66 and come out as 384.
		int block = (key.getModulus().bitLength() + 7) / 8 - padding;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Empty data runs no block and yields an empty array.
		for (int offset = 0; offset < data.length; offset += block) {
			out.write(cipher.doFinal(data, offset, Math.min(block, data.length - offset)));
		}
		return out.toByteArray();
	}
}
