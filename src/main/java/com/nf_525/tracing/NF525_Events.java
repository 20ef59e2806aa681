package com.nf_525.tracing;

import com.evvador.R;

/**
 * The technical events the NF525 trace log records. Like CustomEvents, each constant pairs a
 * numeric event code with a string resource id for its title and the keys of the detail fields it
 * records. The codes stay below the CustomEvents range (900 and up) so both share one log.
 */
public enum NF525_Events {

    /**
     * TERMINAL
     */
    AUDIT_TERMINAL_START(10, R.string.nf525_audit_terminal_start, new String[]{}),
    AUDIT_TERMINAL_CLOSE(20, R.string.nf525_audit_terminal_close, new String[]{"data_1"}),
    AUDIT_SOFTWARE_VERSION(30, R.string.nf525_audit_software_version, new String[]{"data_1"}),
    AUDIT_EVOLUTION_CONFORMITY(40, R.string.nf525_audit_evolution_conformity, new String[]{"data_1"}),
    AUDIT_MAINTENANCE(50, R.string.nf525_audit_maintenance, new String[]{}),

    /**
     * USERS
     */
    AUDIT_USER_HABILITATION(60, R.string.nf525_audit_user_habilitation, new String[]{"data_1"}),

    /**
     * CONNECTION
     */
    AUDIT_ONLINE_MODE(70, R.string.nf525_audit_online_mode, new String[]{}),
    AUDIT_OFFLINE_MODE(80, R.string.nf525_audit_offline_mode, new String[]{}),

    /**
     * DATA
     */
    AUDIT_DATA_EXPORT(90, R.string.nf525_audit_data_export, new String[]{"data_1"}),
    AUDIT_RESET(100, R.string.nf525_audit_reset, new String[]{"data_1"}),
    AUDIT_RESET_JET(110, R.string.nf525_audit_reset_jet, new String[]{"data_1"}),

    /**
     * TICKETS AND NOTES
     */
    AUDIT_REVERSE_TICKET(120, R.string.nf525_audit_reverse_ticket, new String[]{"data_1"}),
    AUDIT_DUPLICATA(130, R.string.nf525_audit_duplicata, new String[]{"data_1"}),
    AUDIT_NOT_PRINTING_NOTE(140, R.string.nf525_audit_not_printing_note, new String[]{"data_1"}),
    AUDIT_CHANGE_PAYMENT(150, R.string.nf525_audit_change_payment, new String[]{"data_1"}),
    AUDIT_CHANGE_TABLE(160, R.string.nf525_audit_change_table, new String[]{"data_1", "data_2"}),
    AUDIT_ITEM_FREE(170, R.string.nf525_audit_item_free, new String[]{"data_1", "data_2"}),
    AUDIT_ITEM_RETURN(180, R.string.nf525_audit_item_return, new String[]{"data_1", "data_2"}),
    ;

    private final int code;
    private final int title;

    private final String[] subtitles;

    NF525_Events(int code, int title, String[] subtitles) {
        this.code = code;
        this.title = title;
        this.subtitles = subtitles;
    }

    public String[] getSubtitles() {
        return subtitles;
    }

    public int getCode() {
        return code;
    }

    /**
     * This returns a string resource id, not text.
     */
    public int getTitle() {
        return title;
    }
}
