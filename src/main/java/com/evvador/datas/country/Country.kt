/*
 * Lists the countries the app knows, each pairing a localized display name with its two-letter ISO
 * 3166-1 code, and offers checks against the point-of-sale's configured country. Display names are
 * read through MyApplication's resources once, when the enum class is first initialized, so they
 * follow the locale active at that moment rather than later changes. The companion checks all
 * follow one pattern: fetch the point-of-sale info, compare its country code with a constant's
 * code, and answer false if an Exception is thrown, including the null assertion when no
 * point-of-sale info is available. CountrySpecification builds its country-dependent rules on
 * these checks.
 */
package com.evvador.datas.country

import com.evvador.R
import com.evvador.utility.MyApplication

/**
 * country holds the resolved display name and code the ISO code; the checks below compare code
 * only, so two entries that happened to share a display string would still be told apart.
 */
enum class Country(val country: String, val code: String) {
    ALGERIA(MyApplication.getInstance().resources.getString(R.string.country_algeria), "DZ"),
    GERMANY(MyApplication.getInstance().resources.getString(R.string.country_germany), "DE"),
    ANDORRA(MyApplication.getInstance().resources.getString(R.string.country_andorra), "AD"),
    /**
     * ENGLAND carries GB, the code for the whole United Kingdom.
     */
    ENGLAND(MyApplication.getInstance().resources.getString(R.string.country_england), "GB"),
    ARGENTINA(MyApplication.getInstance().resources.getString(R.string.country_argentina), "AR"),
    BELGIUM(MyApplication.getInstance().resources.getString(R.string.country_belgium), "BE"),
    CAMEROUN(MyApplication.getInstance().resources.getString(R.string.country_cameroun), "CM"),
    CANADA(MyApplication.getInstance().resources.getString(R.string.country_canada), "CA"),
    COLOMBIA(MyApplication.getInstance().resources.getString(R.string.country_colombia), "CO"),
    COMORES(MyApplication.getInstance().resources.getString(R.string.country_comores), "KM"),
    CONGOB(MyApplication.getInstance().resources.getString(R.string.country_congob), "CG"),
    CONGOD(MyApplication.getInstance().resources.getString(R.string.country_congod), "CD"),
    COTE_IVOIRE(MyApplication.getInstance().resources.getString(R.string.country_cote_ivoire), "CI"),
    SPAIN(MyApplication.getInstance().resources.getString(R.string.country_spain), "ES"),
    USA(MyApplication.getInstance().resources.getString(R.string.country_usa), "US"),
    /**
     * The five FRENCH_ entries from here are the ones isFranceAndDomTom groups with FRANCE; other
     * French territories below, such as CALEDONIA or POLYNESIA, are not in that group.
     */
    FRENCH_GUADELOUPE(MyApplication.getInstance().resources.getString(R.string.country_french_guadeloupe), "GP"),
    FRENCH_MARTINIQUE(MyApplication.getInstance().resources.getString(R.string.country_french_martinique), "MQ"),
    FRENCH_GUYANE(MyApplication.getInstance().resources.getString(R.string.country_french_guyane), "GF"),
    FRENCH_REUNION(MyApplication.getInstance().resources.getString(R.string.country_french_reunion), "RE"),
    FRENCH_MAYOTTE(MyApplication.getInstance().resources.getString(R.string.country_french_mayotte), "YT"),
    GABON(MyApplication.getInstance().resources.getString(R.string.country_gabon), "GA"),
    GUINEA(MyApplication.getInstance().resources.getString(R.string.country_guinea), "GN"),
    INDONESIA(MyApplication.getInstance().resources.getString(R.string.country_indonesia), "ID"),
    ITALY(MyApplication.getInstance().resources.getString(R.string.country_italy), "IT"),
    LUXEMBOURG(MyApplication.getInstance().resources.getString(R.string.country_luxembourg), "LU"),
    MADAGASCAR(MyApplication.getInstance().resources.getString(R.string.country_madagascar), "MG"),
    MALI(MyApplication.getInstance().resources.getString(R.string.country_mali), "ML"),
    MAROC(MyApplication.getInstance().resources.getString(R.string.country_maroc), "MA"),
    MAURICE(MyApplication.getInstance().resources.getString(R.string.country_maurice), "MU"),
    MONACO(MyApplication.getInstance().resources.getString(R.string.country_monaco), "MC"),
    CALEDONIA(MyApplication.getInstance().resources.getString(R.string.country_caledonia), "NC"),
    PANAMA(MyApplication.getInstance().resources.getString(R.string.country_panama), "PA"),
    NETHERLANDS(MyApplication.getInstance().resources.getString(R.string.country_netherlands), "NL"),
    POLYNESIA(MyApplication.getInstance().resources.getString(R.string.country_polynesia), "PF"),
    SAINT_BARTHELEMY(MyApplication.getInstance().resources.getString(R.string.country_saint_barthelemy), "BL"),
    SAINT_MARTIN(MyApplication.getInstance().resources.getString(R.string.country_saint_martin), "MF"),
    SAINT_PIERRE(MyApplication.getInstance().resources.getString(R.string.country_saint_pierre), "PM"),
    SAINTE_LUCIE(MyApplication.getInstance().resources.getString(R.string.country_sainte_lucie), "LC"),
    SENEGAL(MyApplication.getInstance().resources.getString(R.string.country_senegal), "SN"),
    SWITZERLAND(MyApplication.getInstance().resources.getString(R.string.country_switzerland), "CH"),
    WALLIS(MyApplication.getInstance().resources.getString(R.string.country_wallis), "WF"),
    FRANCE(MyApplication.getInstance().resources.getString(R.string.country_french), "FR");

