/*
 * Integer counter whose reads and updates all lock the instance, so concurrent increments and
 * decrements are not lost.
 */
package com.norvazo.csjlabellib.core;

public final class SyncCounter {

    private int count;
    
    public SyncCounter() {
        count = 0;
    }
    
    public final synchronized int getCount(){
    	return count;
    }
    
    public final synchronized void increment(){
    	count++;
    }
    
    public final synchronized void decrement(){
    	count--;
    }
    
}
