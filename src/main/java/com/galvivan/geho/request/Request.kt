package com.galvivan.geho.request

import android.util.Log
import com.evvador.R
import com.evvador.asynctask.coroutines.Observable
import com.evvador.utility.Debug
import com.evvador.utility.MyApplication
import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.ksoap2.transport.HttpTransportSE
import org.xmlpull.v1.XmlPullParserException
import java.io.IOException

/**
 * Classe abstraite qui implemente la logique de l'appel SOAP afin de trouver le service
 * Et permet aux classes dérivées d'envoyer elle-même la requête
 *
 * @param ip adresse IP du webservice à interroger
 * @param port numéro de port du webservice
 * @param callback Callback
 */
abstract class Request(val ip:String, val port:String, val callback: CallbackRequest) {
    private val TAG = "Request"
    /**
     * Properties are initialised in declaration order, so http_transport must stay below url or it
     * would be built before url is set.
     */
    val url = "http://$ip:$port/soap/IGeHoRestaurant"
    val Namespace = "http://schemas.xmlsoap.org/soap/envelope/"
    val namespace_data = "urn:GeHoRestaurantIntf"
    val methodName = "Request"
    var soapAction:String = methodName
    protected var request:SoapObject? = null
    protected lateinit var enveloppe:SoapSerializationEnvelope
    /**
     * The timeout is in milliseconds: 20000000 ms is about 5 h 33 min.
     */
    protected val http_transport = HttpTransportSE(url, 20000000)

    /**
     * Créé la requête SOAP à envoyer
     * Appel la méthode de création dynamique que la classe doit épliquer
     */
    protected abstract fun createDataSoap()

    /**
     * Encapsule la requête dans l'enveloppe SOAP
     */
    private fun createSoapEnveloppe(){
        enveloppe = SoapSerializationEnvelope(SoapEnvelope.VER11)
        enveloppe.dotNet = true
        enveloppe.implicitTypes = true
        enveloppe.setAddAdornments(false)
        // request must already be filled by createDataSoap, which launch guarantees by calling it
        // first.
        enveloppe.setOutputSoapObject(request)
        Log.e(TAG, request.toString())
    }

    /**
     * Prépare la requête et son enveloppe SOAP puis l'envoie
     */
    fun launch(){
        Debug.d(TAG, "launch() is called")
        Debug.d(TAG, "url = $url")
        try{
            Debug.d(TAG, "createDataSoap() is called")
            // Order matters: createDataSoap fills request, the envelope wraps it, and sendRequest
            // needs the lateinit enveloppe.
            createDataSoap()
            Debug.d(TAG, "createSoapEnveloppe() is called")
            createSoapEnveloppe()
            Debug.d(TAG, "sendRequest() is called")
            sendRequest()
        }catch (ndpe: NullPointerException){
            Debug.e( TAG, ndpe.message)
            callback.onError(-98, "pb création soap" )
        }
    }

    /**
     * Exécute doInBackground en tâche de fond
     * puis transmet le résultat à onPostExecute
     */
    protected fun sendRequest(){
        // Failures thrown from doInBackground or onResultRequest end in this handler, which logs
        // them and tells the callback (network failures were already reported in doInBackground).
        Observable.fromCallable({ doInBackground() }, { result: SoapObject -> onPostExecute(result) }) { throwable: Throwable ->
            throwable.printStackTrace()
            Debug.e(TAG, "Throwable $throwable")
            if (throwable !is IOException) callback.onError(-98, throwable.toString())
        }
    }

    fun doInBackground(): SoapObject{
        // When the call fails the exception is rethrown, so onResultRequest does not run with
        // this empty object.
        var result = SoapObject()
        try{
            http_transport.debug = true //Needed in order to get the dump variables
            http_transport.setReadTimeout(20000000)

            http_transport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
            System.setProperty("http.keepAlive","true")

            http_transport.call("", enveloppe)
            Log.d("dump Request: ", http_transport.requestDump)
            Log.d("dump response: ", http_transport.responseDump)
            val resultsRequestSOAP = http_transport.responseDump

            if (resultsRequestSOAP.contains("Response")) {
                result = enveloppe.bodyIn as SoapObject
            } else {
                result = enveloppe.bodyIn as SoapObject
            }
        }catch (e: IOException) {
            e.printStackTrace()
            // After this -99 error the exception is rethrown so onPostExecute is not reached.
            callback.onError(-99, MyApplication.getInstance().resources.getString(R.string.no_internet))
            throw e
        } catch (e: XmlPullParserException) {
            e.printStackTrace()
            throw e
        }
        return result
    }

    fun onPostExecute(result: SoapObject){
        Log.e(TAG, result.toString())
        onResultRequest(result)
    }

    abstract fun onResultRequest(result: SoapObject)

    companion object {
        interface CallbackRequest {
            fun onError(statusCode:Int, statusMessage:String)
            fun onSuccess()
        }
    }
}