    /**
     * Each check reads the point-of-sale info afresh on every call, so a change of configured
     * country takes effect on the next call without any caching here.
     */
    companion object {
        /**
         * Compares by code, so the result is the same whichever display name was loaded; false
         * when the point-of-sale info is null or its lookup throws.
         */
        fun isNouvelleCaledonie(): Boolean {
            return try {
                MyApplication.getPointOfSaleInfos()!!.country.code == CALEDONIA.code
            } catch (e: Exception) {
                false
            }
        }

        fun isEspana(): Boolean {
            return try {
                MyApplication.getPointOfSaleInfos()!!.country.code == SPAIN.code
            } catch (e: Exception) {
                false
            }
        }

        /**
         * isMaurice drives both canInvoice and the fiscal ticket wording in CountrySpecification.
         */
        fun isMaurice(): Boolean {
            return try {
                MyApplication.getPointOfSaleInfos()!!.country.code == MAURICE.code
            } catch (e: Exception) {
                false
            }
        }

        fun isLuxembourg(): Boolean {
            return try {
                MyApplication.getPointOfSaleInfos()!!.country.code == LUXEMBOURG.code
            } catch (e: Exception) {
                false
            }
        }

        fun isSuisse(): Boolean {
            return try {
                MyApplication.getPointOfSaleInfos()!!.country.code == SWITZERLAND.code
            } catch (e: Exception) {
                false
            }
        }

        /**
         * isCanada backs CountrySpecification.haveSubTotal; like the other checks it lets no
         * Exception escape to the caller.
         */
        fun isCanada(): Boolean {
            return try {
                MyApplication.getPointOfSaleInfos()!!.country.code == CANADA.code
            } catch (e: Exception) {
                false
            }
        }

        fun isFranceAndDomTom(): Boolean {
            return try {
                // Reads the code once, then checks it against FRANCE and the five overseas
                // entries; for example a point of sale set to RE returns true, one set to NC
                // returns false.
                val code = MyApplication.getPointOfSaleInfos()!!.country.code
                code == FRANCE.code ||
                        code == FRENCH_GUADELOUPE.code ||
                        code == FRENCH_MARTINIQUE.code ||
                        code == FRENCH_GUYANE.code ||
                        code == FRENCH_REUNION.code ||
                        code == FRENCH_MAYOTTE.code
            } catch (e: Exception) {
                false
            }
        }
    }
}
