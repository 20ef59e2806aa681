/*
 * Models a rubric that is read from and written to JSON. One constructor maps a JSON object field
 * by field into the main constructor, and toJSON writes most fields back under the same keys,
 * adding child ids and a constant callback flag. The colour is kept as a hex string and parsed
 * only when asked for. Child rubrics are held only as ids. Each rubric has a default tax grouping
 * plus a list of overrides keyed by sale method, and getTaxGroupingForSaleMethod uses an override
 * when one applies and the default otherwise.
 */
package com.evvador.datas;

import android.graphics.Color;

import com.evvador.R;
import com.evvador.datas.taxes.TaxGrouping;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Rubric {

    public static final String TAG = "Rubric";
	// IDs spéciaux pour les rubriques "virtuelles"
	public static final long VIEW_ALL = -1L;
	public static final long VIEW_FAVORITES = -4;
	public static final long VIEW_BACK_FROM_CHILDS = -5;

	public boolean checked = false;
	public int checkedType = 1;

    // identifiant de la rubrique
    private long id;

    private String name;
    private final String shortName;

    private final TaxGrouping defaultTaxGrouping;

    private boolean favorite;

    private int archived;

    private final long id_kitchen_level;

    private String hexadecimal;

    private int decimals;

    private boolean excluded;
    private long id_parent;

    /**
     * Child rubric ids. This starts as an empty list, but setChilds can replace it with null,
     * which is why toJSON checks for null.
     */
    private List<Long> childs;
    /**
     * Tax grouping overrides keyed by sale method, read in list order by
     * getTaxGroupingForSaleMethod. The JSON constructor fills this list and the short constructor
     * passes an empty one.
     */
    private final ArrayList<RubricTaxGrouping> smTaxGroupings;

    public ArrayList<RubricTaxGrouping> getSmTaxGroupings() {
        return smTaxGroupings;
    }
    /**
         * Constructeur
         * @param id identifiant
         * @param name nom
         * @param taxGrouping regroupement de taxes par défaut
         * @param decimals combien de décimales pour afficher les prix
         */
        public Rubric(long id, String name, String shortName, TaxGrouping taxGrouping, boolean isFavorite,
				int archived, String hexadecimal, int decimals, long id_kitchen_level, boolean isExclude, long id_parent,
                      ArrayList<RubricTaxGrouping> smTaxGroupings) {
            this.id = id;
            this.name = name;
            this.shortName = shortName;
            this.defaultTaxGrouping = taxGrouping;
            this.favorite = isFavorite;
			this.archived = archived;
			this.id_kitchen_level = id_kitchen_level;
			this.hexadecimal = hexadecimal;
			this.decimals = decimals;
			this.excluded = isExclude;
            this.id_parent = id_parent;
            // Neither constructor fills children, so they only ever come from setChilds.
            this.childs = new ArrayList<>();
            this.smTaxGroupings = smTaxGroupings;

        }

    /**
     * Every key read here is required, because org.json getters throw JSONException when a key is
     * missing or has the wrong type. favorite is always false, and excluded is true only when the
     * integer is exactly 1, so 0 and 2 both give false.
     */
    public Rubric(JSONObject response) throws JSONException {
        this(
                response.getLong("id"),
                response.getString("name"),
                response.getString("order_name"),
                new TaxGrouping(response.getJSONObject("tax_grouping")),
                false,
                response.getInt("archive"),
                response.getString("color"),
                response.getInt("decimals"),
                response.getLong("id_kitchen_level"),
                response.getInt("excluded") == 1,
                response.getLong("id_parent"),
                RubricTaxGrouping.Companion.getArray(response.getJSONArray("tax_groupings"))
        );
    }

    /**
     * Writes id, name, order_name, kitchen level, excluded as 1 or 0, decimals, the default tax
     * grouping, colour and archive, plus a constant callback of 1; favorite and id_parent are not
     * written. Returns null if any put throws JSONException, so callers must check the result.
     */
    public JSONObject toJSON(){

	    JSONObject params = null;

	    try {

            params = new JSONObject();

            params.put("id", this.id);
            params.put("name", this.name);
            params.put("order_name", this.shortName);
            params.put("id_kitchen_level", this.id_kitchen_level);
            params.put("excluded", this.excluded ? 1 : 0);
            params.put("decimals", this.decimals);
            params.put("tax_grouping", this.defaultTaxGrouping.toJSON());
            params.put("color", this.hexadecimal);
            params.put("archive", this.archived);
            params.put("callback", 1);

            // After setChilds(null) the childs key is left out instead of being sent as an empty
            // array.
            if(childs!= null) {
                JSONArray childsJSON = new JSONArray();

                for (Long idChild : childs) {
                    childsJSON.put(idChild);
                }

                params.put("childs", childsJSON);
            }

            if(this.smTaxGroupings != null) {
                JSONArray smTaxGroupingsJSON = new JSONArray();
                for(RubricTaxGrouping rtg: this.smTaxGroupings)
                    smTaxGroupingsJSON.put(rtg.toJson());
                params.put("tax_groupings", smTaxGroupingsJSON);
            }

            Debug.d(TAG, params.toString());

        }
        catch (JSONException ignored){
            return null;
        }

        return params;
    }

    public void setExcluded(boolean excluded) {
		this.excluded = excluded;
	}

	/**
	 * Fills defaults: not a favourite, archive 0, the view-all background colour resource, 0
	 * decimals, kitchen level -99, not excluded, parent 0 and no overrides. It reads the colour
	 * through MyApplication.getInstance(), so the application must already be initialised.
	 */
	public Rubric(long id, String name, String shortName, TaxGrouping taxGrouping ){
    	this(
    			id, name, shortName, taxGrouping, false, 0, Tools.colorIntToHex(MyApplication.getInstance().getApplicationContext(), R.color.custom_view_all_rubric_background_color), 0, -99, false, 0
				, new ArrayList<RubricTaxGrouping>()
		);
	}

	public List<Long> getChilds() {
		return childs;
	}

	public void setChilds(List<Long> childs) {
		this.childs = childs;
	}

	public long getId_parent() {
		return id_parent;
	}

	public void setId_parent(long id_parent) {
		this.id_parent = id_parent;
	}

	public long getId_kitchen_level() {
		return id_kitchen_level;
	}

	public void setHexadecimal(String hexadecimal) {
		this.hexadecimal = hexadecimal;
	}

	public String getHexadecimal() {
		return hexadecimal;
	}

	/**
	 * Color.parseColor accepts #RRGGBB, #AARRGGBB or one of Android's colour names, and throws
	 * IllegalArgumentException for anything else.
	 */
	public int getColorInt() {
		return Color.parseColor(this.hexadecimal);
	}

	public boolean isExcluded() {
		return excluded;
	}

	public long getId() {
		return id;
	}

	public void setId(long id){
		this.id = id;
	}

	public String getShortName() {
		return shortName;
	}

    public int getArchived() {
        return archived;
    }

    public void setArchived(int archived) {
        this.archived = archived;
    }

    public boolean isFavorite(){
        return this.favorite;
    }

    public void setFavorite(boolean fav){
        this.favorite = fav;
    }

    /**
     * name and shortName must be non-null here, since both are trimmed. The default tax grouping
     * counts only when its id is positive.
     */
    public boolean isValid(){

        return ((!this.name.trim().isEmpty())  && (!this.shortName.trim().isEmpty()) )
            && (this.defaultTaxGrouping != null && this.defaultTaxGrouping.getId() > 0);
    }

	public String getName() {
		return name;
	}

	public int getDecimals() {
		return decimals;
	}

	public void setDecimals(int decimal) {
		this.decimals = decimal;
	}


	public void setName(String name){
		this.name = name;
	}

	@Override
    public String toString(){
    	return name;
    }

    public TaxGrouping getDefaultTaxGrouping(){
    	return this.defaultTaxGrouping;
	}

	/**
	 * Returns the first override whose sale method matches and whose tax grouping id is positive,
	 * loading that grouping through the database helper. A matching entry with an id of 0 or less
	 * is skipped and the scan goes on. For example, with overrides [(sale 2, tax 0), (sale 3, tax
	 * 7)], sale method 3 looks up grouping 7, while sale method 2 and any other id return the
	 * default.
	 */
	public TaxGrouping getTaxGroupingForSaleMethod(long id_sale_method) {

		for(RubricTaxGrouping rsm: smTaxGroupings) {

			if(rsm.getIdSaleMethod() == id_sale_method)
				if(rsm.getIdTaxGrouping() > 0)
					return MyApplication.getInstance().getDatabase().tvaCodeHelper.get(rsm.getIdTaxGrouping());
		}

		return this.defaultTaxGrouping;
	}
}
