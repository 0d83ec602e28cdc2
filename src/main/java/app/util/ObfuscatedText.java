/*
 * Prepends a fixed prefix, stored encoded and decoded with CryptoUtil on every call, to the given
 * name.
 */
package app.util;

import app.common.CryptoUtil;

public class ObfuscatedText {

    public static String withPrefix(String name) {
        String prefix = "R0lIRUhFSEFES0NQQ1BIR0dEQ09IS0dJR0ZIREdOQ09HREdQR05DUEdER1BHTkdOR1BHT0NQR0pIREZQR0NHTUdCR0RHTEdNR0pIREhFRlBIRkhER0ZIQ0NPR0tIREhBRFBHUEhBR0ZHT0VKR0VETg==";
        return CryptoUtil.decode(prefix) + name;
    }

}
