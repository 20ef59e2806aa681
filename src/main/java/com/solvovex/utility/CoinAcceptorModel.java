package com.solvovex.utility;

/**
 * Cash machine model chosen in the settings; its name is what the settings JSON stores.
 */
public enum CoinAcceptorModel {
    Cashspeed(CoinAcceptorTypeConstant.Cashspeed),
    CashKeeper(CoinAcceptorTypeConstant.CashKeeper),
    Glory(CoinAcceptorTypeConstant.Glory),
    CashMag(CoinAcceptorTypeConstant.CashMag);

    private final CoinAcceptorTypeConstant type;

    CoinAcceptorModel(CoinAcceptorTypeConstant type) {
        this.type = type;
    }

    public CoinAcceptorTypeConstant getType() {
        return type;
    }
}
