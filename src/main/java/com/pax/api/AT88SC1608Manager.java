/*
 * Exposes AT88SC1608 card operations through a singleton that is created on first use. Each public
 * operation first checks its arguments, then holds the RpcClient's mLock while it makes one
 * OsPaxApi call, which fills buffers sized here and returns 0 on success. A non-zero result is
 * thrown as an AT88SC1608Exception carrying that same code, an IOException becomes code 99 and an
 * UnsatisfiedLinkError becomes code 100. Callers obtain the instance only through getInstance,
 * which fails with code 99 when RpcClient.getInstance throws.
 */
package com.pax.api;

import android.util.Log;

import java.io.IOException;

import pax.util.OsPaxApi;
import pax.util.RpcClient;

/**
 * Keeps no per-card state; the channel byte passed to each method is forwarded unchanged to
 * OsPaxApi, so a single instance serves every channel.
 */
public class AT88SC1608Manager {
    private static final String TAG = "AT88SC1608Manager";

    /**
     * Set on the first successful getInstance call and reused after that; if the constructor
     * throws, it stays null and the next call tries again.
     */
    private static AT88SC1608Manager uniqueInstance = null;

    //the communication client entity
    private RpcClient mRpcClient = null;

    private AT88SC1608Manager() throws AT88SC1608Exception {
        try {
            // A PosSideException here is printed and rethrown as code 99, so getInstance fails and
            // stores no instance.
            mRpcClient = RpcClient.getInstance();
        } catch (PosSideException e) {
            e.printStackTrace();
            throw new AT88SC1608Exception(AT88SC1608Exception.CONN_ERROR);
        }

        //registered managers
        RpcClient.synManagersStatus(this, true);
    }

    /**
     * 获得AT88SC1608管理类的单例对象。
     *
     * @return AT88SC1608Manager单例对象。
     * @throws AT88SC1608Exception
     */
    public static synchronized AT88SC1608Manager getInstance() throws AT88SC1608Exception {
        // getInstance is synchronized on the class, so two threads cannot both see null and build
        // two instances.
        if (uniqueInstance == null) {
            uniqueInstance = new AT88SC1608Manager();
        }
        return uniqueInstance;
    }

    /**
     * 复位AT88SC1608通道，并获得ATR串（4字节）。
     *
     * @param channel 通道号。
     * @return ATR串。
     * @throws AT88SC1608Exception
     */
    public byte[] openAT88SC1608(byte channel) throws AT88SC1608Exception {
        // Four-byte array that the OsPaxApi call fills with the ATR; it is returned only when the
        // call reports 0.
        byte[] atr = new byte[4];
        // Every operation locks the same mLock object of the RpcClient, so this manager's card
        // calls run one at a time and also wait for any other code that synchronizes on that lock.
        synchronized (mRpcClient.mLock) {
            int res = AT88SC1608Exception.CONN_ERROR;
            try {
                res = OsPaxApi.OpenAT88SC1608(channel, atr);
                // The exception thrown for a non-zero result is not an IOException, so it passes
                // the catch clauses below and reaches the caller with the card's own code; for
                // example -9 gives "Password verify failed".
                if (res != 0)
                    throw new AT88SC1608Exception(res);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                res = AT88SC1608Exception.CONN_ERROR;
                throw new AT88SC1608Exception(res);
            } catch (UnsatisfiedLinkError e) {
                // UnsatisfiedLinkError is an Error, not an Exception; catching it turns a failed
                // link of the OsPaxApi call into the checked code 100, "Not Support for this
                // device".
                res = AT88SC1608Exception.NO_SUPPORT_ERROR;
                throw new AT88SC1608Exception(res);
            }
        }
        return atr;
    }

    /**
     * 关闭AT88SC1608通道。
     *
     * @param channel 通道号。
     * @throws AT88SC1608Exception
     */
    public void closeAT88SC1608(byte channel) throws AT88SC1608Exception {
        synchronized (mRpcClient.mLock) {
            int res = AT88SC1608Exception.CONN_ERROR;
            try {
                // Same pattern as openAT88SC1608 but with no output data; a 0 result returns
                // normally.
                res = OsPaxApi.CloseAT88SC1608(channel);
                if (res != 0)
                    throw new AT88SC1608Exception(res);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                res = AT88SC1608Exception.CONN_ERROR;
                throw new AT88SC1608Exception(res);
            } catch (UnsatisfiedLinkError e) {
                res = AT88SC1608Exception.NO_SUPPORT_ERROR;
                throw new AT88SC1608Exception(res);
            }
        }
    }

