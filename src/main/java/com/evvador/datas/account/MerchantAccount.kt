/*
 * Holds the merchant account settings as one lazily created shared instance. The constructor
 * copies scalar fields from the account JSON object held by the application's database helper. It
 * also builds the nested resaler, licence, app and currency objects from their sub-objects.
 * Callers read the fields directly or use the predicate methods, which test the activity id or
 * look for option codes. Values are read once, at construction. Calling initialize() again rereads
 * them and replaces the nested objects and lists.
 */
package com.evvador.datas.account

import com.evvador.datas.MyDataMenu
import com.evvador.utility.Debug
import com.evvador.utility.MyApplication
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import org.json.JSONObject

class MerchantAccount {
    @SerializedName("people_attribute")
    @Expose
    var ID_PeopleAttribute: Long = 0

    @SerializedName("table_attribute")
    @Expose
    var ID_TableAttribute: Long = 0

    @SerializedName("id_shipping_tax_grouping")
    @Expose
    var IdShippingTaxGrouping: Long = 0

    @SerializedName("id_delivery_tax_grouping")
    @Expose
    var IdDeliveryTaxGrouping: Long = 0

    @SerializedName("is_internal")
    @Expose
    var isInternal: Boolean = false

    @SerializedName("is_trial")
    @Expose
    var isTrial: Boolean = false

    @SerializedName("id_activity")
    @Expose
    var idActivity: Int = 0

    @SerializedName("activate")
    @Expose
    var activate: Int = 2

    @SerializedName("expiration")
    @Expose
    var expiration: String = ""

    @SerializedName("mail")
    @Expose
    var mail: String = ""

    @SerializedName("id_agency")
    @Expose
    var idAgency: Int = 0

    @SerializedName("id_stripe_subscription")
    @Expose
    var idStripeSubscription: String = ""

    @SerializedName("options")
    @Expose
    var options: ArrayList<String> = ArrayList()

    @SerializedName("prepare_template")
    @Expose
    var prepareTemplate: JSONObject? = null

    @SerializedName("barcode_template")
    @Expose
    var barcodeTemplate: ArrayList<String> = ArrayList()

    @SerializedName("resaler")
    @Expose
    lateinit var resaler: MerchantAccountResaler

    @SerializedName("licence")
    @Expose
    lateinit var licence: MerchantAccountLicence

    @SerializedName("android_app")
    @Expose
    lateinit var app: MerchantAccountApp

    @SerializedName("currency")
    @Expose
    lateinit var currency: MerchantAccountCurrency

    /**
     * Every construction loads from the stored account right away, so an instance can only be
     * built once the account JSON is stored under "object".
     */
    init {
        Debug.d(TAG, "init() is called")
        initialize()
    }

    val mInstance: Void? = null

    fun initialize() {
        Debug.d(TAG, "initialize() is called")
        // The keys read here with get(...).asX are required; a missing or JSON-null value throws,
        // so construction fails instead of leaving the lateinit fields unset.
        val account = MyApplication.getInstance().database.accountHelper.gson.get("object").asJsonObject
        isInternal = account.get("is_internal").asBoolean
        isTrial = account.get("is_trial").asBoolean
        ID_PeopleAttribute = account.get("people_attribute").asLong
        ID_TableAttribute = account.get("table_attribute").asLong
        IdShippingTaxGrouping = account.get("id_shipping_tax_grouping").asLong
        IdDeliveryTaxGrouping = account.get("id_delivery_tax_grouping").asLong
        idActivity = account.get("id_activity").asInt
        activate = account.get("activate").asInt
        expiration = account.get("expiration").asString
        mail = account.get("mail").asString
        resaler = MerchantAccountResaler(account.get("resaler").asJsonObject)
        licence = MerchantAccountLicence(account.get("licence").asJsonObject)
        app = MerchantAccountApp(account.get("android_app").asJsonObject)
        currency = MerchantAccountCurrency(account.get("currency").asJsonObject)
        // id_agency, id_stripe_subscription and prepare_template may be JSON null, in which case
        // their defaults (0, empty string, null) remain, but the keys themselves must be present.
        if (!account.get("id_agency").isJsonNull) {
            idAgency = account.get("id_agency").asInt
        }
        if (!account.get("id_stripe_subscription").isJsonNull) {
            idStripeSubscription = account.get("id_stripe_subscription").asString
        }
        if (!account.get("prepare_template").isJsonNull) {
            // The template arrives as JSON-encoded text, so it is parsed a second time into an
            // org.json object; malformed text throws JSONException.
            prepareTemplate = JSONObject(
                account.get("prepare_template").asString
            )
        }
        // The lists are replaced rather than appended to, so a repeated initialize() does not
        // duplicate entries. Unlike options, barcode_templates may be absent, which leaves an
        // empty list.
        barcodeTemplate = ArrayList()
        if (account.has("barcode_templates") && !account.get("barcode_templates").isJsonNull) {
            val array = account.getAsJsonArray("barcode_templates")
            for (i in 0 until array.size()) {
                barcodeTemplate.add(array.get(i).asString)
            }
        }
        options = ArrayList()
        // Each element must be a string primitive; for example ["STOCK_GESTION","PMS_GESTION"]
        // makes hasStockOption() and hasPmsOption() true.
        if (!account.get("options").isJsonNull) {
            val array = account.getAsJsonArray("options")
            for (i in 0 until array.size()) {
                options.add(array.get(i).asString)
            }
        }
        Debug.d(TAG, "options = " + options.size)
    }

    /**
     * True only when the activity id equals the restaurant, fast food, bakery or bar id; any other
     * id gives false.
     */
    fun isFoodActivity(): Boolean {
        return idActivity == MyDataMenu.DataMenuItemActivities.ACTIVITY_RESTAURANT.id
                || idActivity == MyDataMenu.DataMenuItemActivities.ACTIVITY_FASTFOOD.id
                || idActivity == MyDataMenu.DataMenuItemActivities.ACTIVITY_BAKERY.id
                || idActivity == MyDataMenu.DataMenuItemActivities.ACTIVITY_BAR.id
    }

    /**
     * Uses an exact, case-sensitive match against the loaded option codes; each wrapper below
     * checks one fixed code.
     */
    fun hasOption(option: String): Boolean {
        return this.options.indexOf(option) >= 0
    }

    fun hasStockOption(): Boolean {
        return hasOption("STOCK_GESTION")
    }

    fun hasCashlessOption(): Boolean {
        return hasOption("CASHLESS_GESTION")
    }

    fun hasKitchenDisplayOption(): Boolean {
        return hasOption("KITCHEN_DISPLAY_GESTION")
    }

    fun hasSharedNoteOption(): Boolean {
        return hasOption("SHARED_NOTE_GESTION")
    }

    fun hasMobipOption(): Boolean {
        return hasOption("MOBIP_GESTION")
    }

    fun hasGehoOption(): Boolean {
        return hasOption("GEHO_GESTION")
    }

    fun hasPmsOption(): Boolean {
        return hasOption("PMS_GESTION")
    }

    fun hasKlixiBeautyOption(): Boolean {
        return hasOption("KLIXI_BEAUTY_GESTION")
    }

    companion object {
        const val TAG = "MerchantAccount"

        private var mInstance: MerchantAccount? = null

        /**
         * The instance is created on the first call and reused afterwards. Because construction
         * reads the database, the first call must come after the account data is stored.
         */
        fun getInstance(): MerchantAccount {
            if (mInstance == null) {
                mInstance = MerchantAccount()
            }
            return mInstance!!
        }
    }
}
