/*
 * Builds descriptors for calls to a REST backend without sending anything. Each method packs an
 * HTTP verb, a path relative to the API root and a JSONObject of parameters into an
 * ApiFulleAppsRequest and returns it. Ids usually go into the path, and optional filters go into
 * the JSON object only when they are set, so an unset filter leaves its key out instead of sending
 * 0. The methods share no mutable state and can be called in any order. Only getBookingServices
 * reads global state, the current point of sale, at call time.
 */
package com.evvador.http.api

import android.content.Context
import com.evvador.datas.CustomFilter
import com.evvador.utility.Debug
import com.evvador.utility.MyApplication
import java.net.URLEncoder
import org.json.JSONException
import org.json.JSONObject

/**
 * Most methods build a new JSONObject on each call, but getPmsBookings, postPmsAssociateClient,
 * getBookings, updateOrCreateClient, updateProduct, mobipPaymentRequest, getProduct, the
 * statistics getters and updatePointOfSale pass the caller's object straight in as the request
 * parameters, so changing that object later changes the request too.
 */
class ApiFulleApps(private val ctx: Context) {

    /**
     * An id of zero or below leaves "id" out, so the request carries an empty object. For example,
     * 0 gives GET /points_of_stocks with {}, and 7 gives {"id":7}.
     */
    fun getPointsOfStock(id: Long): ApiFulleAppsRequest {
        Debug.d(TAG, "getPointsOfStock() is called")
        Debug.d(TAG, "id = $id")
        val jsonObject = JSONObject()
        if (id > 0) {
            jsonObject.put("id", id)
        }
        return ApiFulleAppsRequest("GET", "/points_of_stocks", jsonObject)
    }

    fun getPmsConfiguration(): ApiFulleAppsRequest {
        Debug.d(TAG, "getPmsConfiguration() is called")
        val jsonObject = JSONObject()
        return ApiFulleAppsRequest("GET", "/pms_configuration", jsonObject)
    }

    /**
     * The caller's nvps is used as the parameters unchanged, and idPmsSetting becomes the last
     * path segment.
     */
    fun getPmsBookings(idPmsSetting: Long, nvps: JSONObject): ApiFulleAppsRequest {
        Debug.d(TAG, "getPmsBookings() is called")
        return ApiFulleAppsRequest("GET", "/pms_bookings/$idPmsSetting", nvps)
    }

    /**
     * idPmsBooking is a String inserted into the path as given, after idPmsSetting.
     */
    fun postPmsAssociateClient(idPmsSetting: Long, idPmsBooking: String, nvps: JSONObject): ApiFulleAppsRequest {
        Debug.d(TAG, "postPmsAssociateClient() is called")
        return ApiFulleAppsRequest("POST", "/pms_associate/$idPmsSetting/$idPmsBooking", nvps)
    }

    /**
     * The point of sale is always in the path. The other filters are added only when set, and the
     * booleans are sent as 1 rather than true. For example, (12, 0, true, false) gives GET
     * /stocks/12 with {"all":1}.
     */
    fun getStocks(idPointOfSale: Long, idProduct: Long, all: Boolean, onlyMinimum: Boolean): ApiFulleAppsRequest {
        Debug.d(TAG, "getStocks() is called")
        Debug.d(TAG, "idPointOfSale = $idPointOfSale")
        Debug.d(TAG, "idProduct = $idProduct")
        Debug.d(TAG, "onlyMinimum = $onlyMinimum")
        val jsonObject = JSONObject()
        if (idProduct > 0) {
            jsonObject.put("id_product", idProduct)
        }
        if (all) {
            jsonObject.put("all", 1)
        }
        if (onlyMinimum) {
            jsonObject.put("minimum", 1)
        }
        return ApiFulleAppsRequest("GET", "/stocks/$idPointOfSale", jsonObject)
    }

    /**
     * The reference is URL-encoded with UTF-8 before it is stored, so "a b" is stored as "a+b".
     * type is added only when above 0, and setUsed is sent as 1 only when true.
     */
    fun getAssets(reference: String, type: Int, setUsed: Boolean): ApiFulleAppsRequest {
        val jsonObject = JSONObject()
        jsonObject.put("reference", URLEncoder.encode(reference, "utf-8"))
        if (type > 0) {
            jsonObject.put("type", type)
        }
        if (setUsed) {
            jsonObject.put("set_used", 1)
        }
        Debug.d(TAG, "getAssets() is called / jsonObject = $jsonObject")
        return ApiFulleAppsRequest("GET", "/assets", jsonObject)
    }