    /**
     * 设置当前卡操作的用户区号。
     *
     * @param channel 通道号。
     * @param zone    区号。
     * @throws AT88SC1608Exception
     */
    public void setAT88SC1608UZA(byte channel, int zone) throws AT88SC1608Exception {
        synchronized (mRpcClient.mLock) {
            int res = AT88SC1608Exception.CONN_ERROR;
            try {
                // zone is forwarded without a range check here, so any rejection of it comes back
                // as a non-zero code from the call.
                res = OsPaxApi.SetAT88SC1608UZA(channel, zone);
                if (res != 0)
                    throw new AT88SC1608Exception(res);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                res = AT88SC1608Exception.CONN_ERROR;
                throw new AT88SC1608Exception(res);
            } catch (UnsatisfiedLinkError e) {
                res = AT88SC1608Exception.NO_SUPPORT_ERROR;
                throw new AT88SC1608Exception(res);
            }
        }
    }

    /**
     * 读AT88SC1608用户区数据。
     *
     * @param channel 通道号。
     * @param addr    卡中地址。
     * @param len     长度。
     * @return 读出的数据。
     * @throws AT88SC1608Exception
     */
    public byte[] readAT88SC1608UZ(byte channel, int addr, int len) throws AT88SC1608Exception {
        // Checked before the lock is taken: address 0 is accepted, while a negative address or a
        // len of 0 or less is rejected with code 98, "Invalid params".
        if (addr < 0 || len <= 0) {
            throw new AT88SC1608Exception(AT88SC1608Exception.ERR_INVALID_ARGUMENT);
        }
        // Only this array is passed, not len, so its size is the only length the call receives;
        // for example len 4 always yields a 4-byte result.
        byte[] buffer = new byte[len];
        synchronized (mRpcClient.mLock) {
            int res = AT88SC1608Exception.CONN_ERROR;
            try {
                res = OsPaxApi.ReadAT88SC1608UZ(channel, addr, buffer);
                if (res != 0)
                    throw new AT88SC1608Exception(res);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                res = AT88SC1608Exception.CONN_ERROR;
                throw new AT88SC1608Exception(res);
            } catch (UnsatisfiedLinkError e) {
                res = AT88SC1608Exception.NO_SUPPORT_ERROR;
                throw new AT88SC1608Exception(res);
            }
        }
        return buffer;
    }

    /**
     * 编写AT88SC1608用户区数据 。
     *
     * @param channel 通道号。
     * @param addr    卡中地址。
     * @param buffer  待写入数据。
     * @throws AT88SC1608Exception
     */
    public void progAT88SC1608UZ(byte channel, int addr, byte[] buffer) throws AT88SC1608Exception {
        // Rejects a negative address, a null buffer or an empty buffer with code 98 before any
        // card access; the data written is the whole buffer.
        if (addr < 0 || buffer == null || buffer.length == 0) {
            throw new AT88SC1608Exception(AT88SC1608Exception.ERR_INVALID_ARGUMENT);
        }
        synchronized (mRpcClient.mLock) {
            int res = AT88SC1608Exception.CONN_ERROR;
            try {
                res = OsPaxApi.ProgAT88SC1608UZ(channel, addr, buffer);
                if (res != 0)
                    throw new AT88SC1608Exception(res);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                res = AT88SC1608Exception.CONN_ERROR;
                throw new AT88SC1608Exception(res);
            } catch (UnsatisfiedLinkError e) {
                res = AT88SC1608Exception.NO_SUPPORT_ERROR;
                throw new AT88SC1608Exception(res);
            }
        }
    }

    /**
     * 读AT88SC1608校验码数据。
     *
     * @param channel 通道号。
     * @param addr    卡中地址。
     * @param len     长度。
     * @return 读出的数据。
     * @throws AT88SC1608Exception
     */
    public byte[] readAT88SC1608CZ(byte channel, int addr, int len) throws AT88SC1608Exception {
        // Same argument rule as readAT88SC1608UZ; the only difference is the OsPaxApi entry point,
        // which reads CZ data instead of the user zone.
        if (addr < 0 || len <= 0) {
            throw new AT88SC1608Exception(AT88SC1608Exception.ERR_INVALID_ARGUMENT);
        }
        byte[] buffer = new byte[len];
        synchronized (mRpcClient.mLock) {
            int res = AT88SC1608Exception.CONN_ERROR;
            try {
                res = OsPaxApi.ReadAT88SC1608CZ(channel, addr, buffer);
                if (res != 0)
                    throw new AT88SC1608Exception(res);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                res = AT88SC1608Exception.CONN_ERROR;
                throw new AT88SC1608Exception(res);
            } catch (UnsatisfiedLinkError e) {
                res = AT88SC1608Exception.NO_SUPPORT_ERROR;
                throw new AT88SC1608Exception(res);
            }
        }
        return buffer;
    }

