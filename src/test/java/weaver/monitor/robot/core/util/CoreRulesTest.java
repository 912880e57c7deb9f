/*
 * Checks two core helpers on their own: AESCoder must turn text, including Chinese characters,
 * into a different ciphertext that only the same salt turns back, and UtilShell.doLinuxShell must
 * run a command list and join its stdout and stderr lines with the given separator in the order
 * they were printed. It must also end a command at its time limit and still return what that
 * command printed before.
 */
package weaver.monitor.robot.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CoreRulesTest {

	@Test
	void aesRoundTripAndWrongSalt() throws Exception {
		String salt = "Xk3pQ9wLm2Zr7Tb5";
		String secret = AESCoder.encrypt("getCpu 中文", salt);
		assertNotEquals("getCpu 中文", secret);
		assertEquals("getCpu 中文", AESCoder.decrypt(secret, salt));
		// Decryption with another salt, or of input that is not Base64, must throw rather than
		// return text.
		assertThrows(Exception.class, () -> AESCoder.decrypt(secret, "0000000000000000"));
		assertThrows(Exception.class, () -> AESCoder.decrypt("not base64 !", salt));
	}

	@Test
	void shellJoinsOutputAndErrorLinesWithTheSeparator() {
		String out = UtilShell.getInstance().doLinuxShell(Arrays.asList("sh", "-c", "echo a; echo b 1>&2; echo c"), null, "#monitor#",
				5000, "join");
		assertEquals("a#monitor#b#monitor#c", out);
		assertEquals("12", UtilShell.getInstance().doLinuxShell(Arrays.asList("sh", "-c", "echo 1; echo 2"), null, "", 5000, null));
	}

	@Test
	void shellKillsACommandThatOutlivesItsTimeout() {
		long start = System.currentTimeMillis();
		String out = UtilShell.getInstance().doLinuxShell(Arrays.asList("sh", "-c", "echo started; sleep 30"), null, "", 1000, "timeout");
		// The 10-second bound is well above the 1-second limit but far below the 30-second sleep,
		// so the test fails only if the sleep is waited out.
		assertTrue(System.currentTimeMillis() - start < 10000);
		assertEquals("started", out);
	}
}