    /**
     * Unlike getAssets, this sends both type and filter on every call, even when they are 0, and
     * it sends no reference.
     */
    fun getAssetsWithFilter(type: Int, filter: Int): ApiFulleAppsRequest {
        val jsonObject = JSONObject()
        jsonObject.put("type", type)
        jsonObject.put("filter", filter)
        return ApiFulleAppsRequest("GET", "/assets", jsonObject)
    }

    /**
     * Both ids are sent twice, once as path segments and again as body keys.
     */
    fun getStockHistory(idPointOfSale: Long, idProduct: Long): ApiFulleAppsRequest {
        Debug.d(TAG, "getStockHistory() is called")
        val jsonObject = JSONObject()
        jsonObject.put("id_product", idProduct)
        jsonObject.put("id_point_of_sale", idPointOfSale)

        return ApiFulleAppsRequest("GET", "/stocks/history/$idPointOfSale/$idProduct", jsonObject)
    }

    /**
     * The client id goes into the body as "id_client", not into the path.
     */
    fun getClientPictures(idClient: Long): ApiFulleAppsRequest {
        Debug.d(TAG, "getClientPictures() is called")
        Debug.d(TAG, "idClient = $idClient")

        val jsonObject = JSONObject()
        jsonObject.put("id_client", idClient)

        return ApiFulleAppsRequest("GET", "/ticket_pictures", jsonObject)
    }

    /**
     * The ticket id is carried only by the path, and the parameters are an empty object.
     */
    fun getTicketByID(idTicket: Long): ApiFulleAppsRequest {
        Debug.d(TAG, "getTicketByID() is called")
        Debug.d(TAG, "idTicket = $idTicket")

        val jsonObject = JSONObject()

        return ApiFulleAppsRequest("GET", "/tickets/$idTicket", jsonObject)
    }

    /**
     * The whole serialized filter from toJSON is sent as the body of the DELETE, and its id is
     * appended to the path.
     */
    fun deleteCustomFilter(customFilter: CustomFilter): ApiFulleAppsRequest {
        Debug.d(TAG, "deleteCustomFilter() is called")
        Debug.d(TAG, "idCustomFilter = " + customFilter.id)

        val jsonObject = customFilter.toJSON()
        return ApiFulleAppsRequest("DELETE", "/custom_filters/settings/" + customFilter.id, jsonObject)
    }

    /**
     * A positive id targets the existing filter at /custom_filters/settings/{id}. Zero or a
     * negative id posts to /custom_filters/settings instead. Both cases use POST with the filter's
     * JSON as the body.
     */
    fun postCustomFilter(customFilter: CustomFilter): ApiFulleAppsRequest {
        Debug.d(TAG, "postCustomFilter() is called")
        Debug.d(TAG, "idCustomFilter = " + customFilter.id)

        val jsonObject = customFilter.toJSON()

        if (customFilter.id > 0) {
            return ApiFulleAppsRequest("POST", "/custom_filters/settings/" + customFilter.id, jsonObject)
        } else {
            return ApiFulleAppsRequest("POST", "/custom_filters/settings", jsonObject)
        }

    }

    /**
     * The path prefix comes from the companion constant, which already ends in "/". For example,
     * idOrder 42 gives /orders/mail/42.
     */
    fun postOrderMail(idOrder: Long, mail: String): ApiFulleAppsRequest {
        Debug.d(TAG, "postOrderMail() is called")
        Debug.d(TAG, "idOrder = $idOrder")

        val jsonObject = JSONObject()
        jsonObject.put("mail", mail)

        return ApiFulleAppsRequest("POST", postOrderMail + idOrder, jsonObject)
    }

    /**
     * Same shape as postOrderMail, with the address under "mail" and the ticket id appended to
     * /tickets/mail/.
     */
    fun postTicketMail(idTicket: Long, mail: String): ApiFulleAppsRequest {
        Debug.d(TAG, "postTicketMail() is called")
        Debug.d(TAG, "idOrder = $idTicket")

        val jsonObject = JSONObject()
        jsonObject.put("mail", mail)

        return ApiFulleAppsRequest("POST", "/tickets/mail/" + idTicket, jsonObject)
    }

