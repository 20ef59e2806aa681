/*
 * Prints barcode labels from an HTML template. print saves the chosen template id to local
 * preferences, resolves the template into the barcodeTemplate field, then calls printItems once
 * per price, or once with no price. printItems renders each product barcode and passes it to the
 * inherited bitmap and cut calls the requested number of times. generateBarcodeBitmap fills the
 * template placeholders, embedding the barcode as a Base64 PNG, and renders the page. It reads
 * barcodeTemplate with !!, so print must have set the field first.
 */
package com.evvador.printing.manager.templates

import android.content.Context
import android.graphics.Bitmap
import android.util.Base64

import com.evvador.datas.Price
import com.evvador.datas.PrintBarcode
import com.evvador.datas.ProductBarcode
import com.evvador.datas.account.MerchantAccount
import com.evvador.datas.taxes.TaxCalculator
import com.evvador.preferences.LocalPreferenceConstant
import com.evvador.preferences.LocalPreferenceManager
import com.evvador.printing.manager.PrinterManager
import com.evvador.printing.model.BarcodeTemplate
import com.evvador.printing.tasks.PrintingTask
import com.evvador.tools.Tools
import com.evvador.utility.BarCodeGenerator
import com.evvador.utility.Debug
import com.evvador.utility.MyApplication
import com.google.zxing.BarcodeFormat
import com.izettle.html2bitmap.Html2Bitmap
import com.izettle.html2bitmap.content.WebViewContent

import java.io.ByteArrayOutputStream

class BarcodeManager(
    val ctx: Context,
    val printTask: PrintingTask
) : PrinterManager(ctx, printTask) {
    private val TAG = "BarcodeManager"

    /**
     * Set by each print call and read by generateBarcodeBitmap; null after a failed lookup.
     */
    private var barcodeTemplate: BarcodeTemplate? = null


    fun print(printBarcode: PrintBarcode) {

        // The id is saved before the template is resolved, so it is stored even when the lookup
        // below fails.
        LocalPreferenceManager.getInstance(ctx).putInt(LocalPreferenceConstant.BARCODE_TEMPLATE_ID, printBarcode.templateID)
        // Negative ids use the bundled default template. Other ids are looked up in the merchant
        // account's templates, and a failed lookup is logged and stops the print.
        if (printBarcode.templateID < 0) {
            barcodeTemplate = BarcodeTemplate.getDefault(ctx, printBarcode.templateID)
        } else {
            try {
                // A missing or non-String entry makes the cast throw, which the catch turns into a
                // null template.
                val html = MerchantAccount.getInstance().barcodeTemplate[printBarcode.templateID] as String
                barcodeTemplate = BarcodeTemplate(ctx, 0, "", html)
            } catch (ex: Exception) {
                Debug.d(TAG, "Exception " + ex.message)
                barcodeTemplate = null
            }
        }
        if (barcodeTemplate == null) return

        // no prices
        if (printBarcode.listPrice.isEmpty()) {
            printItems(printBarcode, null)
        } else {
            // Every price prints the full product set: 2 prices, 3 products and quantityToPrint 4
            // give 2 × 3 × 4 = 24 labels.
            for (price in printBarcode.listPrice) {
                printItems(printBarcode, price)

            }
        }
    }

    private fun printItems(printBarcode: PrintBarcode, price: Price?) {
        for (productBarcode in printBarcode.productBarcode) {
            // Not printable
            val barcodeBitmap = generateBarcodeBitmap(productBarcode, printBarcode, price) ?: continue

            // A quantityToPrint of zero or less prints no copies; each copy is followed by its own
            // cut.
            for (i in 0 until printBarcode.quantityToPrint) {
                bitmap(barcodeBitmap)
                cut()
            }

        }
    }


    private fun generateBarcodeBitmap(productBarcode: ProductBarcode, print : PrintBarcode, price: Price?): Bitmap? {
        // String.replace swaps every occurrence, so a placeholder may appear several times in the
        // template.
        var html = barcodeTemplate!!.html.replace("%NAME_PRODUCT%", print.nameToPrint)

        html = html.replace("%REFERENCE_PRODUCT%", productBarcode.reference)

        // EAN-13 holds at most 13 digits (BarCodeGenerator pads shorter ones), so any other reference switches to CODE_128.
        val format: BarcodeFormat = if (productBarcode.reference.matches(Regex("\\d{1,13}"))) BarcodeFormat.EAN_13 else BarcodeFormat.CODE_128
        // The barcode image takes the printer's width at 100 px high, while the page holding it is
        // rendered at 500 px below.
        val bitmap = BarCodeGenerator.generate(productBarcode.reference, format, printer.device.width, 100)
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        val byteArray = stream.toByteArray()
        // Base64.DEFAULT inserts line breaks into the encoded text.
        val encoded: String = Base64.encodeToString(byteArray, Base64.DEFAULT)
        html = html.replace("%BARCODE_BASE64%", encoded)

        // Records whether the tax placeholders were filled; when false they are blanked after the
        // price branch.
        var hasTax = false

        // can print price
        if (price != null) {
            html = html.replace("%PRICE_PRODUCT%", Tools.roundDecimals(ctx, price.price) + MerchantAccount.getInstance().currency.symbol)
            // Tax lines need a product id above zero and a tax grouping found for the price's sale
            // method and that product.
            if (productBarcode.idProduct > 0 && price != null) {
                val grouping = MyApplication.getInstance().database.productHelper.getTaxGroupingForProduct(price.saleMethod, productBarcode.idProduct)
                if (grouping != null) {
                    hasTax = true
                    val taxCalculator = TaxCalculator(grouping, price.price, 0F, price.price)
                    // The value is formatted by Tools.roundDecimals with the merchant currency
                    // symbol appended, as for %PRICE_PRODUCT%.
                    html = html.replace("%PRICE_HT_PRODUCT%", Tools.roundDecimals(ctx, taxCalculator.execute().priceHT) + MerchantAccount.getInstance().currency.symbol)
                    html = html.replace("%TAX_VALUES%", grouping.taxValues)

                }
            }

        }
        else {
            // Blanking keeps the raw placeholder text off the label.
            html = html.replace("%PRICE_PRODUCT%", "")
        }
        // Reached with no price, a product id of zero or less, or no grouping found.
        if (!hasTax) {
            html = html.replace("%PRICE_HT_PRODUCT%", "").replace("%TAX_VALUES%", "")
        }
        return Html2Bitmap.Builder()
                .setContext(ctx)
                .setBitmapWidth(500)
                .setContent(WebViewContent.html(html))
                .build().bitmap

    }
}
