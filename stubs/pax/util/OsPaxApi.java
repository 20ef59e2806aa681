/*
 * Stand-in for pax.util.OsPaxApi of the PAX device SDK (not served by any registry): the native
 * entry points for AT88SC1608 memory cards. They live in the terminal's system library; off a PAX
 * device no library provides them, so every call ends in UnsatisfiedLinkError, which
 * AT88SC1608Manager reports as "no support".
 */
package pax.util;

import java.io.IOException;

public final class OsPaxApi {

    private OsPaxApi() {
    }

    public static native int OpenAT88SC1608(byte channel, byte[] atr) throws IOException;

    public static native int CloseAT88SC1608(byte channel) throws IOException;

    public static native int SetAT88SC1608UZA(byte channel, int zone) throws IOException;

    public static native int ReadAT88SC1608UZ(byte channel, int addr, byte[] buffer) throws IOException;

    public static native int ProgAT88SC1608UZ(byte channel, int addr, byte[] buffer) throws IOException;

    public static native int ReadAT88SC1608CZ(byte channel, int addr, byte[] buffer) throws IOException;

    public static native int ProgAT88SC1608CZ(byte channel, int addr, byte[] buffer) throws IOException;

    public static native int VerifyAT88SC1608SC(byte channel, int sc, int mode, byte[] data) throws IOException;

    public static native int InitAT88SC1608ATH(byte channel, byte[] ath) throws IOException;

    public static native int VerifyAT88SC1608ATH(byte channel, byte[] ath) throws IOException;

    public static native int ReadAT88SC1608FS(byte channel, byte[] status) throws IOException;

    public static native int ProgAT88SC1608FS(byte channel) throws IOException;

    public static native int CryptoF2(byte[] ra1, byte[] ka, byte[] msg, byte[] q1, byte[] q2) throws IOException;
}
