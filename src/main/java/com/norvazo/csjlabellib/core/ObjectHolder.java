/*
 * Mutable box whose public field holds one object reference.
 */
package com.norvazo.csjlabellib.core;

public final class ObjectHolder {

    public Object value;
    
    public ObjectHolder(Object value) {
        this.value = value;
    }
    
}