    fun postCBReceiptMail(idTransaction: Long, mail: String): ApiFulleAppsRequest {
        Debug.d(TAG, "postCBReceiptMail() is called")
        Debug.d(TAG, "idTransaction = $idTransaction")

        val jsonObject = JSONObject()
        jsonObject.put("mail", mail)

        return ApiFulleAppsRequest("POST", "/cb_receipts/mail/" + idTransaction, jsonObject)
    }

    /**
     * The path comes from the companion constant getReservationSSO, and no parameters are sent.
     */
    fun getKlixiSSO(): ApiFulleAppsRequest {
        Debug.d(TAG, "getKlixiSSO() is called")
        val jsonObject = JSONObject()
        return ApiFulleAppsRequest("GET", getReservationSSO, jsonObject)
    }

    /**
     * Like getKlixiSSO, but it uses the getAgendaSSO path constant.
     */
    fun getAgendaKlixiSSO(): ApiFulleAppsRequest {
        Debug.d(TAG, "getAgendaKlixiSSO() is called")
        val jsonObject = JSONObject()
        return ApiFulleAppsRequest("GET", getAgendaSSO, jsonObject)
    }

    fun getRoomPlans(): ApiFulleAppsRequest {
        val jsonObject = JSONObject()
        return ApiFulleAppsRequest("GET", "/rooms", jsonObject)
    }

    /**
     * Same path as getRoomPlans, narrowed by a "code" parameter.
     */
    fun getRoomPlanByCode(code: String): ApiFulleAppsRequest {
        val jsonObject = JSONObject()
        jsonObject.put("code", code)
        return ApiFulleAppsRequest("GET", "/rooms", jsonObject)
    }

    /**
     * The point-of-sale id is read from MyApplication each time this runs, so the request reflects
     * whichever point of sale is current at that moment.
     */
    fun getBookingServices(): ApiFulleAppsRequest {
        val jsonObject = JSONObject()
        jsonObject.put("id_point_of_sale", MyApplication.getPointOfSaleInfos().id)
        return ApiFulleAppsRequest("GET", "/booking_settings/services", jsonObject)
    }

    fun disableReservation(minutes: Int): ApiFulleAppsRequest {
        Debug.d(TAG, "disableReservation() is called")
        Debug.d(TAG, "minutes = $minutes")

        val jsonObject = JSONObject()
        jsonObject.put("minutes", minutes)

        return ApiFulleAppsRequest("POST", "/reservation/disable", jsonObject)
    }

    /**
     * Both id_client and limit are sent on every call, with no range check on limit.
     */
    fun getAdvancePayments(idClient: Long, limit: Int): ApiFulleAppsRequest {
        Debug.d(TAG, "getAdvancePayments() is called")
        Debug.d(TAG, "idClient = $idClient")

        val jsonObject = JSONObject()
        jsonObject.put("id_client", idClient)
        jsonObject.put("limit", limit)

        return ApiFulleAppsRequest("GET", "/advance_payments", jsonObject)
    }

    /**
     * "type" is always 1 here and in getAccountBalanceByID, and referenceDate is passed as the
     * caller formatted it.
     */
    fun getAccountBalance(referenceDate: String): ApiFulleAppsRequest {
        Debug.d(TAG, "getAccountBalance() is called")
        Debug.d(TAG, "referenceDate = $referenceDate")

        val jsonObject = JSONObject()
        jsonObject.put("reference_date", referenceDate)
        jsonObject.put("type", 1)

        return ApiFulleAppsRequest("GET", "/account_balance", jsonObject)
    }

    /**
     * Same parameters as getAccountBalance, with the client id added as a path segment.
     */
    fun getAccountBalanceByID(idClient: Long, referenceDate: String): ApiFulleAppsRequest {
        Debug.d(TAG, "getAccountBalance() is called")
        Debug.d(TAG, "referenceDate = $referenceDate")

        val jsonObject = JSONObject()
        jsonObject.put("reference_date", referenceDate)
        jsonObject.put("type", 1)

        return ApiFulleAppsRequest("GET", "/account_balance/$idClient", jsonObject)
    }

    fun getBookings(nvps: JSONObject): ApiFulleAppsRequest {
        Debug.d(TAG, "getBookings() is called")

        return ApiFulleAppsRequest("GET", "/bookings", nvps)
    }