    /**
     * 编写AT88SC1608校验码数据 。
     *
     * @param channel 通道号。
     * @param addr    卡中地址。
     * @param buffer  待写入数据。
     * @throws AT88SC1608Exception
     */
    public void progAT88SC1608CZ(byte channel, int addr, byte[] buffer) throws AT88SC1608Exception {
        // Same validation as progAT88SC1608UZ; the whole buffer is passed to ProgAT88SC1608CZ.
        if (addr < 0 || buffer == null || buffer.length == 0) {
            throw new AT88SC1608Exception(AT88SC1608Exception.ERR_INVALID_ARGUMENT);
        }
        synchronized (mRpcClient.mLock) {
            int res = AT88SC1608Exception.CONN_ERROR;
            try {
                res = OsPaxApi.ProgAT88SC1608CZ(channel, addr, buffer);
                if (res != 0)
                    throw new AT88SC1608Exception(res);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                res = AT88SC1608Exception.CONN_ERROR;
                throw new AT88SC1608Exception(res);
            } catch (UnsatisfiedLinkError e) {
                res = AT88SC1608Exception.NO_SUPPORT_ERROR;
                throw new AT88SC1608Exception(res);
            }
        }
    }

    /**
     * 卡内密码校验。
     *
     * @param channel 通道号。
     * @param sc      密码索引号。
     * @param mode    模式。
     * @param data    密码数据（3个字节）。
     * @throws AT88SC1608Exception
     */
    public void verifyAT88SC1608SC(byte channel, int sc, int mode, byte[] data) throws AT88SC1608Exception {
        // The code data must be exactly 3 bytes; sc and mode are forwarded unchecked, so any check
        // on them comes back as a non-zero code from the call.
        if (data == null || data.length != 3) {
            throw new AT88SC1608Exception(AT88SC1608Exception.ERR_INVALID_ARGUMENT);
        }
        synchronized (mRpcClient.mLock) {
            int res = AT88SC1608Exception.CONN_ERROR;
            try {
                res = OsPaxApi.VerifyAT88SC1608SC(channel, sc, mode, data);
                if (res != 0)
                    throw new AT88SC1608Exception(res);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                res = AT88SC1608Exception.CONN_ERROR;
                throw new AT88SC1608Exception(res);
            } catch (UnsatisfiedLinkError e) {
                res = AT88SC1608Exception.NO_SUPPORT_ERROR;
                throw new AT88SC1608Exception(res);
            }
        }
    }

    /**
     * 初始化认证子密钥。
     *
     * @param channel 通道号。
     * @param ath     认证子密钥（8个字节）。
     * @throws AT88SC1608Exception
     */
    public void initAT88SC1608ATH(byte channel, byte[] ath) throws AT88SC1608Exception {
        // ath must be exactly 8 bytes and is checked before the lock is taken, so a 7-byte or
        // 9-byte key gives code 98 without touching the card.
        if (ath == null || ath.length != 8) {
            throw new AT88SC1608Exception(AT88SC1608Exception.ERR_INVALID_ARGUMENT);
        }
        synchronized (mRpcClient.mLock) {
            int res = AT88SC1608Exception.CONN_ERROR;
            try {
                res = OsPaxApi.InitAT88SC1608ATH(channel, ath);
                if (res != 0)
                    throw new AT88SC1608Exception(res);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                res = AT88SC1608Exception.CONN_ERROR;
                throw new AT88SC1608Exception(res);
            } catch (UnsatisfiedLinkError e) {
                res = AT88SC1608Exception.NO_SUPPORT_ERROR;
                throw new AT88SC1608Exception(res);
            }
        }
    }

