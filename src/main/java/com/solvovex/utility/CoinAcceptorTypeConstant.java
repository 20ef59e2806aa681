package com.solvovex.utility;

/**
 * Family of a cash machine, for the behaviours that differ between families (a CashKeeper can pay
 * out part of the change and leave the rest to the till).
 */
public enum CoinAcceptorTypeConstant {
    Cashspeed,
    CashKeeper,
    Glory,
    CashMag
}
