/*
 * Holds one period's sales figures (count, totals with and without tax, a perpetual total and
 * taxes per rate) and turns them into request parameters. fromArray folds a list of these into a
 * new one with id ID_UNKNOW: it sums the counts and amounts and merges taxes that share a rate
 * percentage. The constructor does not set the cumulative totals, period date or the three
 * signatures; setters fill them in afterwards. The archive id starts at -1. getParameters then
 * sends the signature together with the totals and a semicolon-joined tax string.
 */
package com.evvador.datas;

import android.content.Context;

import com.evvador.datas.taxes.NoteTaxe;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TotalPeriod {

	public static final String DAY = "D-";
    public static final String MONTH = "M-";
    public static final String YEAR = "Y-";

    public static final int TYPE_DAILY = 1;
	public static final int TYPE_MONTHLY = 2;
    public static final int TYPE_YEARLY = 3;

    public static final int ID_UNKNOW = -99;

    private long id;

	private long idArchive;

	/**
	 * Static formatters shared by every instance and tied to the device's default locale.
	 * dateFormat is what getDate uses, and so it also sets the date parameter.
	 */
	public static DateFormat signatureDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
	public static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

	private final int codeEvent;
	
	private final String period;
	private final Calendar calendar;
	private final int count;

	private float cumulTotal;

	private float cumulTotalPerpetual;

	private final float totalTTC;
	private final float totalHT;
	private final float totalAbsolute;

	private ArrayList<NoteTaxe> taxes;

	private String datePeriod = null;

	private String signature;
	private String firstSignature;
    private String lastSignature;

	public TotalPeriod(long id, int codeEvent, Calendar calendar, String period, int count, float totalTTC,
                       float totalHT, float totalAbsolute, ArrayList<NoteTaxe> taxes) {
        this.id = id;
		this.idArchive = -1;
		this.codeEvent = codeEvent;
		this.period = period;
		this.calendar = calendar;
		this.count = count;
		this.totalTTC = totalTTC;
		this.totalHT = totalHT;
		this.totalAbsolute = totalAbsolute;
		this.taxes = taxes;
		this.datePeriod = null;
    }

	public float getCumulTotal() {
		return cumulTotal;
	}

	public void setCumulTotal(float cumulTotal) {
		this.cumulTotal = cumulTotal;
	}

	public float getCumulTotalPerpetual() {
		return cumulTotalPerpetual;
	}

	public void setCumulTotalPerpetual(float cumulTotalPerpetual) {
		this.cumulTotalPerpetual = cumulTotalPerpetual;
	}

	public long getIdArchive() {
		return idArchive;
	}

	public void setIdArchive(long idArchive) {
		this.idArchive = idArchive;
	}

	public String getDatePeriod() {
		return datePeriod;
	}

	public void setDatePeriod(String datePeriod) {
		this.datePeriod = datePeriod;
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

    /**
     * Counts and the three totals are plain float sums. Taxes are merged by comparing percentages
     * with ==, so only identical float values combine. For example, one total with 20% at HT 10
     * and another with 20% at HT 5 plus 5.5% at HT 4 give two taxes: 20% at HT 15 and 5.5% at HT
     * 4. An empty list gives a count of 0, zero totals and no taxes. The cumulative totals and
     * signatures stay unset.
     */
    public static TotalPeriod fromArray(ArrayList<TotalPeriod> totals, Calendar calendar, String yyyyMMdd, int codeEvent)
	{
		int count = 0;
		float totalTTC = 0, totalHT = 0, totalAbsolute = 0;

		ArrayList<NoteTaxe> noteTaxes = new ArrayList<>();
		boolean exist;

		for( TotalPeriod t : totals)
		{
			count += t.getCount();
			totalTTC += t.getTotalTTC();
			totalHT += t.getTotalHT();
			totalAbsolute += t.getTotalAbsolute();

			for( NoteTaxe ticketTax: t.getTaxes() ){

				exist = false;
				for( NoteTaxe nt : noteTaxes ) {
					if (nt.getTvaRate().getPercent() == ticketTax.getTvaRate().getPercent()) {
						nt.setTotalHT(nt.getTotalHT() + ticketTax.getTotalHT());
						nt.setTotalTVA(nt.getTotalTVA() + ticketTax.getTotalTVA());
						nt.setTotalTTC(nt.getTotalTTC() + ticketTax.getTotalTTC());
						nt.setTotalDiscount(nt.getTotalDiscount() + ticketTax.getTotalDiscount());
						exist = true;
						break;
					}
				}
				// The first tax of each rate is added as a copy, so later merges leave the source
				// total it came from unchanged.
				if (!exist) {
					try {
						noteTaxes.add(ticketTax.clone());
					} catch (CloneNotSupportedException e) {
						// A tax that fails to clone is logged and left out of the merged taxes,
						// but its amounts are still included in the summed totals above.
						Debug.e("TotalPeriod", "CloneNotSupportedException " + e.getMessage());
					}
				}
			}
		}
		
		
		return new TotalPeriod(ID_UNKNOW, codeEvent, calendar, yyyyMMdd, count, totalTTC, totalHT, totalAbsolute, noteTaxes);
	}
	
	public void setId(long id) {this.id = id; }
	public int getCodeEvent() { return this.codeEvent; }


	/**
	 * local_id is this object's id, date comes from getDate, total_perpetual carries
	 * totalAbsolute, and taxes comes from getTaxesString. If signature is null the key is left
	 * out, because org.json's put removes a name mapped to null.
	 */
	public JSONObject getParameters(Context context) throws JSONException {

		JSONObject params = new JSONObject();
		params.put("local_id", id);
		params.put("period", period);
		params.put("date", getDate());
		params.put("count", count);

		params.put("total", totalTTC);
		params.put("total_ht", totalHT);
		params.put("code_event", codeEvent);

		params.put("total_perpetual", totalAbsolute);
		params.put("signature", signature);
		params.put("taxes", getTaxesString());
		return params;
	}

    public String getFirstSignature() {
        return firstSignature;
    }

    public void setFirstSignature(String firstSignature) {
        this.firstSignature = firstSignature;
    }

	public int getCount() {
		return count;
	}
	
	public String getSignature(){
		return this.signature;
	}

	public void setSignature(String signature){
		this.signature = signature;
	}

	public String getPeriod(){
		return this.period;
	}
	
	public String getDate(){
		return dateFormat.format(calendar.getTime());
	}

	public float getTotalTTC() {
		return totalTTC;
	}

	public float getTotalHT() {
		return totalHT;
	}

	public float getTotalAbsolute() {
		return totalAbsolute;
	}

	public ArrayList<NoteTaxe> getTaxes() {
		return taxes;
	}

	public String getTaxesString(){
		return Tools.implode(";", this.getTaxesArrayString() );
	}

	/**
	 * Each tax becomes name, percent, then HT, VAT, TTC and discount, each passed through
	 * Tools.round with 2 and separated by commas; getTaxesString joins the entries with
	 * semicolons. The taxes list must not be null.
	 */
	private ArrayList<String> getTaxesArrayString(){
		ArrayList<String> taxesString = new ArrayList<String>();
		for( NoteTaxe ticketTax : this.taxes )
			taxesString.add(ticketTax.getTvaRate().getName()+","+ ticketTax.getTvaRate().getPercent() +","+
					Tools.round(ticketTax.getTotalHT(), 2)+","+
					Tools.round(ticketTax.getTotalTVA(), 2)+","+
					Tools.round(ticketTax.getTotalTTC(), 2)+","+
					Tools.round(ticketTax.getTotalDiscount(), 2)
			);
		return taxesString;
	}

}
