/*
 * Stand-in for the PAX PIN-pad SDK's PedManager (a device SDK no registry serves): only the
 * DUKPT output holder that PedException keeps.
 */
package com.pax.api;

public class PedManager {

    /** The result of a DUKPT PIN entry: the PIN block and the key serial number. */
    public static class PinDukptOutput {
        public byte[] pinBlock;
        public byte[] ksn;
    }
}
