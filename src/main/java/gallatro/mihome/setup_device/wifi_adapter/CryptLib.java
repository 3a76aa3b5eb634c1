/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS7 padding, using Base64 text for the
 * ciphertext, and adds MD5 and SHA-256 hex helpers and a random hex IV generator. encrypt and
 * decrypt both go through encryptDecrypt. On each call it rebuilds the 16-byte key and IV arrays
 * from the UTF-8 bytes of the given strings and reinitialises the shared Cipher. Because the
 * Cipher and those arrays are instance fields, one instance should not be used by two threads at
 * once.
 */
package gallatro.mihome.setup_device.wifi_adapter;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptLib
{
    Cipher _cx;
    byte[] _key, _iv;

    public CryptLib() throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        _cx = Cipher.getInstance("AES/CBC/PKCS7Padding");
        // The 16-byte sizes fix AES-128 and a 16-byte IV; longer key or IV strings are cut to 16
        // bytes and shorter ones are zero-filled.
        _key = new byte[16]; // AES-128
        _iv = new byte[16];
    }

    public static final String md5(String s)
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(s.getBytes());
            //parse the result to a byte[]
            byte[] digest = md.digest();

            StringBuilder ret = new StringBuilder();
            // Iterating with an int widens each byte with its sign, so & 0xff brings it back to
            // 0..255. For example, byte -1 becomes 255 and then "ff", and 0x0a is padded by the
            // loop to "0a".
            for(int b: digest)
            {
                String hex = Integer.toHexString(b & 0xff);
                while (hex.length() < 2)
                    hex = "0" + hex;
                ret.append(hex);
            }
            return ret.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        // Reached only when the MD5 algorithm is unavailable.
        return "";
    }

    private String encryptDecrypt(String textToEncryptDecrypt, String secretKey, EncryptMode encryptMode, String initVector) throws UnsupportedEncodingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {

        String result = "";
        // wrap key data in Key/IV specs to pass to cipher
        int keyLen = secretKey.getBytes("UTF-8").length;
        // The copy length is capped at 16. A 20-byte key keeps its first 16 bytes, and a 10-byte
        // key fills bytes 0 to 9 with the rest left zero.
        keyLen = secretKey.getBytes("UTF-8").length > _key.length ? _key.length : keyLen;

        int ivLen = initVector.getBytes("UTF-8").length;
        ivLen = initVector.getBytes("UTF-8").length > _iv.length ? _iv.length : ivLen;

        // Fresh arrays keep bytes from a longer earlier key or IV from surviving when a shorter
        // one is copied over them.
        _key = new byte[_key.length];
        _iv = new byte[_iv.length];
        System.arraycopy(secretKey.getBytes("UTF-8"), 0, _key, 0, keyLen);
        System.arraycopy(initVector.getBytes("UTF-8"), 0, _iv, 0, ivLen);

        SecretKeySpec keySpec = new SecretKeySpec(_key, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(_iv);
        // encrypt the text
        if (encryptMode.equals(EncryptMode.ENCRYPT)) {
            _cx.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            byte[] encrypted = _cx.doFinal(textToEncryptDecrypt.getBytes("UTF-8"));
            // Base64.DEFAULT inserts line breaks; removing them yields a single-line string.
            result = Base64.encodeToString(encrypted, Base64.DEFAULT).replace("\n","");
        }

        if (encryptMode.equals(EncryptMode.DECRYPT)) {
            _cx.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            // The input must be Base64. A wrong key, a wrong IV or damaged data usually shows up
            // as a BadPaddingException from doFinal. The plaintext is decoded with the platform
            // default charset.
            byte[] binary = Base64.decode(textToEncryptDecrypt.getBytes(), Base64.DEFAULT);
            byte[] decryptedTextBytes = _cx.doFinal(binary);
            result = new String(decryptedTextBytes);
        }

        return result;
    }

    public static String SHA256 (String text, int iv_length)
            throws NoSuchAlgorithmException, UnsupportedEncodingException {

        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(text.getBytes("UTF-8"));
        byte[] digest = md.digest();

        StringBuffer hexString = new StringBuffer();
        for (byte aMessageDigest : digest) {
            hexString.append(String.format("%02x", aMessageDigest));
        }
        // The digest is 64 lowercase hex characters, cut to iv_length. For example, iv_length 16
        // gives 16 ASCII characters, which is exactly the 16-byte IV that encryptDecrypt uses. A
        // length above 64 returns the whole string.
        return iv_length>hexString.toString().length()?hexString.toString():hexString.toString().substring(0,iv_length);
    }

    public String encrypt(String textToEncrypt, String secretKey, String iv)
            throws InvalidKeyException,
            UnsupportedEncodingException,
            InvalidAlgorithmParameterException,
            IllegalBlockSizeException,
            BadPaddingException
    {
        return encryptDecrypt(textToEncrypt, secretKey, EncryptMode.ENCRYPT, iv);
    }

    public String decrypt(String textToDecrypt, String secretKey, String iv)
            throws InvalidKeyException,
            UnsupportedEncodingException,
            InvalidAlgorithmParameterException,
            IllegalBlockSizeException,
            BadPaddingException
    {
        return encryptDecrypt(textToDecrypt, secretKey, EncryptMode.DECRYPT, iv);
    }

    public static String generateRandomIV(int iv_length)
    {
        SecureRandom ranGen = new SecureRandom();
        // Always 16 random bytes, so the result has at most 32 hex characters; %02x on a negative
        // byte prints its unsigned two-digit form.
        byte[] aesKey = new byte[16];
        ranGen.nextBytes(aesKey);
        StringBuffer hexString = new StringBuffer();
        for (byte aMessageDigest : aesKey) {
            hexString.append(String.format("%02x", aMessageDigest));
        }
        return iv_length>hexString.toString().length()?hexString.toString():hexString.toString().substring(0,iv_length);
    }

    private enum EncryptMode
    {
        ENCRYPT,DECRYPT;
    }

}
