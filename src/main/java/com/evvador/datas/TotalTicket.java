/*
 * Holds one ticket's total, identified by its own id, a ticket id and a document number, together
 * with running cumulative totals, taxes per rate and signature fields. Unlike TotalPeriod, both
 * cumulative totals are passed to the constructor, while the signatures are set later through
 * setters. getTaxesString uses the same comma and semicolon layout as TotalPeriod but does not
 * round the amounts.
 */
package com.evvador.datas;

import com.evvador.datas.taxes.NoteTaxe;
import com.evvador.tools.Tools;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class TotalTicket {

    public static final int ID_UNKNOW = -99;

	/**
	 * Static formatters shared by every instance and tied to the device's default locale. getDate
	 * formats calendar with dateFormat on a 24-hour clock.
	 */
	public static DateFormat signatureDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
	public static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

	private long id;

	private long idTicket;

	private String nDocument;

	private Calendar calendar;

	private float total;

	private float cumulTotal;

	private float cumulTotalPerpetual;

	private ArrayList<NoteTaxe> taxes;

	private String signature;
	private String firstSignature;
	private String lastSignature;

	public TotalTicket(long id, long idTicket, String nDocument, Calendar calendar, float total, float cumulTotal, float cumulTotalPerpetual, ArrayList<NoteTaxe> taxes) {
		this.id = id;
		this.idTicket = idTicket;
		this.nDocument = nDocument;
		this.calendar = calendar;
		this.total = total;
		this.cumulTotal = cumulTotal;
		this.cumulTotalPerpetual = cumulTotalPerpetual;
		this.taxes = taxes;
	}

	public void setCumulTotal(float cumulTotal) {
		this.cumulTotal = cumulTotal;
	}

	public float getCumulTotal() {
		return cumulTotal;
	}

	public float getCumulTotalPerpetual() {
		return cumulTotalPerpetual;
	}

	public void setCumulTotalPerpetual(float cumulTotalPerpetual) {
		this.cumulTotalPerpetual = cumulTotalPerpetual;
	}

	public String getnDocument() {
        return this.nDocument;
    }

    public long getIdTicket() {
		return idTicket;
	}

    public long getId() {
		return this.id;
	}

	public Calendar getCalendar() {
		return this.calendar;
	}

    public String getLastSignature() {
        return this.lastSignature;
    }

    public void setLastSignature(String lastSignature) {
        this.lastSignature = lastSignature;
    }

	public void setId(long id) {this.id = id; }

    public String getFirstSignature() {
        return firstSignature;
    }

    public void setFirstSignature(String firstSignature) {
        this.firstSignature = firstSignature;
    }

	public String getSignature(){
		return this.signature;
	}

	public void setSignature(String signature){
		this.signature = signature;
	}

	public String getDate(){
		return dateFormat.format(calendar.getTime());
	}

	public float getTotal() {
		return total;
	}

	public ArrayList<NoteTaxe> getTaxes() {
		return taxes;
	}

	public String getTaxesString(){
		return Tools.implode(";", this.getTaxesArrayString() );
	}

	/**
	 * Each tax becomes name, percent, HT, VAT, TTC and discount as raw float strings, so the
	 * amounts keep whatever digits float-to-string conversion produces. The taxes list must not be
	 * null.
	 */
	private ArrayList<String> getTaxesArrayString(){
		ArrayList<String> taxesString = new ArrayList<String>();
		for( NoteTaxe ticketTax : this.taxes )
			taxesString.add(ticketTax.getTvaRate().getName()+","+ ticketTax.getTvaRate().getPercent()+","+ticketTax.getTotalHT()+","+ticketTax.getTotalTVA()+","+ticketTax.getTotalTTC()+","+ticketTax.getTotalDiscount());
		return taxesString;
	}

}
