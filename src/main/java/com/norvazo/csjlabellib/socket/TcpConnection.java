/*
 * Opens a TCP link to a device by launching connect attempts, each on its own thread and with its
 * own growing timeout, until one succeeds or the time limit passes, then takes the socket's
 * streams as the inherited input and output. Reads and writes also run on helper threads that the
 * caller joins before reading their success flag and result; a failure becomes JposException 1009.
 * send takes one queued ChunkBuffer and writes it in chunks of that buffer's size, checking that
 * the host is reachable before each chunk on non-emulator builds. close clears the connected flag
 * so a running send loop stops at its next check.
 */
package com.norvazo.csjlabellib.socket;

import android.os.Build;

import com.norvazo.csjlabellib.core.ChunkBuffer;
import com.norvazo.csjlabellib.core.Connection;
import com.norvazo.csjlabellib.core.JposException;
import com.norvazo.csjlabellib.core.ObjectHolder;

import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class TcpConnection extends Connection {

	/**
	 * Kept after construction because send checks reachability of this host before each chunk.
	 */
	private String host;
	private int port;
	private boolean connected = false;
	private int bufferSize = 3072;
	
	/**
	 * Starts null; once an attempt reports connected, the code after the loop uses it to open the
	 * streams.
	 */
	protected Socket socket;

    public TcpConnection(String type, String host, int port, int timeout) throws JposException {

        socket = null;
        this.host = host;
        this.port = port;

        // 接続。
        final InetSocketAddress addr = new InetSocketAddress(this.host, this.port);
        final int DEFAULT_CONNECTION_TIMEOUT = 1000;
        final int WAIT_INTERVAL = 100;
        final int RETRY_INTERVAL = 200;
        final int DEFAULT_READ_TIMEOUT = 4000;
        boolean isConnected = false;
        int count = 0;
        int recTimeout = timeout;
        int interval = RETRY_INTERVAL;

        // Timeouts of 1000 ms or less are raised to 1000, so every connection gets at least one
        // second in total.
        if(timeout <= DEFAULT_CONNECTION_TIMEOUT){
            recTimeout = DEFAULT_CONNECTION_TIMEOUT;
        }

        long timelimit = System.currentTimeMillis() + recTimeout;

        do{
            // The remaining time is recomputed each pass, and the attempt interval is cut to it
            // when it is still positive, so the last attempt does not run past the limit.
            recTimeout = (int) (timelimit - System.currentTimeMillis());
            if((recTimeout > 0)&&(interval > recTimeout)){
                interval = recTimeout;
            }
            // A new thread is started and joined for each attempt; an interrupted join is ignored
            // and the attempt's connected flag is read regardless.
            final ConnectThread connectThread = new ConnectThread(this, addr, interval);
            connectThread.start();
            try{
                connectThread.join();
            }catch(InterruptedException e){
            }
            isConnected = connectThread.connected;
            count++;
            if(isConnected){
                break;
            }

            // 待ち
            try{
                Thread.sleep(WAIT_INTERVAL);
            }catch(Exception e){
            }

            // Per-attempt intervals grow 200, 300, 500, 1000, then 2000, 3000 and so on; with a
            // 3000 ms limit the fourth attempt is cut to the time left.
            if(count==1){
                interval = 300;
            }else if(count==2){
                interval = 500;
            }else if(count==3){
                interval = 1000;
            }else{
                interval += 1000;
            }

        }while(System.currentTimeMillis() < timelimit);

        if(!isConnected){
            throw new JposException(20001);
        }

        try {
            // Reads on the socket time out after 4000 ms rather than blocking forever.
            socket.setSoTimeout(DEFAULT_READ_TIMEOUT);
            output = new PrintStream(socket.getOutputStream(), false);
            input = socket.getInputStream();
        } catch (Exception e) {
            throw new JposException(20001);
        }

        // These are set only after the streams open, so a failed connection never leaves the
        // object marked connected.
        connected = true;
        this.type = type;
        mode = 6;
    }

    @Override
    protected final int transmit(byte[] buffer, int size) throws JposException {
        // The buffer and size go to a reader thread; the call waits for it and returns its result
        // only if it reports success.
        final ReadThread readThread = new ReadThread(this, buffer, size);
        readThread.start();
        try{
            readThread.join();
        }catch(InterruptedException e){
        }
        if(readThread.success){
            return readThread.result;
        }
        throw new JposException(1009);
    }

    @Override
    protected final void close() {
        connected = false;
        try {
            input.close();
            output.close();
            socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected final void drainInput() throws JposException {
        // Reads repeatedly into a 256-byte scratch buffer until a read returns zero or less; a
        // failed read throws out of the loop instead.
        byte[] devData = new byte[256];
        int timeoutMSec = 256;
        while(true){
            int ret = transmit(devData, timeoutMSec);
            if(ret <= 0){
                break;
            }
        }
    }

    @Override
    protected final void send() {
        try{
            final int INTERVAL = 30;
            // Each call sends exactly one queued item; a null item returns without writing.
            final ObjectHolder _data = queue.take();
            if (_data == null) {
                return;
            }
            final ChunkBuffer chunkBuffer = (ChunkBuffer) _data.value;
            final byte[] buffer = chunkBuffer.getData();
            final int width = chunkBuffer.getSize();
            int index = 0;
            int size = buffer.length;
            // Clearing connected in close stops the loop before the next chunk.
            while (size > 0 && connected) {
                try {
                    // A 30 ms pause comes before every chunk, including the first.
                    Thread.sleep(INTERVAL);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A 7000-byte buffer with width 3072 is written as 3072, 3072 and then 856 bytes.
                int wt = (size >= width) ? width : size;
                try {
                    byte[] writeData = new byte[wt];
                    System.arraycopy(buffer, index, writeData, 0, wt);

                    final String product = Build.PRODUCT;

                    // On emulator products "sdk" and "google_sdk" the reachability check is
                    // skipped.
                    if(!"sdk".equals(product) && !"google_sdk".equals(product)) {
                        final ReachabilityChecker reacheChecker = new ReachabilityChecker(this);
                        if(!reacheChecker.isReachable(host)){
                            // The connect failure code, as the constructor gives; the String
                            // constructor would parse this message as a code and fail.
                            throw new JposException(20001, "Can not connect the device");
                        }
                    }

                    final WriteThread writeThread = new WriteThread(this, writeData);
                    writeThread.start();
                    try{
                        writeThread.join();
                    }catch(InterruptedException e){
                    }
                    if(writeThread.success){
                        int writeSize = writeThread.result;
                    }else{
                        throw new JposException(1009);
                    }
                    index += wt;
                    size -= wt;
                } catch(JposException e){
    				throw e;
    			} catch (Exception e) {
                    throw new JposException(1009);
                }
            }
        }catch(Throwable t){
            // Throwables from the body leave unchanged through sneakyThrow, since this override
            // declares no checked exceptions.
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions from an override that does not declare them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
