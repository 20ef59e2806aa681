package com.evvador.interfaces;

import android.content.Context;

/**
 * Host of the loyalty-reward choice: told when a choice changes.
 */
public interface ChooseFidelityInterface {
    void onChange();

    Context getCtx();
}
