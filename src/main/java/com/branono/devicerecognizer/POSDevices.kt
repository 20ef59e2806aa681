/*
 * Decides which point-of-sale hardware the app is running on by comparing the manufacturer and
 * model that Android reports against fixed names. Each public checker is an independent yes/no
 * test. Most require a manufacturer match before they test the model, but a few test only the
 * manufacturer or only the model. Several checkers are supersets of others: isSunmiPocket combines
 * the V1 and V2 pocket checks, isPaxA920 calls isPaxA920Pro, isPaxE covers the E600, E700 and E800
 * checks, and isImin covers every isImin* model check. No state is kept, so the checks can run in
 * any order.
 */
package com.branono.devicerecognizer

import android.os.Build
import java.util.Locale

/**
 * Stateless: every check reads Build.MANUFACTURER and Build.MODEL again. These do not change while
 * the process runs, so repeated calls give the same answer. Both are uppercased with the root
 * locale and must then equal a constant exactly, so "sunmi" and "Sunmi" both match SUNMI, but a
 * prefix or a longer model name does not.
 */
object POSDevices {
    /**
     * Read by isSunmi and by every Sunmi model checker as the required manufacturer.
     */
    private const val SUNMI = "SUNMI"
    private const val SUNMI_D2_MINI = "D2MINI"

    /**
     * isSunmiT2Mini and isSunmiT1Mini both read this constant and SUNMI_T2_MINI, so a Sunmi
     * "T2MINI" device passes both checkers.
     */
    private const val SUNMI_T2_MINI_S = "T2MINI_S"
    private const val SUNMI_T2_MINI = "T2MINI"
    /**
     * This value contains a space, so the whole uppercased model must read "SUNMI T1MINI" exactly
     * for the match.
     */
    private const val SUNMI_T1_MINI = "SUNMI T1MINI"
    private const val SUNMI_T1_MINIG = "T1MINI-G"

    private const val SUNMI_D1G = "D1-G"
    private const val SUNMI_T2S_LITE = "T2S_LITE"
    private const val SUNMI_T2LITE = "T2LITE"

    private const val SUNMI_T1G = "T1-G"
    private const val SUNMI_T1HOST = "T1HOST"

    /**
     * Matching is exact, so "T2" does not cover "T2S". Each variant needs its own constant and its
     * own comparison.
     */
    private const val SUNMI_T2 = "T2"
    private const val SUNMI_T2S = "T2S"
    private const val SUNMI_D2S_PLUS = "D2S_PLUS_2ND_STGL"

    private const val SUNMI_S2 = "S2"
    private const val SUNMI_V2 = "V2"
    private const val SUNMI_V2_PRO = "V2_PRO"
    private const val SUNMI_V2S = "V2SNC_EEA"
    private const val SUNMI_V2S_GL = "V2S_GL"
    private const val SUNMI_V2S_STGL = "V2S_STGL"

    private const val SUNMI_V1SG= "V1S-G"
    private const val SUNMI_V1B18= "V1-B18"

    private const val LEPHONE = "LEPHONE"
    /**
     * A50 and A77 are accepted only under the LEPHONE manufacturer. A920, A930 and A920PRO are
     * compared with no manufacturer test at all.
     */
    private const val A50 = "A50"
    private const val A77 = "A77"
    private const val A930 = "A930"
    private const val A920 = "A920"
    private const val A920PRO = "A920PRO"

    /**
     * isNCRPos tests this against the model alone, with no manufacturer check.
     */
    private const val NCR_POS_PX10 = "NCR7746"

    private const val PAX = "PAX"
    private const val E600 = "E600"
    private const val E500 = "E500"
    private const val E700 = "E700"
    private const val E800 = "E800"

    private const val Ingenico = "INGENICO"
    /**
     * isAxiumDX8000 accepts DX8000 under either this manufacturer or INGENICO.
     */
    private const val IngenicoAxium = "LANDI"
    private const val IngenicoAxium_DX8000 = "DX8000"

    private const val OxhooNewManufacturer = "ROCKCHIP"
    private const val OxhooNewModel = "RK3288"

    private const val CIONTEK = "CIONTEK"
    private const val CIONTEK_CS20 = "CS20"

    private const val NEOSTRA = "NEOSTRA"
    /**
     * NEOSTRA_D3 is also accepted in isImin when the manufacturer is ROCKCHIP.
     */
    private const val NEOSTRA_D3 = "D3"
    private const val NEOSTRA_D4 = "D4"
    private const val NEOSTRA_FALCON1 = "I22T01"

