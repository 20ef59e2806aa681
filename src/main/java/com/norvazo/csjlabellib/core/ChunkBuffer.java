/*
 * Pairs a byte array, stored without copying, with a fixed chunk size of 3072 used to split
 * writes.
 */
package com.norvazo.csjlabellib.core;

public final class ChunkBuffer {

    private byte[] data;
    private int size;
    
    public ChunkBuffer(byte[] data){
    	this.data = data;
    	this.size = 3072;
    }
    
    public final byte[] getData(){
    	return data;
    }
    
    public final int getSize(){
    	return size;
    }
    
}
