/*
 * Builds the client form and a variable set of attribute fields for the client editor. getClient
 * resolves the client from the arguments and caches it. onCreateView binds that client, then
 * buildAttributes creates one field per non-archived attribute from the local table and restores
 * any values kept in typedValues. For a stored client with nothing typed yet, loadAttributeValues
 * fetches the values from the server and fills the matching fields by id. onDestroyView saves the
 * typed text for the next view, and getAttributesClients reads the fields to produce the values to
 * send.
 */
package com.evvador.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.evvador.R;
import com.evvador.database.datas.ClientAttributesHelper;
import com.evvador.databinding.FragmentEditClientGeneralBinding;
import com.evvador.datas.clients.Client;
import com.evvador.http.api.ApiFulleApps;
import com.evvador.http.api.ApiFulleAppsAsyncTask;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The client form (bound layout fragment_edit_client_general) and one field per custom client
 * attribute. It receives the editor's own extras: CLIENT (cloud id of the client to edit), TYPE
 * (position in the FilterClient array: 0 person, 1 company) and product_barcode (reference of a
 * new client).
 */
public class EditClientGeneralFragment extends Fragment {

    public static final String TAG = "EditClientGeneralFrag";

    private FragmentEditClientGeneralBinding binding;
    private Client client;
    /** Attribute ids, parallel to attributeFields. */
    private final List<Long> attributeIds = new ArrayList<>();
    private final List<TextInputLayout> attributeFields = new ArrayList<>();
    /** Values typed so far, kept while the pager destroys and rebuilds the view. */
    private final Map<Long, String> typedValues = new HashMap<>();

    /**
     * The client the form edits: the stored one when CLIENT names a known client, a new one
     * otherwise.
     */
    public Client getClient() {
        // The client is resolved once and cached, so later calls, including the two in
        // onCreateView, return the same object.
        if (client == null) {
            Bundle args = getArguments();
            long id = args != null ? args.getLong("CLIENT", Client.UNDEFINED_ID) : Client.UNDEFINED_ID;
            // Only a positive id is looked up; a stored client that isn't in the local database
            // also falls through to a new one.
            if (id > 0)
                client = MyApplication.getInstance().getDatabase().clientHelper.getByCloudID(id);
            if (client == null) {
                // TYPE 1 gives CATEGORY_ENTITY; 0, a missing value or any other number gives
                // CATEGORY_PERSON.
                int type = args != null ? args.getInt("TYPE", 0) : 0;
                // A missing product_barcode gives an empty reference, never null.
                String reference = args != null && args.getString("product_barcode") != null ? args.getString("product_barcode") : "";
                client = new Client(Client.UNDEFINED_ID, Client.CIVILITY_MR,
                        type == 1 ? Client.CATEGORY_ENTITY : Client.CATEGORY_PERSON, false,
                        "", "", "", "", "", "", "", "", "", "", reference, null, "", "", "", "", "");
            }
        }
        return client;
    }

    /**
     * The values typed for the custom attributes, [{id, value}], or null when the account has
     * none.
     */
    public JSONArray getAttributesClients() {
        // An account without active attributes gives null rather than an empty array.
        if (attributeFields.isEmpty())
            return null;
        JSONArray attributes = new JSONArray();
        // buildAttributes fills attributeIds and attributeFields together, so index i in one list
        // matches index i in the other.
        for (int i = 0; i < attributeFields.size(); i++) {
            try {
                JSONObject attribute = new JSONObject();
                attribute.put("id", attributeIds.get(i));
                // Values are trimmed, so "  12 " is sent as "12"; a field without an EditText
                // sends an empty string.
                attribute.put("value", attributeFields.get(i).getEditText() != null ? attributeFields.get(i).getEditText().getText().toString().trim() : "");
                attributes.put(attribute);
            } catch (JSONException e) {
                Debug.e(TAG, "JSONException " + e.getMessage());
            }
        }
        return attributes;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = FragmentEditClientGeneralBinding.inflate(inflater, container, false);
        binding.setClient(getClient());
        buildAttributes(inflater);
        // Server values are fetched only for a stored client that has attribute fields, and only
        // while typedValues is empty, that is on the first view. When the view is rebuilt later,
        // the text the user typed is kept and not overwritten.
        if (getClient().getId() > 0 && !attributeFields.isEmpty() && typedValues.isEmpty())
            loadAttributeValues();
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        // Each field's raw text is stored under its attribute id before the views are destroyed,
        // so buildAttributes can put it back when the view is rebuilt.
        for (int i = 0; i < attributeFields.size(); i++)
            if (attributeFields.get(i).getEditText() != null)
                typedValues.put(attributeIds.get(i), attributeFields.get(i).getEditText().getText().toString());
        super.onDestroyView();
    }