    private const val IMIN = "IMIN"
    private const val IMIND1PRO = "D1-PRO"
    private const val IMINM2PRO = "M2-PRO"

    private const val ROCKCHIP = "ROCKCHIP"
    /**
     * Read only by isImin, paired with the ROCKCHIP manufacturer.
     */
    private const val ROCKCHIP_D1 = "D1"

    private const val SolralioManufacturer = "SOLRALIO"
    private const val SolralioModel = "WINTEC_WT32814"
    private const val SolralioModel2 = "ANYPOS80"

    /**
     * This constant, OxhooNewManufacturer and ROCKCHIP all hold the same text. The ROCKCHIP checks
     * in isSolralio, isOxhooR15 and isImin differ only by model, and the models they test are all
     * different, so at most one of them is true for a device. Editing one constant changes only
     * the checker that reads it.
     */
    private const val SolralioManufacturerWintec = "ROCKCHIP"

    /**
     * The T650 models are accepted only with the SOLRALIO manufacturer, in isSolralioT650P.
     */
    private const val SolralioT650P = "T650P"
    private const val SolralioT650T = "T650T"
    private const val SolralioT650M = "T650M"
    private const val SolralioT650C = "T650C"

    /**
     * SPRD with model N86 is the only pair that isNexGoDevice accepts.
     */
    private const val SPRD = "SPRD"
    private const val N86 = "N86"

    /**
     * Expects the ROCKCHIP manufacturer, not SOLRALIO. Only isSolralioT650P compares against the
     * SOLRALIO constant.
     */
    fun isSolralio(): Boolean {
        if (Build.MANUFACTURER.uppercase(Locale.ROOT) == SolralioManufacturerWintec) {
            if (Build.MODEL.uppercase(Locale.ROOT) == SolralioModel || Build.MODEL.uppercase(Locale.ROOT) == SolralioModel2) {
                return true
            }
        }
        return false
    }

    /**
     * Either manufacturer spelling passes the outer test. For example, "Landi" with "dx8000"
     * uppercases to "LANDI" and "DX8000" and returns true.
     */
    fun isAxiumDX8000(): Boolean {
        if (Build.MANUFACTURER.uppercase(Locale.ROOT) == IngenicoAxium || Build.MANUFACTURER.uppercase(Locale.ROOT) == Ingenico) {
            if (Build.MODEL.uppercase(Locale.ROOT) == IngenicoAxium_DX8000) {
                return true
            }
        }
        return false
    }

    fun isCiontekCS20(): Boolean {
        if (Build.MANUFACTURER.uppercase(Locale.ROOT) == CIONTEK) {
            if (Build.MODEL.uppercase(Locale.ROOT) == CIONTEK_CS20) {
                return true
            }
        }
        return false
    }

    /**
     * Shares the ROCKCHIP manufacturer with isSolralio and isImin. Only model RK3288 selects this
     * checker.
     */
    fun isOxhooR15(): Boolean {
            if (Build.MANUFACTURER.uppercase(Locale.ROOT) == OxhooNewManufacturer) {
                if (Build.MODEL.uppercase(Locale.ROOT) == OxhooNewModel) {
                    return true
                }
            }
        return false
    }

    fun isNexGoDevice(): Boolean {
        if (Build.MANUFACTURER.uppercase(Locale.ROOT) == SPRD) {
            if (Build.MODEL.uppercase(Locale.ROOT) == N86) {
                return true
            }
        }
        return false
    }

    /**
     * Despite the name, any of the four T650 models (P, C, T or M) returns true.
     */
    fun isSolralioT650P(): Boolean {
        if (Build.MANUFACTURER.uppercase(Locale.ROOT) == SolralioManufacturer) {
            if (Build.MODEL.uppercase(Locale.ROOT) == SolralioT650P ||
                    Build.MODEL.uppercase(Locale.ROOT) == SolralioT650C ||
                    Build.MODEL.uppercase(Locale.ROOT) == SolralioT650T ||
                    Build.MODEL.uppercase(Locale.ROOT) == SolralioT650M
            ) {
                return true
            }
        }
        return false
    }