    fun getKitchenScreens(): ApiFulleAppsRequest {
        Debug.d(TAG, "getKitchenScreens() is called")

        val jsonObject = JSONObject()

        return ApiFulleAppsRequest("GET", "/kitchen_screens", jsonObject)
    }

    /**
     * A negative handled value leaves the key out entirely. For example, -1 sends no handled
     * filter, while 0 or 1 is sent as is. serviceDate and orderBy are always sent.
     */
    fun getSundayPayments(
        serviceDate: String,
        handled: Int,
        orderBy: String
    ): ApiFulleAppsRequest {
        Debug.d(TAG, "getSundayPayments() is called")

        val jsonObject = JSONObject()
        jsonObject.put("service_date", serviceDate)
        jsonObject.put("order_by", orderBy)
        if (handled >= 0){
            jsonObject.put("handled", handled)
        }

        return ApiFulleAppsRequest("GET", "/sunday_payments", jsonObject)
    }

    /**
     * The id goes into the path, and rNote is always sent under "r_note", even when it is empty.
     */
    fun getProductRefByID(id: Long, rNote: String): ApiFulleAppsRequest {
        Debug.d(TAG, "getProductRefByID() is called : $id")

        val jsonObject = JSONObject()
        jsonObject.put("r_note", rNote)

        return ApiFulleAppsRequest("GET", "/products_ref/$id", jsonObject)
    }

    /**
     * with_sunday_payments is sent as 1 only when requested. Otherwise the parameters are empty.
     */
    fun getWaitingNoteByID(id: Long, withSundayPayments: Boolean): ApiFulleAppsRequest {
        Debug.d(TAG, "getWaitingNoteByID() is called : $id")

        val jsonObject = JSONObject()
        if (withSundayPayments){
            jsonObject.put("with_sunday_payments", 1)
        }

        return ApiFulleAppsRequest("GET", "/notes/$id", jsonObject)
    }

    fun getClientAddresses(idClient: Long): ApiFulleAppsRequest {
        Debug.d(TAG, "getClientAddresses() is called")

        val jsonObject = JSONObject()

        return ApiFulleAppsRequest("GET", "/client_addresses/$idClient", jsonObject)
    }

    /**
     * The amount is sent as a Float under "amount". The refund variant below differs only in its
     * path.
     */
    fun captureOrderPayment(idOrder: Long, amount: Float): ApiFulleAppsRequest {
        Debug.d(TAG, "captureOrderPayment() is called")

        val jsonObject = JSONObject()
        jsonObject.put("amount", amount)

        return ApiFulleAppsRequest("POST", "/orders/capture/$idOrder", jsonObject)
    }

    fun refundOrderPayment(idOrder: Long, amount: Float): ApiFulleAppsRequest {
        Debug.d(TAG, "refundOrderPayment() is called")

        val jsonObject = JSONObject()
        jsonObject.put("amount", amount)

        return ApiFulleAppsRequest("POST", "/orders/refund/$idOrder", jsonObject)
    }

    fun getClientAttributes(idClient: Long): ApiFulleAppsRequest {
        Debug.d(TAG, "getClientAttributes() is called")

        val jsonObject = JSONObject()

        return ApiFulleAppsRequest("GET", "/clients/attributes/$idClient", jsonObject)
    }

    /**
     * light_request is always 1 on the client lookups in this group, alongside the reference.
     */
    fun getClientByReference(reference: String): ApiFulleAppsRequest {
        Debug.d(TAG, "getClientByReference() is called = $reference")
        val jsonObject = JSONObject()
        jsonObject.put("reference", reference)
        jsonObject.put("light_request", 1)
        return ApiFulleAppsRequest( "GET", "/clients", jsonObject)
    }

    /**
     * Same light_request flag as the reference lookup, with the id in the path.
     */
    fun getClientByID(id: Long): ApiFulleAppsRequest {
        Debug.d(TAG, "getClientByID() is called = $id")
        val jsonObject = JSONObject()
        jsonObject.put("light_request", 1)
        return ApiFulleAppsRequest( "GET", "/clients/$id", jsonObject)
    }

    /**
     * Despite the get prefix, this uses POST to /client_accounts, with the same body as
     * getClientByReference.
     */
    fun getClientByFulleAccount(reference: String): ApiFulleAppsRequest {
        Debug.d(TAG, "getClientByFulleAccount() is called = $reference")
        val jsonObject = JSONObject()
        jsonObject.put("reference", reference)
        jsonObject.put("light_request", 1)

        return ApiFulleAppsRequest( "POST", "/client_accounts", jsonObject)
    }

