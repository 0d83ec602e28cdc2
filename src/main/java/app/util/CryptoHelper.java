/*
 * Converts strings to uppercase hex of AES-CBC ciphertext masked with a repeating XOR key, and
 * back again. encryptAes encrypts, masks and hex-encodes; decryptAes hex-decodes, unmasks and
 * decrypts. Both print any exception and return null.
 */
package app.util;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoHelper {
    private static String xorKey = "YOUR_XOR_KEY_16B";
    public static String defaultIv = "YOUR_AES_IV_16BY";
    public static String defaultKey = "YOUR_AES_KEY_16B";

    /**
     * The UTF-8 bytes of key become the IV and those of pwd the AES key, so key must be 16 bytes
     * and pwd 16, 24 or 32. Bad hex, a wrong key or broken padding all end in the catch block and
     * yield null.
     */
    public static String decryptAes(String data, String key, String pwd) {
        try {
            byte[] bytes = hexToBytes(data);
            if (bytes != null) {
                // The hex payload was XOR-masked after AES encryption; undo that first.
                byte[] result = xorWithKey(bytes, xorKey);

                IvParameterSpec iv = new IvParameterSpec(key.getBytes("UTF-8"));
                SecretKeySpec keyspec = new SecretKeySpec(pwd.getBytes("UTF-8"), "AES");
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, keyspec, iv);
                byte[] original = cipher.doFinal(result);
                return new String(original, "UTF-8");

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    public static String encryptAes(String data, String key, String pwd) {
        try {
            IvParameterSpec iv = new IvParameterSpec(key.getBytes("UTF-8"));
            SecretKeySpec keyspec = new SecretKeySpec(pwd.getBytes("UTF-8"), "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keyspec, iv);
            byte[] encrypted = cipher.doFinal(data.getBytes("UTF-8"));

            byte[] result = xorWithKey(encrypted, xorKey);
            return bytesToHex(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes two uppercase hex digits per byte: masking with 0xFF turns -1 into "FF", and single
     * digits are zero-padded, so 5 becomes "05".
     */
    public static String bytesToHex(byte[] inb) {
        StringBuilder hexString = new StringBuilder();
        for (int i = 0; i < inb.length; i++) {
            String hex = Integer.toHexString(inb[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            hexString.append(hex.toUpperCase());
        }
        return hexString.toString();
    }


    /**
     * Reads two hex digits per byte, so "0A" gives 10. An empty string gives null, a trailing odd
     * digit is dropped, and a non-hex digit throws NumberFormatException.
     */
    public static byte[] hexToBytes(String hexstr) {
        if (hexstr.length() < 1)
            return null;
        byte[] result = new byte[hexstr.length() / 2];
        for (int i = 0; i < hexstr.length() / 2; i++) {
            int high = Integer.parseInt(hexstr.substring(i * 2, i * 2 + 1), 16);
            int low = Integer.parseInt(hexstr.substring(i * 2 + 1, i * 2 + 2), 16);
            result[i] = (byte) (high * 16 + low);
        }
        return result;
    }


    // XORs the bytes in place with the key characters, repeating the key as needed.
    public static byte[] xorWithKey(byte[] bytes, String keys) {

        // The returned array is the argument itself, so in decryptAes bytes and result are the
        // same array. An empty keys string with non-empty input throws
        // StringIndexOutOfBoundsException at charAt(0).
        int len = bytes.length;
        int keyLen = keys.length();
        for (int i = 0, j = 0; i < len; i++, j++) {
            if (j >= keyLen) {
                j = 0;
            }
            bytes[i] ^= keys.charAt(j);
        }
        return bytes;
    }

}