    /**
     * A true result here also makes isPaxE and isPax true, because both accept the same
     * manufacturer and model.
     */
    fun isPaxE700(): Boolean {
        if (Build.MANUFACTURER.uppercase(Locale.ROOT) == PAX) {
            if (Build.MODEL.uppercase(Locale.ROOT) == E700) {
                return true
            }
        }
        return false
    }

    fun isPaxE800(): Boolean {
        if (Build.MANUFACTURER.uppercase(Locale.ROOT) == PAX) {
            if (Build.MODEL.uppercase(Locale.ROOT) == E800) {
                return true
            }
        }
        return false
    }

    /**
     * Tests the manufacturer only, so it is true whenever isPaxA50 or isPaxA77 is true, and for
     * any other LEPHONE model as well.
     */
    fun isLePhone(): Boolean {
        if (Build.MANUFACTURER.uppercase(Locale.ROOT) == LEPHONE) {
            return true
        }
        return false
    }

    /**
     * Tests the manufacturer only. It is true for every device that passes isPaxE600, isPaxE700,
     * isPaxE800 or isPaxE, but false for isPaxA50 and isPaxA77 devices, which report LEPHONE.
     */
    fun isPax(): Boolean {
        if (Build.MANUFACTURER.uppercase(Locale.ROOT) == PAX) {
            return true
        }
        return false
    }

    /**
     * Like isPaxE700, a true result here also implies isPaxE and isPax.
     */
    fun isPaxE600(): Boolean {
        if (Build.MANUFACTURER.uppercase(Locale.ROOT) == PAX) {
            if (Build.MODEL.uppercase(Locale.ROOT) == E600) {
                return true
            }
        }
        return false
    }

    /**
     * Covers E500, which has no checker of its own, plus the three models that isPaxE600,
     * isPaxE700 and isPaxE800 test one by one.
     */
    fun isPaxE(): Boolean {
        if (Build.MANUFACTURER.uppercase(Locale.ROOT) == PAX) {
            if (Build.MODEL.uppercase(Locale.ROOT) == E500
                    || Build.MODEL.uppercase(Locale.ROOT) == E600
                    || Build.MODEL.uppercase(Locale.ROOT) == E700
                    || Build.MODEL.uppercase(Locale.ROOT) == E800) {
                return true
            }
        }
        return false
    }

    /**
     * No manufacturer is checked, so any vendor that reports model A920, A930 or A920PRO matches.
     * A920PRO is reached through isPaxA920Pro.
     */
    fun isPaxA920(): Boolean {
        if (Build.MODEL.uppercase(Locale.ROOT) == A920 || Build.MODEL.uppercase(Locale.ROOT) == A930 || isPaxA920Pro()) {
            return true
        }
        return false
    }

    /**
     * Matches on the model alone, so it ignores the manufacturer just as isPaxA920 does.
     */
    fun isPaxA920Pro(): Boolean {
        if (Build.MODEL.uppercase(Locale.ROOT) == A920PRO) {
            return true
        }
        return false
    }

    /**
     * Requires LEPHONE rather than PAX, so isPax stays false on a device that passes this check.
     */
    fun isPaxA50(): Boolean {
        if (Build.MANUFACTURER.uppercase(Locale.ROOT) == LEPHONE) {
            if (Build.MODEL.uppercase(Locale.ROOT) == A50) {
                return true
            }
        }
        return false
    }

    fun isPaxA77(): Boolean {
        if (Build.MANUFACTURER.uppercase(Locale.ROOT) == LEPHONE) {
            if (Build.MODEL.uppercase(Locale.ROOT) == A77) {
                return true
            }
        }
        return false
    }

    /**
     * Matches on the model alone. For example, a model reported as "ncr7746" uppercases to
     * "NCR7746" and returns true whatever the manufacturer.
     */
    fun isNCRPos(): Boolean {
        if (Build.MODEL.uppercase(Locale.ROOT) == NCR_POS_PX10) {
            return true
        }
        return false
    }

    /**
     * True if either pocket checker is true. Each checker reads Build again, and the second runs
     * only when the first returns false.
     */
    fun isSunmiPocket(): Boolean {
        return isSunmiV1Pocket() || isSunmiV2Pocket()
    }

    /**
     * Accepts only the two V1 models, V1-B18 and V1S-G.
     */
    fun isSunmiV1Pocket(): Boolean {
        if (Build.MANUFACTURER.uppercase(Locale.ROOT) == SUNMI) {
            if (Build.MODEL.uppercase(Locale.ROOT) == SUNMI_V1B18 || Build.MODEL.uppercase(Locale.ROOT) == SUNMI_V1SG ) {
                return true
            }
        }
        return false
    }