    /**
     * Sends only the reference, without light_request.
     */
    fun createClientByReference(reference: String): ApiFulleAppsRequest {
        Debug.d(TAG, "createClientByReference() is called = $reference")
        val jsonObject = JSONObject()
        jsonObject.put("reference", reference)
        return ApiFulleAppsRequest( "POST", "/client_cards", jsonObject)
    }

    /**
     * category, id_group, limit_to, limit_from and light_request are always sent. search is added
     * only when it is non-empty, so the default "" gives no search key.
     */
    fun getClients(
        category: Int,
        idGroup: Long,
        limitTo: Int,
        limitFrom: Int,
        search: String = ""
    ): ApiFulleAppsRequest {

        Debug.d(TAG, "getClients() is called ")
        val nvps = JSONObject()
        nvps.put("category", category)
        nvps.put("id_group", idGroup)
        nvps.put("limit_to", limitTo)
        nvps.put("limit_from", limitFrom)
        nvps.put("light_request", 1)

        if (search.isNotEmpty()){
            nvps.put("search", search)
        }
        Debug.d(TAG, "nvps = $nvps")

        return ApiFulleAppsRequest("GET", "/clients", nvps)
    }

    /**
     * getLong("id") throws JSONException when "id" is missing or not numeric. The catch turns that
     * into the create path /clients. A positive id posts to /clients/{id}, and zero or below
     * creates. The client object itself is always the body.
     */
    fun updateOrCreateClient(
        client: JSONObject
    ): ApiFulleAppsRequest {
        return try {
            if (client.getLong("id") > 0) {
                ApiFulleAppsRequest( "POST", "/clients/" + client.getLong("id"), client)
            } else {
                ApiFulleAppsRequest("POST", "/clients", client)
            }
        } catch (e: JSONException) {
            Debug.d(TAG, "JSONException = " + e.message)
            ApiFulleAppsRequest("POST", "/clients", client)
        }
    }

    fun updateProduct(
        id: Long,
        params: JSONObject
    ): ApiFulleAppsRequest {
        return ApiFulleAppsRequest("POST", "/products/$id", params)
    }

    /**
     * The path ends in a fixed 0 segment, and params are sent unchanged.
     */
    fun mobipPaymentRequest(
        params: JSONObject
    ): ApiFulleAppsRequest {
        return ApiFulleAppsRequest( "POST", "/mobip/payment_request/0", params)
    }

    fun getProduct(
        id: Long,
        params: JSONObject
    ): ApiFulleAppsRequest {
        return ApiFulleAppsRequest( "GET", "/products/$id", params)
    }

    /**
     * Produces {"additional_claims":{"premiumAccount":true}}, with the claim nested in its own
     * object rather than at the top level.
     */
    fun getCustomToken(): ApiFulleAppsRequest {
        val jsonParams = JSONObject()
        val claims = JSONObject()
        claims.put("premiumAccount", true)
        jsonParams.put("additional_claims", claims)

        return ApiFulleAppsRequest( "POST", "/token", jsonParams)
    }

    fun getStatisticGeneral(params: JSONObject): ApiFulleAppsRequest {
        return ApiFulleAppsRequest("GET", "/general/statistics", params)
    }

    fun getStatisticPayments(params: JSONObject): ApiFulleAppsRequest {
        return ApiFulleAppsRequest("GET", "/payments/statistics", params)
    }

    /**
     * Logs the full params before building a POST to the point of sale's path.
     */
    fun updatePointOfSale(id: Long, params: JSONObject): ApiFulleAppsRequest {
        Debug.d(TAG, "updatePointOfSale() is called = $params")
        return ApiFulleAppsRequest("POST", "/points_of_sale/${id}", params)
    }

    /**
     * TAG labels every Debug.d call above. The three strings are path constants used by
     * postOrderMail, getKlixiSSO and getAgendaKlixiSSO.
     */
    companion object {
        val TAG = ApiFulleApps::class.java.simpleName
        val postOrderMail = "/orders/mail/"
        val getReservationSSO = "/reservation/sso"
        val getAgendaSSO = "/reservation/agenda_sso"
    }
}
