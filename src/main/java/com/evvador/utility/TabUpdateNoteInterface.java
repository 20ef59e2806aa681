package com.evvador.utility;

/**
 * Implemented by the screen holding the note tabs; a note list reports how many notes it shows.
 */
public interface TabUpdateNoteInterface {
    void onUpdateTab(int position, int count);
}