    /**
     * Accepts five V2 models. Because matching is exact, "V2S_GL" is matched by its own constant
     * and not by "V2".
     */
    fun isSunmiV2Pocket(): Boolean {
        if (Build.MANUFACTURER.uppercase(Locale.ROOT) == SUNMI) {
            if (Build.MODEL.uppercase(Locale.ROOT) == SUNMI_V2_PRO ||
                    Build.MODEL.uppercase(Locale.ROOT) == SUNMI_V2 ||
                    Build.MODEL.uppercase(Locale.ROOT) == SUNMI_V2S ||
                    Build.MODEL.uppercase(Locale.ROOT) == SUNMI_V2S_GL ||
                    Build.MODEL.uppercase(Locale.ROOT) == SUNMI_V2S_STGL) {
                return true
            }
        }
        return false
    }

    /**
     * Accepts T1-G and T1HOST only. The T1 mini models are tested in isSunmiT1Mini.
     */
    fun isSunmiT1(): Boolean {
        if (Build.MANUFACTURER.uppercase(Locale.ROOT) == SUNMI) {
            if (Build.MODEL.uppercase(Locale.ROOT) == SUNMI_T1G ||
                Build.MODEL.uppercase(Locale.ROOT) == SUNMI_T1HOST) {
                return true
            }
        }
        return false
    }

    /**
     * Besides T2 and T2S, this also accepts the D2S_PLUS_2ND_STGL model.
     */
    fun isSunmiT2(): Boolean {
        if (Build.MANUFACTURER.uppercase(Locale.ROOT) == SUNMI) {
            if (Build.MODEL.uppercase(Locale.ROOT) == SUNMI_T2 ||
                Build.MODEL.uppercase(Locale.ROOT) == SUNMI_T2S ||
                Build.MODEL.uppercase(Locale.ROOT) == SUNMI_D2S_PLUS) {
                return true
            }
        }
        return false
    }

    /**
     * Tests seven manufacturer and model pairs in turn and returns true at the first match. Every
     * block reads Build again and has no side effects, so the order does not change the result.
     * Every pair tested by isIminFalcon1, isIminD4, isIminD1PRO and isIminM2PRO is included, so
     * each of those implies this check.
     */
    fun isImin(): Boolean {
        // This ROCKCHIP D1 pair has no model-specific iMin checker.
        if (Build.MANUFACTURER.uppercase(Locale.ROOT) == ROCKCHIP) {
            if (Build.MODEL.uppercase(Locale.ROOT) == ROCKCHIP_D1) {
                return true
            }
        }
        if (Build.MANUFACTURER.uppercase(Locale.ROOT) == NEOSTRA) {
            if (Build.MODEL.uppercase(Locale.ROOT) == NEOSTRA_FALCON1) {
                return true
            }
        }
        if (Build.MANUFACTURER.uppercase(Locale.ROOT) == NEOSTRA) {
            if (Build.MODEL.uppercase(Locale.ROOT) == NEOSTRA_D4) {
                return true
            }
        }
        if (Build.MANUFACTURER.uppercase(Locale.ROOT) == NEOSTRA) {
            if (Build.MODEL.uppercase(Locale.ROOT) == NEOSTRA_D3) {
                return true
            }
        }
        // Reuses NEOSTRA_D3 under the ROCKCHIP manufacturer, so a D3 model passes with either
        // manufacturer.
        if (Build.MANUFACTURER.uppercase(Locale.ROOT) == ROCKCHIP) {
            if (Build.MODEL.uppercase(Locale.ROOT) == NEOSTRA_D3) {
                return true
            }
        }
        if (Build.MANUFACTURER.uppercase(Locale.ROOT) == IMIN) {
            if (Build.MODEL.uppercase(Locale.ROOT) == IMIND1PRO) {
                return true
            }
        }
        if (Build.MANUFACTURER.uppercase(Locale.ROOT) == IMIN) {
            if (Build.MODEL.uppercase(Locale.ROOT) == IMINM2PRO) {
                return true
            }
        }
        return false
    }

