/*
 * Recomputes a note's tax breakdown. It clears the note's tax groups and totals, then walks each
 * order line and, recursively, each line's attribute lines. For every line, two TaxCalculator runs
 * give unit figures and total figures. These are kept on the line as per-rate DetailTVACursor rows
 * and merged into the note's NoteTaxe groups by rate percent. process must be the entry point,
 * because processD only adds to whatever totals and lists it finds.
 */
package com.evvador.datas.taxes

import android.content.Context
import com.evvador.datas.DetailTVACursor
import com.evvador.datas.NoteTicket
import com.evvador.datas.OrderDetail
import com.evvador.tools.Tools

object TaxeManager {
    /**
     * Resets the note's groups and totals before the walk. Without this, a second call would
     * double every total and group.
     */
    fun process(ctx: Context, note: NoteTicket) {
        // vider le repartition de taxes
        note.taxes = ArrayList()
        // RAZ des montants
        note.totalHT = 0f
        note.totalTTC = 0f
        processD(ctx, note, note.details)
    }

    private fun processD(ctx: Context, note: NoteTicket, details: List<OrderDetail>) {
        for (detail in details) {
            // Each line's tax rows are rebuilt from empty on every pass.
            detail.taxes = ArrayList()
            // UNITAIRE
            val taxeUnit = TaxCalculator(
                detail.orderable.tvaCode,
                0f,
                0f,
                detail.unitLineAmount
            )
            // The unit run has no base price or discount, only the unit line amount, so it yields
            // per-unit HT and TTC split by rate.
            taxeUnit.execute()

            // TOTAL
            val taxe = TaxCalculator(
                detail.orderable.tvaCode,
                detail.priceWithoutDiscount,
                detail.discount,
                detail.getTotalLineAmount(false)
            )
            // The total run takes the price before discount, the discount and
            // getTotalLineAmount(false), and yields line totals plus per-rate discount shares.
            taxe.execute()

            // contenu de la ligne
            val ligneT1 = DetailTVACursor()

            ligneT1.id = 0
            ligneT1.idNote = 0
            ligneT1.idLine = 0
            ligneT1.rate = detail.orderable.tvaCode.tva1.percent
            ligneT1.repartition = detail.orderable.tvaCode.percentTva1
            ligneT1.htUnit = taxeUnit.priceHT_1
            ligneT1.ttcUnit = taxeUnit.priceTTC_1
            ligneT1.htTotal = taxe.priceHT_1
            ligneT1.ttcTotal = taxe.priceTTC_1
            ligneT1.discountTotal = taxe.priceDiscount_1
            ligneT1.nTva = detail.orderable.tvaCode.tva1.name
            ligneT1.idTva = detail.orderable.tvaCode.tva1.id
            // The first-rate row is added to the line even when its TTC is 0, while the note
            // grouping below skips a zero TTC.
            detail.taxes.add(ligneT1)
            if (taxe.priceTTC_1 != 0f) {
                add(
                    note,
                    note.taxes,
                    taxe.taxGrouping.tva1,
                    taxe.priceTTC_1,
                    taxe.priceTax_1,
                    taxe.priceHT_1,
                    taxe.priceDiscount_1
                )
            }
            // The second rate is grouped and recorded on the line only when its TTC is nonzero.
            if (taxe.priceTTC_2 != 0f) {
                add(
                    note,
                    note.taxes,
                    taxe.taxGrouping.tva2,
                    taxe.priceTTC_2,
                    taxe.priceTax_2,
                    taxe.priceHT_2,
                    taxe.priceDiscount_2
                )
                val ligneT2 = DetailTVACursor()
                ligneT2.id = 0
                ligneT2.idNote = 0
                ligneT2.idLine = 0
                ligneT2.rate = detail.orderable.tvaCode.tva2.percent
                ligneT2.repartition = detail.orderable.tvaCode.percentTva2
                ligneT2.htUnit = taxeUnit.priceHT_2
                ligneT2.ttcUnit = taxeUnit.priceTTC_2
                ligneT2.htTotal = taxe.priceHT_2
                ligneT2.ttcTotal = taxe.priceTTC_2
                ligneT2.discountTotal = taxe.priceDiscount_2
                ligneT2.nTva = detail.orderable.tvaCode.tva2.name
                ligneT2.idTva = detail.orderable.tvaCode.tva2.id
                detail.taxes.add(ligneT2)
            }
            // The additional tax is likewise kept only when nonzero. Its row gets a fixed
            // repartition of 100 instead of one read from the tax code.
            if (taxe.priceTTC_Additional != 0f) {
                add(
                    note,
                    note.taxes,
                    taxe.taxGrouping.additionalTax,
                    taxe.priceTTC_Additional,
                    taxe.priceTax_Additional,
                    taxe.priceHT_Additional,
                    taxe.priceDiscount_2
                )
                val ligneTAd = DetailTVACursor()
                ligneTAd.id = 0
                ligneTAd.idNote = 0
                ligneTAd.idLine = 0
                ligneTAd.rate = detail.orderable.tvaCode.additionalTax.percent
                ligneTAd.repartition = 100f
                ligneTAd.htUnit = taxeUnit.priceHT_Additional
                ligneTAd.ttcUnit = taxeUnit.priceTTC_Additional
                ligneTAd.htTotal = taxe.priceHT_Additional
                ligneTAd.ttcTotal = taxe.priceTTC_Additional
                ligneTAd.discountTotal = taxe.priceDiscount_2
                ligneTAd.nTva = detail.orderable.tvaCode.additionalTax.name
                ligneTAd.idTva = detail.orderable.tvaCode.additionalTax.id
                detail.taxes.add(ligneTAd)
            }
            detail.unitHT = taxeUnit.priceHT
            detail.unitTTC = taxeUnit.priceTTC
            detail.totalHT = taxe.priceHT
            detail.totalTTC = taxe.priceTTC
            // Note totals sum the unrounded line totals. Attributes are then processed against the
            // same note, so their amounts add to the same totals and groups.
            note.totalHT += detail.totalHT
            note.totalTTC += detail.totalTTC
            processD(ctx, note, detail.attributes)
        }
    }

    /**
     * Merges an amount into the group whose rate percent matches, so two taxes with equal percent
     * but different names share one group. Each running sum is rounded to 2 decimals, e.g. 10.004
     * plus 2.003 becomes 12.01. A new group gets id -99, a 1-based position and the unrounded
     * first amounts.
     */
    private fun add(
        note: NoteTicket,
        cumuls: ArrayList<NoteTaxe>,
        tvaRate: Tax,
        priceTTC: Float,
        priceTVA: Float,
                    priceHT: Float,
        priceDiscount: Float
    ) {
        for (c in cumuls) {
            if (c.tvaRate.percent == tvaRate.percent) {
                c.totalTTC = Tools.round(c.totalTTC + priceTTC, 2)
                c.totalTVA = Tools.round(c.totalTVA + priceTVA, 2)
                c.totalHT = Tools.round(c.totalHT + priceHT, 2)
                c.totalDiscount = Tools.round(c.totalDiscount + priceDiscount, 2)
                return
            }
        }
        cumuls.add(
            NoteTaxe(
                -99,
                cumuls.size + 1,
                note.identification,
                "",
                tvaRate,
                priceHT,
                priceTVA,
                priceTTC,
                priceDiscount
            )
        )
    }
}
