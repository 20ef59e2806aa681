/*
 * Renders accumulated HTML body content into a bitmap: callers append markup to htmlStringbuilder,
 * then getBitmapDocument wraps it in a page with fixed bold, divider, monospace and heading styles
 * and draws it at the requested pixel width. The builder is never cleared here, so each render
 * includes everything appended so far.
 */
package com.evvador.printing.manager

import android.content.Context
import android.graphics.Bitmap

import com.evvador.utility.Debug
import com.ctk.sdk.PosApiHelper
import com.izettle.html2bitmap.Html2Bitmap
import com.izettle.html2bitmap.content.WebViewContent
import com.starmicronics.starioextension.ICommandBuilder

class DocumentManager(
    val context: Context,
    val iCommandBuilder: ICommandBuilder,
    val posApiHelper: PosApiHelper?) {

    // Body content of the HTML document rendered by getBitmapDocument
    val htmlStringbuilder = StringBuilder()


    /**
     * A computed property, so each read rebuilds the page around the current builder contents
     * rather than a snapshot taken at construction.
     */
    private val html : String get() = "<html><style>" +
            "div{font-weight:bold !important;font-size:22px !important;line-height: 150%;}" +
            ".divider{border-bottom:1px solid #000}" +
            ".monospace{font-family: monospace;font-weight:bold !important;} " +
            ".h1 {font-size:35px !important;}" +
            ".h2 {font-size:30px !important;}" +
            ".h3 {font-size:28px !important;font-family: monospace;}" +
            "</style>" +
            "<body>" + htmlStringbuilder + "</body>" +
            "<html>"

    fun getBitmapDocument(width: Int) : Bitmap {
        Debug.d("PrinterManager", "htmlStringbuilder = " + htmlStringbuilder)
        return Html2Bitmap.Builder()
            .setContext(context)
            .setBitmapWidth(width)
            .setContent(WebViewContent.html(html))
            .build().bitmap
    }


}
