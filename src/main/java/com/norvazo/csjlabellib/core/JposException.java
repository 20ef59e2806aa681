/*
 * Checked exception carrying an integer result code, readable through getCode, with a default
 * message built from that code.
 */
package com.norvazo.csjlabellib.core;

public final class JposException extends Exception {

    private int code;
    
    public JposException(int result) {
        this(result, "JPOS Exception=" + Integer.toString(result));
    }
    
    public JposException(int result, String msg){
    	super(msg);
    	code = result;
    }
    
    /**
     * The string must parse as an integer, otherwise parseInt throws NumberFormatException.
     */
    public JposException(String errCode) {
        this(Integer.parseInt(errCode), "JPOS Exception=" + errCode);
    }
    
    public final int getCode() {
        return code;
    }
    
}
