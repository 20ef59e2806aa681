/*
 * Holds a barcode label template with its id, name and HTML text; the companion's getDefault loads
 * the bundled default from the app assets.
 */
package com.evvador.printing.model

import android.content.Context

import com.evvador.utility.Debug

import java.io.ByteArrayOutputStream

class BarcodeTemplate(val ctx: Context, val id: Int, val name: String, val html: String) {
    companion object {
        val TAG = "BarcodeTemplate"

        /**
         * Reads barcode_template_1.html in 8 KB chunks until read returns -1 and returns it with
         * id -1; any exception is logged and yields null.
         */
        fun getDefault(ctx: Context, templateID: Int): BarcodeTemplate? {
            try {
                val ins = ctx.assets.open("barcode_template_1.html")
                val buffer = ByteArray(8192)
                var nbBuffer = 0
                val output = ByteArrayOutputStream()
                // use closes the stream even when reading throws.
                ins.use {
                    while (ins.read(buffer).also { nbBuffer = it } != -1) {
                        output.write(buffer, 0, nbBuffer)
                    }
                }
                val file = output.toString()
                Debug.d(TAG, "file = $file")
                return BarcodeTemplate(ctx, -1, "", file)
            } catch (ex: Exception) {
                Debug.e(TAG, "Exception " + ex.message)
            }
            return null
        }
    }

    override fun toString(): String {
        return name
    }

}
