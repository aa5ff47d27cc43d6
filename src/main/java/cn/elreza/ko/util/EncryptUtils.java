package cn.elreza.ko.util;

import android.text.TextUtils;
import android.util.Base64;

import cn.elreza.ko.log.Logger;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The encoding that the app and its servers share for the data= parameter and the reply:
 * AES-128/CBC/PKCS5Padding under KEY, a random 16-byte IV put before the cipher text, the whole in
 * Base64 (no line breaks) of UTF-8 text. Also MD5 and SHA-1 digests as lower-case hex.
 */
public class EncryptUtils {

    private static final Logger  LOG     = Logger.getLogger(EncryptUtils.class);
    private static final Charset UTF8    = Charset.forName("UTF-8");
    private static final String  CIPHER  = "AES/CBC/PKCS5Padding";
    private static final int     IV_SIZE = 16;
    /** The key shared with the project's servers. */
    private static final byte[]  KEY     = "cn.elreza.ko.net".getBytes(UTF8);

    public static String encrypt(String pPlain) throws Exception {
        if (pPlain == null) {
            return null;
        }
        byte[] iv = new byte[IV_SIZE];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(pPlain.getBytes(UTF8));
        byte[] out = new byte[IV_SIZE + body.length];
        System.arraycopy(iv, 0, out, 0, IV_SIZE);
        System.arraycopy(body, 0, out, IV_SIZE, body.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /** Returns null for null or empty input; throws when the text is not in this encoding. */
    public static String decrypt(String pEncrypted) throws Exception {
        if (TextUtils.isEmpty(pEncrypted)) {
            return null;
        }
        byte[] in = Base64.decode(pEncrypted.trim(), Base64.NO_WRAP);
        if (in.length <= IV_SIZE) {
            throw new IllegalArgumentException("Encrypted text too short");
        }
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(in, 0, IV_SIZE));
        return new String(cipher.doFinal(in, IV_SIZE, in.length - IV_SIZE), UTF8);
    }

    public static String md5(String pText) {
        return digest("MD5", pText);
    }

    public static String sha1(String pText) {
        return digest("SHA-1", pText);
    }

    private static String digest(String pAlgorithm, String pText) {
        if (pText == null) {
            return null;
        }
        try {
            return toHex(MessageDigest.getInstance(pAlgorithm).digest(pText.getBytes(UTF8)));
        } catch (Exception e) {
            LOG.e("digest " + pAlgorithm, e);
            return null;
        }
    }

    static String toHex(byte[] pBytes) {
        StringBuilder sb = new StringBuilder(pBytes.length * 2);
        for (byte b : pBytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}