    /**
     * 认证子密钥验证。
     *
     * @param channel 通道号。
     * @param ath     认证子密钥（8个字节）。
     * @throws AT88SC1608Exception
     */
    public void verifyAT88SC1608ATH(byte channel, byte[] ath) throws AT88SC1608Exception {
        // Same 8-byte rule as initAT88SC1608ATH; a non-zero result such as -10 surfaces as
        // "Authentication verify failed".
        if (ath == null || ath.length != 8) {
            throw new AT88SC1608Exception(AT88SC1608Exception.ERR_INVALID_ARGUMENT);
        }
        synchronized (mRpcClient.mLock) {
            int res = AT88SC1608Exception.CONN_ERROR;
            try {
                res = OsPaxApi.VerifyAT88SC1608ATH(channel, ath);
                if (res != 0)
                    throw new AT88SC1608Exception(res);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                res = AT88SC1608Exception.CONN_ERROR;
                throw new AT88SC1608Exception(res);
            } catch (UnsatisfiedLinkError e) {
                res = AT88SC1608Exception.NO_SUPPORT_ERROR;
                throw new AT88SC1608Exception(res);
            }
        }
    }

    /**
     * 读取报错标志。
     *
     * @param channel 通道号。
     * @return 报错标志。
     * @throws AT88SC1608Exception
     */
    public byte readAT88SC1608FS(byte channel) throws AT88SC1608Exception {
        // One-element array used as an output parameter, since the call cannot hand back a byte
        // any other way; the method returns its only element.
        byte[] status = new byte[1];
        synchronized (mRpcClient.mLock) {
            int res = AT88SC1608Exception.CONN_ERROR;
            try {
                res = OsPaxApi.ReadAT88SC1608FS(channel, status);
                if (res != 0)
                    throw new AT88SC1608Exception(res);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                res = AT88SC1608Exception.CONN_ERROR;
                throw new AT88SC1608Exception(res);
            } catch (UnsatisfiedLinkError e) {
                res = AT88SC1608Exception.NO_SUPPORT_ERROR;
                throw new AT88SC1608Exception(res);
            }
        }
        return status[0];
    }

    /**
     * 编写报错标志。
     *
     * @param channel 通道号。
     * @throws AT88SC1608Exception
     */
    public void progAT88SC1608FS(byte channel) throws AT88SC1608Exception {
        // Takes only the channel and supplies no data; success is a 0 result.
        synchronized (mRpcClient.mLock) {
            int res = AT88SC1608Exception.CONN_ERROR;
            try {
                res = OsPaxApi.ProgAT88SC1608FS(channel);
                if (res != 0)
                    throw new AT88SC1608Exception(res);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                res = AT88SC1608Exception.CONN_ERROR;
                throw new AT88SC1608Exception(res);
            } catch (UnsatisfiedLinkError e) {
                res = AT88SC1608Exception.NO_SUPPORT_ERROR;
                throw new AT88SC1608Exception(res);
            }
        }
    }

    /**
     * F2算法。
     *
     * @param ra1  输入数据（8个字节）。
     * @param ka   输入数据（8个字节）。
     * @param msg  输入数据（8个字节）。
     * @return 存放Q1和Q2结果的QInfo
     * @throws AT88SC1608Exception
     */
    public QInfo cryptoF2(byte[] ra1, byte[] ka, byte[] msg) throws AT88SC1608Exception {
        // All three inputs must be exactly 8 bytes; a null input or one of any other length gives
        // code 98 before the lock is taken.
        if (ra1 == null || ra1.length != 8
                || ka == null || ka.length != 8
                || msg == null || msg.length != 8) {
            throw new AT88SC1608Exception(AT88SC1608Exception.ERR_INVALID_ARGUMENT);
        }
        // QInfo is an inner class, so it is created against this manager; its two 8-byte arrays go
        // to CryptoF2 as output buffers, and the object is returned after a 0 result.
        QInfo mQInfo = new QInfo();
        synchronized (mRpcClient.mLock) {
            int res = AT88SC1608Exception.CONN_ERROR;
            try {
                res = OsPaxApi.CryptoF2(ra1, ka, msg, mQInfo.Q1, mQInfo.Q2);
                if (res != 0)
                    throw new AT88SC1608Exception(res);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                res = AT88SC1608Exception.CONN_ERROR;
                throw new AT88SC1608Exception(res);
            } catch (UnsatisfiedLinkError e) {
                res = AT88SC1608Exception.NO_SUPPORT_ERROR;
                throw new AT88SC1608Exception(res);
            }
        }
        return mQInfo;
    }

    /**
     * Q1 and Q2 output of cryptoF2 (8 bytes each).
     */
    public class QInfo {
        /**
         * Each array is allocated at 8 bytes so it is ready to receive output; code outside this
         * class that builds a QInfo needs a manager instance, as in manager.new QInfo().
         */
        public byte[] Q1 = new byte[8];
        public byte[] Q2 = new byte[8];
    }
}
