package com.evvador.printing.utility;

/**
 * Raw ESC/POS sequences the command builder has no call for.
 */
public class Command {

    // ESC @ : reset the printer
    public static final byte[] INITIALIZATION = {0x1B, 0x40};

    // ESC E n : emphasized on / off
    public static final byte[] BOLD_ON = {0x1B, 0x45, 0x01};
    public static final byte[] BOLD_OFF = {0x1B, 0x45, 0x00};

    // ESC 3 n : line spacing of n dots
    public static final byte[] SET_LINE_SPACING_0 = {0x1B, 0x33, 0x00};

    // ESC B n t : beep n times, t x 50 ms each
    public static final byte[] BUZZER = {0x1B, 0x42, 0x03, 0x02};

    // ESC - n : underline 1 dot thick / off
    public static final byte[] UNDERLINE_1DOT_THICK = {0x1B, 0x2D, 0x01};
    public static final byte[] UNDERLINE_OFF = {0x1B, 0x2D, 0x00};
}