    /**
     * A subset of isImin that accepts only the NEOSTRA manufacturer with the I22T01 model.
     */
    fun isIminFalcon1(): Boolean {
        if (Build.MANUFACTURER.uppercase(Locale.ROOT) == NEOSTRA) {
            if (Build.MODEL.uppercase(Locale.ROOT) == NEOSTRA_FALCON1) {
                return true
            }
        }
        return false
    }

    /**
     * Accepts only NEOSTRA with D4. NEOSTRA with D3 is accepted by isImin but by no model-specific
     * checker.
     */
    fun isIminD4(): Boolean {
        if (Build.MANUFACTURER.uppercase(Locale.ROOT) == NEOSTRA) {
            if (Build.MODEL.uppercase(Locale.ROOT) == NEOSTRA_D4) {
                return true
            }
        }
        return false
    }

    /**
     * A subset of isImin that requires the IMIN manufacturer with model D1-PRO.
     */
    fun isIminD1PRO(): Boolean {
        if (Build.MANUFACTURER.uppercase(Locale.ROOT) == IMIN) {
            if (Build.MODEL.uppercase(Locale.ROOT) == IMIND1PRO) {
                return true
            }
        }
        return false
    }

    /**
     * A subset of isImin that requires the IMIN manufacturer with model M2-PRO.
     */
    fun isIminM2PRO(): Boolean {
        if (Build.MANUFACTURER.uppercase(Locale.ROOT) == IMIN) {
            if (Build.MODEL.uppercase(Locale.ROOT) == IMINM2PRO) {
                return true
            }
        }
        return false
    }

    /**
     * Matching is exact, so only a model of exactly "S2" passes.
     */
    fun isSunmiS2(): Boolean {
        if (Build.MANUFACTURER.uppercase(Locale.ROOT) == SUNMI) {
            if (Build.MODEL.uppercase(Locale.ROOT) == SUNMI_S2) {
                return true
            }
        }
        return false
    }

    /**
     * True for any Sunmi model, including models that no checker here names.
     */
    fun isSunmi(): Boolean {
        if (Build.MANUFACTURER.uppercase(Locale.ROOT) == SUNMI) {
            return true
        }
        return false
    }

    /**
     * Accepts D1-G, T2S_LITE and T2LITE.
     */
    fun isSunmiD1(): Boolean {
        if (Build.MANUFACTURER.uppercase(Locale.ROOT) == SUNMI) {
            if (Build.MODEL.uppercase(Locale.ROOT) == SUNMI_D1G
                    || Build.MODEL.uppercase(Locale.ROOT) == SUNMI_T2S_LITE
                    || Build.MODEL.uppercase(Locale.ROOT) == SUNMI_T2LITE
            ) {
                return true
            }
        }
        return false
    }

    /**
     * Only the exact model D2MINI passes. Suffixed names such as "D2MINI_S" return false.
     */
    fun isSunmiD2Mini(): Boolean {
        if (Build.MANUFACTURER.uppercase(Locale.ROOT) == SUNMI) {
            if (Build.MODEL.uppercase(Locale.ROOT) == SUNMI_D2_MINI ) {
                return true
            }
        }
        return false
    }

    /**
     * Accepts T2MINI and T2MINI_S. Both are accepted by isSunmiT1Mini too.
     */
    fun isSunmiT2Mini(): Boolean {
        if (Build.MANUFACTURER.uppercase(Locale.ROOT) == SUNMI) {
            if (Build.MODEL.uppercase(Locale.ROOT) == SUNMI_T2_MINI ||
                Build.MODEL.uppercase(Locale.ROOT) == SUNMI_T2_MINI_S ) {
                return true
            }
        }
        return false
    }

    /**
     * Accepts four models, including both of the models isSunmiT2Mini accepts, so a device that
     * passes isSunmiT2Mini always passes this check too. A caller that needs to tell the two apart
     * has to test isSunmiT2Mini first.
     */
    fun isSunmiT1Mini(): Boolean {
        if (Build.MANUFACTURER.uppercase(Locale.ROOT) == SUNMI) {
            if (Build.MODEL.uppercase(Locale.ROOT) == SUNMI_T2_MINI ||
                Build.MODEL.uppercase(Locale.ROOT) == SUNMI_T1_MINI ||
                Build.MODEL.uppercase(Locale.ROOT) == SUNMI_T2_MINI_S ||
                Build.MODEL.uppercase(Locale.ROOT) == SUNMI_T1_MINIG) {
                return true
            }
        }
        return false
    }
}
