/*
 * Encrypts and decrypts command strings with AES in ECB mode with PKCS5 padding, keyed by the
 * salt's UTF-8 bytes; encrypt returns Base64 text and decrypt reverses it.
 */
package weaver.monitor.robot.core.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 告警中心与机器人之间的命令加解密：AES，密钥为 16 位盐值，密文为 Base64
 */
public class AESCoder {

	private static final String ALGORITHM = "AES/ECB/PKCS5Padding";

	private static Cipher cipher(int mode, String salt) throws Exception {
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		// The salt's UTF-8 bytes must number 16, 24 or 32, or init throws; a non-ASCII character
		// counts as several bytes.
		cipher.init(mode, new SecretKeySpec(salt.getBytes(StandardCharsets.UTF_8), "AES"));
		return cipher;
	}

	public static String encrypt(String content, String salt) throws Exception {
		byte[] bytes = cipher(Cipher.ENCRYPT_MODE, salt).doFinal(content.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(bytes);
	}

	public static String decrypt(String content, String salt) throws Exception {
		// The input is trimmed first, so a trailing newline does not break Base64 decoding.
		byte[] bytes = cipher(Cipher.DECRYPT_MODE, salt).doFinal(Base64.getDecoder().decode(content.trim()));
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
