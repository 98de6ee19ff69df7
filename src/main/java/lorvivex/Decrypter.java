package lorvivex;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Turns a stored password (the Base64 text of its AES-128 ciphertext, ECB with PKCS#5 padding)
 * back into the plain password. The README shows how to make such a value with openssl.
 */
public class Decrypter {

    private static final byte[] KEY = {
        (byte) 0x39, (byte) 0x16, (byte) 0xd6, (byte) 0x12, (byte) 0xdf, (byte) 0x57, (byte) 0x82, (byte) 0x8f,
        (byte) 0xc6, (byte) 0x74, (byte) 0x1f, (byte) 0x72, (byte) 0x32, (byte) 0x1e, (byte) 0x21, (byte) 0xda
    };

    public static String decrypt(String strEncrypted) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        return new String(cipher.doFinal(Base64.getDecoder().decode(strEncrypted.trim())), StandardCharsets.UTF_8);
    }
}