    /**
     * One field per active attribute of the local table; its kind sets the keyboard.
     */
    private void buildAttributes(LayoutInflater inflater) {
        // Both lists and the container are reset, so a rebuilt view keeps no ids or fields from
        // the previous one that would break the index pairing.
        attributeIds.clear();
        attributeFields.clear();
        binding.linearLayoutAttributes.removeAllViews();
        // Rows are sorted by the NAME column, which sets the order of the fields on screen.
        Cursor cursor = MyApplication.getInstance().getDatabase().myDataBase.query(ClientAttributesHelper.TABLE,
                new String[]{"JSON"}, null, null, null, null, "NAME");
        if (cursor.moveToFirst()) {
            do {
                try {
                    JSONObject attribute = new JSONObject(cursor.getString(0));
                    // Archived attributes get no field, so they are neither shown nor sent; in
                    // this do-while loop, continue still goes on to moveToNext.
                    if (attribute.optInt("archive", 0) == 1)
                        continue;
                    // The field is inflated without being attached and is added only below, after
                    // it is fully set up.
                    TextInputLayout field = (TextInputLayout) inflater.inflate(R.layout.partial_attribute_view, binding.linearLayoutAttributes, false);
                    field.setHint(attribute.optString("name"));
                    if (field.getEditText() != null) {
                        String type = attribute.optString("type");
                        // number allows decimal and signed input, date selects a date keyboard,
                        // and any other type keeps the layout's input type.
                        if (type.equals("number"))
                            field.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                        else if (type.equals("date"))
                            field.getEditText().setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
                    }
                    // If the id is missing, getLong throws here, before the field is added, so
                    // that row is skipped entirely.
                    if (field.getEditText() != null && typedValues.containsKey(attribute.getLong("id")))
                        field.getEditText().setText(typedValues.get(attribute.getLong("id")));
                    attributeIds.add(attribute.getLong("id"));
                    attributeFields.add(field);
                    binding.linearLayoutAttributes.addView(field);
                } catch (JSONException e) {
                    Debug.e(TAG, "JSONException " + e.getMessage());
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * The client's values, GET /clients/attributes/{id}: "list" of {id, value}.
     */
    private void loadAttributeValues() {
        new ApiFulleAppsAsyncTask(requireActivity()) {
            @Override
            public void onSuccess(JSONObject result) {
                JSONArray list = result.optJSONArray("list");
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject value = list.optJSONObject(i);
                    if (value == null)
                        continue;
                    // A value is matched to its field by id through attributeIds; a value for an
                    // archived or unknown attribute gets index -1 and is dropped.
                    int index = attributeIds.indexOf(value.optLong("id"));
                    // A JSON null value leaves the field as it is, because optString would
                    // otherwise write the text "null".
                    if (index >= 0 && attributeFields.get(index).getEditText() != null && !value.isNull("value"))
                        attributeFields.get(index).getEditText().setText(value.optString("value"));
                }
            }

            @Override
            public void onError() {
                // On failure the fields keep what they already hold and only a log entry is
                // written.
                Debug.e(TAG, "no attribute values");
            }
        }.executeRoutine(new ApiFulleApps(requireActivity()).getClientAttributes(getClient().getId()), null);
    }
}
