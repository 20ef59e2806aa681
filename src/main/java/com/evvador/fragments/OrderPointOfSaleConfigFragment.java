/*
 * Lets the user choose which points of sale this device follows for messaging. initialize()
 * fetches the points of sale from the server in the background. It checks each one that is the
 * current point of sale or is among the messaging topics of the locally stored device, and shows
 * the results in a checkable list. setMessagingTopics() later posts the ids of the checked items
 * to the server, and it does nothing until initialize() has filled pointOfSalesItems.
 */
package com.evvador.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvador.R;
import com.evvador.adapter.CheckableFilterDialogAdapter;
import com.evvador.adapter.CheckableFilterDialogAdapter.InnerItem;
import com.evvador.asynctask.coroutines.Observable;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.http.MyHttpConnection;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderPointOfSaleConfigFragment extends Fragment {

    public static final  String TAG = "OrderTimeSlotConfig";
    private RecyclerView listViewPointsOfSale;
    private ProgressDialog progressDialog;
    /**
     * Handed to the adapter and read back by setPointsOfSale for each item's isChecked.
     */
    private ArrayList<InnerItem> pointOfSalesItems;

    public OrderPointOfSaleConfigFragment() { }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View thisView = inflater.inflate(R.layout.fragment_order_pointofsale_general, container, false);

        listViewPointsOfSale = thisView.findViewById(R.id.listViewPointsOfSale);
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(this.getActivity());
        listViewPointsOfSale.setLayoutManager(mLayoutManager);
        final DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(listViewPointsOfSale.getContext(), mLayoutManager.getOrientation());
        listViewPointsOfSale.addItemDecoration(dividerItemDecoration);
        // Used only by setMessagingTopics, to cover the post request.
        progressDialog = new ProgressDialog(this.getActivity(), this.getString(R.string.is_handling));

        // Starts the background fetch; the list shows nothing until its result arrives.
        this.initialize();

        return thisView;
    }

    public void setMessagingTopics(){
        // Still null before the fetch returns, or when it failed or returned nothing, so nothing
        // is sent in that case.
        if(pointOfSalesItems != null){
            progressDialog.show();
            // setPointsOfSale runs through Observable. The first lambda receives its JSONObject,
            // which may be null, and the second receives a throwable. Both dismiss the dialog.
            Observable.Companion.fromCallable(this::setPointsOfSale,
                           jsonObject -> {
                               if (jsonObject != null) {
                                   Debug.d(TAG, "result = "+ jsonObject.toString());
                               }
                               progressDialog.dismiss();
                               return null;
                        },
                        throwable -> {
                               Debug.e(TAG, "Throwable "+throwable.getMessage());
                                progressDialog.dismiss();
                                return null;
                        });
        }
    }

    /**
     * Builds {"messaging_topics":[...]} from the checked items, for example [3,5] when the items
     * with ids 3 and 5 are checked. Any exception, including requireContext() on a detached
     * fragment, makes the method return null.
     */
    private JSONObject setPointsOfSale(){
        try {
            final JSONObject datas = new JSONObject();

            final JSONArray messagingTopics = new JSONArray();
            for(InnerItem innerItem : pointOfSalesItems){
                if(innerItem.isChecked)
                    messagingTopics.put(innerItem.id);
            }

            datas.put("messaging_topics", messagingTopics);

            Debug.d(TAG,"jsonObject = "+datas.toString());

            return new MyHttpConnection(requireContext())
                    .apiFulleApps(requireContext(), "POST", "/devices/0", datas);
        }catch (final Exception ignored){ }
        return null;
    }

    private JSONObject getPointsOfSale(){
        final MyHttpConnection myHttpConnection = new MyHttpConnection(this.getContext());
        // GET /points_of_sale through the non-secure call, using the stored login.
        return myHttpConnection.apiFulleAppsNOSECURE(
                MyApplication.getInstance().getLogin(), "GET", "/points_of_sale", new JSONObject());
    }

    private void initialize() {
        Observable.Companion.fromCallable(this::getPointsOfSale,
                jsonObject -> {
                    if(jsonObject != null){
                        try {
                            // A new list replaces any earlier one, so repeated loads do not
                            // accumulate items.
                            pointOfSalesItems = new ArrayList<>();
                            // The device record is read once before the loop; when it is null,
                            // only the current point of sale ends up checked.
                            final JSONObject messagingTopicsJSON = MyApplication.getInstance().getDatabase().pointOfSaleHelper.getDevice();
                            for (int i = 0; i < jsonObject.getJSONArray("list").length(); i++) {
                                final JSONObject data = jsonObject.getJSONArray("list").getJSONObject(i);
                                final InnerItem innerItem = new InnerItem(data.getLong("id"), data.getString("name"), "", true);
                                innerItem.isChecked = false;

                                // The current point of sale is always checked and disabled, so the
                                // user cannot remove it from the topics sent later.
                                if (MyApplication.getPointOfSaleInfos().getId() == data.getLong("id")) {
                                    innerItem.isChecked = true;
                                    innerItem.isEnabled = false;
                                } else if (messagingTopicsJSON != null) {
                                    final JSONArray messagingTopics = messagingTopicsJSON.getJSONArray("messaging_topics");
                                    for (int j = 0; j < messagingTopics.length(); j++) {
                                        // For example, the item with id 5 is checked when the
                                        // stored topics are [3,5].
                                        if (messagingTopics.getInt(j) == data.getLong("id")) {
                                            innerItem.isChecked = true;
                                            break;
                                        }
                                    }
                                }
                                pointOfSalesItems.add(innerItem);
                            }
                            final CheckableFilterDialogAdapter checkableFilterDialogAdapter = new CheckableFilterDialogAdapter(pointOfSalesItems);
                            // The adapter is attached only after the whole list has been parsed; a
                            // JSONException jumps to the catch before this line, so no adapter is
                            // set.
                            listViewPointsOfSale.setAdapter(checkableFilterDialogAdapter);
                        }catch(final JSONException e){ Debug.e(TAG, "JSONException "+e.getMessage());}
                    }
                    return null;
                },
                throwable -> {
                    Debug.e(TAG, "Throwable "+throwable.getMessage());
                    // A failed server call shows a long error toast and leaves the list empty.
                    Toast.makeText(this.requireContext().getApplicationContext(), this.requireContext().getString(R.string.error_synchronize), Toast.LENGTH_LONG).show();
                    return null;
                });

    }
}
