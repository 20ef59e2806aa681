package com.evvador.activities;

/**
 * Screens that take scanned codes: the key-wedge scanner, the PAX scan key and the mPOP reader.
 */
public interface BarcodeHandlerInterface {
    void _handleBarCode(String sequence);
}
