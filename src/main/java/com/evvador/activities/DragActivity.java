/*
 * Shows the stored rooms as tabs above a plan view, and reads the EDIT_MODE extra once in onCreate
 * to choose between serving and drawing. Rooms are read from the local rooms table into a list.
 * Selecting a tab rebuilds the plan's places from that room's JSON, and storing writes the places
 * back into the JSON, then to the table and, when asked, to the back office, whose answer may
 * carry the room's cloud id. In the service view, open notes are fetched on each resume into a map
 * keyed by table number and painted on the tables; a tap opens that note or starts one, and
 * today's bookings can be listed, drawn on their tables and given tables. The roomChanged flag is
 * set by each edit and cleared by each store; it decides whether leaving a tab stores the room and
 * whether the back key asks to save.
 */
package com.evvador.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvador.R;
import com.evvador.adapter.BookingAdapter;
import com.evvador.asynctask.InitOrderablesTask;
import com.evvador.asynctask.UpdateDataLevelTask;
import com.evvador.asynctask.multipos.GetNotesTask;
import com.evvador.asynctask.multipos.InsertNoteTask;
import com.evvador.database.RoomHelper;
import com.evvador.datas.InfoNote;
import com.evvador.datas.NoteTicket;
import com.evvador.datas.SaleMethod;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.datas.bookings.Booking;
import com.evvador.datas.bookings.BookingPlacement;
import com.evvador.datas.clients.Client;
import com.evvador.datas.list.ListDialogItem;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.ConfirmDialog;
import com.evvador.dialogs.CreateBookingDialog;
import com.evvador.dialogs.MyListDialog;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.dialogs.PromptDialog;
import com.evvador.http.api.ApiFulleApps;
import com.evvador.http.api.ApiFulleAppsAsyncTask;
import com.evvador.http.api.ApiFulleAppsRequest;
import com.evvador.manager.ServiceManager;
import com.evvador.multipos.MultiPosClientService;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.utility.ClickBookingAdapterListener;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import room.DragView;
import room.components.FormView;

/**
 * The room plan. Without extras it is the service view: each table shows whether a note is open
 * on it, a tap opens that note or starts one on the table, and the day's bookings can be shown on
 * the tables and placed. With EDIT_MODE = 1 the rooms are drawn: places and decorations are
 * added, moved, turned, numbered and removed, and rooms are created, imported and deleted. A
 * room is a row of the rooms table whose JSON holds its places under "forms".
 */
public class DragActivity extends MyAppCompatActivity implements DragView.OnFormListener, ClickBookingAdapterListener {

    /**
     * Tag of every error this screen logs through Debug.e.
     */
    public static final String TAG = "DragActivity";

    /**
     * Key of the array of places inside a room's JSON; selectRoom reads it and storeRoom rebuilds
     * it.
     */
    private static final String FORMS = "forms";

    // Options of a place's menu without an item of their own
    private static final int ITEM_ROTATE = 1;
    /**
     * These ids reach the int callback of showPlaceMenu's dialog, while the other options there
     * are built from ListDialogItem values and arrive through the item callback.
     */
    private static final int ITEM_NUMBER = 2;

    /**
     * Read once from the EDIT_MODE extra; it steers click handling, menu items, note painting and
     * the save question on back.
     */
    private boolean editMode;
    private DragView dragView;
    private TabLayout tabs;
    private TextView emptyView;
    /**
     * Its visibility is the only record of whether bookings are shown, read by
     * showBookingsOnForms, toggleBookings, swipeCreateModifyBooking and the refresh item.
     */
    private View bookingPanel;
    private BookingAdapter bookingAdapter;
    /**
     * Holds the booking being given tables and the tables tapped for it; while it is enabled, taps
     * on tables add locations instead of opening notes.
     */
    private BookingPlacement bookingPlacement;

    /** The rooms stored on the device: local id, cloud id, name, sale method and JSON. */
    private final ArrayList<Room> rooms = new ArrayList<>();
    /**
     * The room of the selected tab, or null when the table holds no room; storing, deleting and
     * the menu's room items all go through it.
     */
    private Room currentRoom;
    /**
     * Set by every change to the places, cleared by storeRoom, selectRoom and removeLocalRoom.
     */
    private boolean roomChanged = false;

    /** The open notes by table number. */
    private final HashMap<Integer, NoteTicket> notesByTable = new HashMap<>();
    /**
     * Today's bookings from the last loadBookings; emptied when the panel is hidden.
     */
    private final ArrayList<Booking> bookings = new ArrayList<>();

    /**
     * One row of the rooms table as read by loadRooms. Its json object is the one storeRoom writes
     * back, so name and sale method are copied into it on each store.
     */
    private static class Room {
        /**
         * The row's _id, the key of every local update and delete of this room.
         */
        long localId;
        /**
         * Cloud id; zero or less means the back office has not given one, so a save posts to
         * /rooms and a delete stays on the device.
         */
        long id;
        String name;
        /**
         * The room's sale method, used by getSaleMethodFor for places without their own.
         */
        long idSaleMethod;
        JSONObject json;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drag);

        // Any value other than 1, or no extra at all, gives the service view.
        editMode = getIntent().getIntExtra("EDIT_MODE", 0) == 1;

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(editMode ? R.string.screens_room_plan_edit : R.string.screens_room_plan);
        }

        // Plan units to pixels: a table of one unit stays readable on every density.
        DragView.SCALE = Math.max(1f, getResources().getDisplayMetrics().density * 0.6f);

        // With a density of 3 the scale above is 1.8; with a density of 1 the product is 0.6, so
        // the floor of 1 applies.
        dragView = findViewById(R.id.dragView);
        dragView.setEditMode(editMode);
        dragView.setOnFormListener(this);
        emptyView = findViewById(R.id.emptyRooms);
        bookingPanel = findViewById(R.id.bookingPanel);

        // Placement starts disabled, so taps on tables open notes until a booking is chosen for
        // placing.
        bookingPlacement = new BookingPlacement(findViewById(R.id.fabPlacement));
        bookingPlacement.setEnabled(false);
        findViewById(R.id.fabPlacement).setOnClickListener(v -> savePlacement());

        // This activity is passed as the adapter's listener and receives onRowClicked,
        // onRowLongClicked and onLevelChange.
        bookingAdapter = new BookingAdapter(this, R.layout.adapter_booking_drag, this);
        RecyclerView bookingList = findViewById(R.id.recyclerViewBookings);
        bookingList.setLayoutManager(new LinearLayoutManager(this));
        bookingList.setAdapter(bookingAdapter);

        tabs = findViewById(R.id.tabsRooms);
        // Selecting a tab is what loads a room onto the plan; loadRooms adds its tabs unselected
        // and then selects one.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                selectRoom(tab.getPosition());
            }

            // TabLayout calls this before onTabSelected of the new tab, so the places still on the
            // plan here belong to the room being left.
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // A drawn room is kept before another one is shown.
                if (editMode && roomChanged)
                    storeRoom(false);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // A booking edited from the list shows its new values once its dialog is closed.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            // Registered with recursive false, so only fragments of this activity's own manager
            // are seen, which is where swipeCreateModifyBooking shows CreateBookingDialog.
            @Override
            public void onFragmentViewDestroyed(@NonNull FragmentManager fm, @NonNull Fragment f) {
                if (f instanceof CreateBookingDialog) {
                    bookingAdapter.notifyDataSetChanged();
                    showBookingsOnForms();
                }
            }
        }, false);

        // Starts on the first room. Notes are not loaded here: onResume follows onCreate and loads
        // them, and the tables are repainted when the answers come.
        loadRooms(0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Notes are fetched again every time the screen comes back, so a note opened, paid or
        // closed in another screen shows on return.
        if (!editMode)
            loadNotes();
    }

    // ------------------------------------------------------------------------------------------
    // Rooms
    // ------------------------------------------------------------------------------------------

    private void loadRooms(int select) {
        // Rows are read in _id order, so a newly inserted room is the last tab. Callers pass
        // rooms.size() before the reload for that reason: with three rooms loaded, the fourth
        // inserted is selected at index 3.
        rooms.clear();
        Cursor cursor = MyApplication.getInstance().getDatabase().myDataBase.query(RoomHelper.TABLE,
                new String[]{"_id", "ID", "NAME", "ID_SALE_METHOD", "JSON"}, null, null, null, null, "_id");
        while (cursor.moveToNext()) {
            Room room = new Room();
            room.localId = cursor.getLong(0);
            room.id = cursor.getLong(1);
            room.name = cursor.getString(2);
            room.idSaleMethod = cursor.getLong(3);
            try {
                // A null JSON column and unparsable JSON both give an empty object, so such a room
                // opens with no places.
                room.json = new JSONObject(cursor.getString(4) == null ? "{}" : cursor.getString(4));
            } catch (JSONException e) {
                Debug.e(TAG, "JSONException " + e.getMessage());
                room.json = new JSONObject();
            }
            rooms.add(room);
        }
        cursor.close();

        // Tabs are added unselected so that no room is loaded while the bar is being filled; only
        // the one chosen below is selected.
        tabs.removeAllTabs();
        for (Room room : rooms)
            tabs.addTab(tabs.newTab().setText(room.name), false);
        tabs.setVisibility(rooms.isEmpty() ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(rooms.isEmpty() ? View.VISIBLE : View.GONE);
        // With no room, the plan is emptied and the menu rebuilt so that the items needing a room
        // hide.
        if (rooms.isEmpty()) {
            currentRoom = null;
            dragView.clearForms();
            invalidateOptionsMenu();
            return;
        }
        // The index is clamped to 0..size-1: asking for 5 with three rooms selects the last tab,
        // and a negative value selects the first.
        TabLayout.Tab tab = tabs.getTabAt(Math.min(Math.max(select, 0), rooms.size() - 1));
        if (tab != null)
            tab.select();
    }

    private void selectRoom(int position) {
        // A position outside the list leaves the plan and the current room as they are.
        if (position < 0 || position >= rooms.size())
            return;
        currentRoom = rooms.get(position);
        // The plan rebuilt below matches the stored JSON, so no edit is pending.
        roomChanged = false;
        dragView.clearForms();
        JSONArray forms = currentRoom.json.optJSONArray(FORMS);
        if (forms != null) {
            for (int i = 0; i < forms.length(); i++) {
                JSONObject form = forms.optJSONObject(i);
                if (form == null)
                    continue;
                // Missing keys fall back to id 0, no drawable, table number 0 (treated as
                // decoration elsewhere), the table type, one unit square, left and top 0 and no
                // turn.
                dragView.addForm(new FormView(form.optLong("id", 0), this, form.optString("drawable", ""), form.optInt("n_table", 0),
                        form.optString("type", FormView.TYPE_TABLE), form.optInt("width", FormView.UNIT), form.optInt("height", FormView.UNIT),
                        form.optInt("left", 0), form.optInt("top", 0), form.optInt("angle", 0)));
            }
        }
        // Notes and bookings are painted from what is already in memory, so switching rooms makes
        // no request.
        showNotesOnForms();
        showBookingsOnForms();
        invalidateOptionsMenu();
    }

    private void storeRoom(boolean send) {
        // Stores without closing the screen afterwards.
        storeRoom(send, false);
    }

    /**
     * Writes the current room's places into its JSON, locally and, when send is set, to the back
     * office; with finishAfter the screen closes once the back office answered.
     */
    private void storeRoom(boolean send, boolean finishAfter) {
        // Without a selected room nothing is written and, with send set, no request is made.
        if (currentRoom == null)
            return;
        JSONArray forms = new JSONArray();
        try {
            // The array is rebuilt from the whole plan, so a place removed from the plan
            // disappears from the JSON.
            for (FormView form : dragView.getForms())
                forms.put(form.getJSON());
            currentRoom.json.put(FORMS, forms);
            currentRoom.json.put("name", currentRoom.name);
            currentRoom.json.put("id_sale_method", currentRoom.idSaleMethod);
        } catch (JSONException e) {
            Debug.e(TAG, "JSONException " + e.getMessage());
            // On a JSON failure neither the table nor the back office is touched, and roomChanged
            // stays set.
            return;
        }
        ContentValues values = new ContentValues();
        values.put("JSON", currentRoom.json.toString());
        // Only the JSON column changes here; NAME and ID_SALE_METHOD keep what insertRoom wrote.
        MyApplication.getInstance().getDatabase().myDataBase.update(RoomHelper.TABLE, values, "_id = ?", new String[]{String.valueOf(currentRoom.localId)});
        roomChanged = false;

        if (!send)
            return;
        // The room is captured so the answer updates the room that was sent, even if another tab
        // is selected before it arrives.
        Room room = currentRoom;
        // A room with a cloud id is posted to /rooms/ followed by that id, one without to /rooms;
        // the body is the room's whole JSON.
        new ApiFulleAppsAsyncTask(this) {
            @Override
            public void onSuccess(JSONObject result) {
                // A missing result or a code of zero or less counts as a refusal; the places stay
                // stored on the device either way.
                if (result == null || result.optInt("code", 0) <= 0) {
                    Toast.makeText(getApplicationContext(), R.string.screens_error_retry, Toast.LENGTH_LONG).show();
                    if (finishAfter)
                        finish();
                    return;
                }
                // A room made on the device gets its cloud id with its first save.
                JSONObject object = result.optJSONObject("object");
                // The id comes from the result's object when there is one, else from the result
                // itself, defaulting to the room's id. A new room with id 0 answered with an
                // object id of 42 gets 42 in its JSON and its ID column; an unchanged or
                // non-positive id writes nothing.
                long id = object != null ? object.optLong("id", room.id) : result.optLong("id", room.id);
                if (id > 0 && id != room.id) {
                    room.id = id;
                    try {
                        room.json.put("id", id);
                    } catch (JSONException e) {
                        Debug.e(TAG, "JSONException " + e.getMessage());
                    }
                    ContentValues cloud = new ContentValues();
                    cloud.put("ID", id);
                    cloud.put("JSON", room.json.toString());
                    MyApplication.getInstance().getDatabase().myDataBase.update(RoomHelper.TABLE, cloud, "_id = ?", new String[]{String.valueOf(room.localId)});
                }
                Toast.makeText(getApplicationContext(), R.string.screens_operation_success, Toast.LENGTH_SHORT).show();
                if (finishAfter)
                    finish();
            }

            @Override
            public void onError() {
                Toast.makeText(getApplicationContext(), R.string.screens_error_network, Toast.LENGTH_LONG).show();
                if (finishAfter)
                    finish();
            }
        }.executeRoutine(new ApiFulleAppsRequest("POST", room.id > 0 ? "/rooms/" + room.id : "/rooms", room.json),
                new ProgressDialog(this, getString(R.string.screens_in_progress)));
    }

    /**
     * Adds a row from a room's JSON, taking ID, NAME and ID_SALE_METHOD from its keys with 0 or
     * empty defaults; SQLite assigns the _id. SQLiteDatabase.insert returns -1 on failure, and
     * that value is returned unchanged.
     */
    private long insertRoom(JSONObject json) {
        ContentValues values = new ContentValues();
        values.put("ID", json.optLong("id", 0));
        values.put("NAME", json.optString("name", ""));
        values.put("ID_SALE_METHOD", json.optLong("id_sale_method", 0));
        values.put("JSON", json.toString());
        return MyApplication.getInstance().getDatabase().myDataBase.insert(RoomHelper.TABLE, null, values);
    }

    private void newRoom() {
        new PromptDialog(this, R.string.screens_room_name, "", InputType.TYPE_CLASS_TEXT, 0) {
            @Override
            public boolean onOkClicked(String input, boolean checked) {
                // A name that is blank after trimming is refused by returning false.
                if (input.trim().isEmpty())
                    return false;
                JSONObject json = new JSONObject();
                try {
                    json.put("id", 0);
                    json.put("name", input.trim());
                    json.put("id_sale_method", 0);
                    json.put(FORMS, new JSONArray());
                } catch (JSONException e) {
                    Debug.e(TAG, "JSONException " + e.getMessage());
                    return false;
                }
                // loadRooms selects the new room, so the storeRoom that follows sends this room
                // and not the one shown before, and its answer gives the room its cloud id.
                insertRoom(json);
                loadRooms(rooms.size());
                storeRoom(true);
                return true;
            }
        }.show();
    }

    /**
     * The rooms of the account (or the one shared under a code) that are not on the device yet.
     */
    private void importRooms(ApiFulleAppsRequest request) {
        // A result with a list is read as many rooms; without a list, a single object is read as
        // one room.
        new ApiFulleAppsAsyncTask(this) {
            @Override
            public void onSuccess(JSONObject result) {
                ArrayList<JSONObject> found = new ArrayList<>();
                JSONArray list = result != null ? result.optJSONArray("list") : null;
                if (list != null) {
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject room = list.optJSONObject(i);
                        // Rooms whose cloud id is already on the device are left out; an id of 0
                        // never matches, so such rooms are always offered.
                        if (room != null && !isOnDevice(room.optLong("id", 0)))
                            found.add(room);
                    }
                } else if (result != null && result.optJSONObject("object") != null && !isOnDevice(result.optJSONObject("object").optLong("id", 0))) {
                    found.add(result.optJSONObject("object"));
                }
                if (found.isEmpty()) {
                    AlertView.showError(R.string.screens_no_room_to_import, DragActivity.this);
                    return;
                }
                ArrayList<MyListDialog.MyListOption> options = new ArrayList<>();
                // Option ids are indexes into found, which the int callback uses to pick the JSON
                // to insert.
                for (int i = 0; i < found.size(); i++)
                    options.add(new MyListDialog.MyListOption(i, found.get(i).optString("name", ""), null, null));
                MyListDialog dialog = new MyListDialog(DragActivity.this, options) {
                    @Override
                    public void onListItemClick(ListDialogItem item) {
                    }

                    @Override
                    public void onListItemClick(int id) {
                        // The imported JSON keeps its cloud id through insertRoom, so a later save
                        // posts to that room's address; the reload selects the new last tab.
                        insertRoom(found.get(id));
                        loadRooms(rooms.size());
                    }
                };
                dialog.setTitle(getString(R.string.screens_import_room));
                dialog.show();
            }

            @Override
            public void onError() {
                AlertView.showError(R.string.screens_error_network, DragActivity.this);
            }
        }.executeRoutine(request, new ProgressDialog(this, getString(R.string.screens_in_progress)));
    }

    /**
     * Linear search of the loaded rooms by cloud id; an id of zero or less is never reported as
     * present.
     */
    private boolean isOnDevice(long id) {
        for (Room room : rooms) {
            if (id > 0 && room.id == id)
                return true;
        }
        return false;
    }

    /**
     * forever also removes the room from the back office; both ways ask for confirmation first.
     */
    private void deleteRoom(boolean forever) {
        if (currentRoom == null)
            return;
        // Captured so that the confirmation and the request act on the room shown when the menu
        // was opened.
        Room room = currentRoom;
        new ConfirmDialog(R.string.screens_delete, R.string.screens_back, room.name,
                getString(forever ? R.string.screens_delete_room_forever_confirm : R.string.screens_delete_room_confirm), this) {
            @Override
            public void onValid() {
                // A delete from the device only, or of a room never sent, skips the request and
                // only removes the row.
                if (!forever || room.id <= 0) {
                    removeLocalRoom(room);
                    return;
                }
                new ApiFulleAppsAsyncTask(DragActivity.this) {
                    @Override
                    public void onSuccess(JSONObject result) {
                        // The row is removed only once the back office confirms with a positive
                        // code; otherwise the room stays on both sides.
                        if (result != null && result.optInt("code", 0) > 0)
                            removeLocalRoom(room);
                        else
                            AlertView.showError(R.string.screens_error_retry, DragActivity.this);
                    }

                    @Override
                    public void onError() {
                        AlertView.showError(R.string.screens_error_network, DragActivity.this);
                    }
                }.executeRoutine(new ApiFulleAppsRequest("DELETE", "/rooms/" + room.id, new JSONObject()),
                        new ProgressDialog(DragActivity.this, getString(R.string.screens_in_progress)));
            }

            @Override
            public void onCancel() {
            }
        }.show();
    }

    /**
     * Removing the row and clearing roomChanged drops any unsaved edits of that room; the reload
     * then shows the first remaining room, or the empty view.
     */
    private void removeLocalRoom(Room room) {
        MyApplication.getInstance().getDatabase().myDataBase.delete(RoomHelper.TABLE, "_id = ?", new String[]{String.valueOf(room.localId)});
        roomChanged = false;
        loadRooms(0);
    }

    // ------------------------------------------------------------------------------------------
    // Places (edit mode)
    // ------------------------------------------------------------------------------------------

    private int getNextTable() {
        // One more than the highest table number on the plan; decorations count as 0, so an empty
        // plan gives 1 and tables 1, 2 and 7 give 8. Gaps are not filled.
        int max = 0;
        for (FormView form : dragView.getForms())
            max = Math.max(max, form.getnTable());
        return max + 1;
    }

    /**
     * Maps the chosen kind to a drawable name, a place type and a size in plan units: tables are
     * one unit deep and one, two or four units wide, and ROOM_ITEM_TRANSAT1 is two units tall.
     */
    private void addPlace(ListDialogItem item) {
        String drawable;
        String type;
        int width = FormView.UNIT;
        int height = FormView.UNIT;
        if (item == ListDialogItem.ROOM_ITEM_RECT2_TABLE) {
            drawable = "room_rect2_table";
            type = FormView.TYPE_TABLE;
        } else if (item == ListDialogItem.ROOM_ITEM_RECT4_TABLE) {
            drawable = "room_rect4_table";
            type = FormView.TYPE_TABLE;
            width = FormView.UNIT * 2;
        } else if (item == ListDialogItem.ROOM_ITEM_RECT8_TABLE) {
            drawable = "room_rect8_table";
            type = FormView.TYPE_TABLE;
            width = FormView.UNIT * 4;
        } else if (item == ListDialogItem.ROOM_ITEM_TRANSAT1) {
            drawable = "room_transat1";
            type = FormView.TYPE_TRANSAT;
            height = FormView.UNIT * 2;
        } else if (item == ListDialogItem.ROOM_ITEM_BARCHAIR) {
            drawable = "room_barchair";
            type = FormView.TYPE_BAR;
        } else if (item == ListDialogItem.ROOM_ITEM_BARREL) {
            drawable = "room_barrel";
            type = FormView.TYPE_BAR;
        } else {
            // Any other item adds nothing and leaves roomChanged untouched.
            return;
        }
        // A new place has id 0, the next free table number, no turn, and starts at left 20 and top
        // 20.
        dragView.addForm(new FormView(0, this, drawable, getNextTable(), type, width, height, 20, 20, 0));
        roomChanged = true;
    }

    /**
     * position indexes the two parallel arrays below, so it must be 0, 1 or 2. Decorations get
     * table number 0 and an empty type, which keeps them out of note, booking and numbering
     * handling.
     */
    private void addDecor(int position) {
        String[] drawables = {"drawable/room_decor_plant", "drawable/room_decor_wall", "drawable/room_decor_counter"};
        // With integer division the wall is four units long and UNIT / 5 thick, the counter three
        // units by UNIT / 2.
        int[][] sizes = {{FormView.UNIT, FormView.UNIT}, {FormView.UNIT * 4, FormView.UNIT / 5}, {FormView.UNIT * 3, FormView.UNIT / 2}};
        dragView.addForm(new FormView(0, this, drawables[position], 0, "", sizes[position][0], sizes[position][1], 20, 20, 0));
        roomChanged = true;
    }

    /**
     * These options carry ListDialogItem values, so the choice arrives in the item callback and
     * the int callback stays empty.
     */
    private void showNewPlaceMenu() {
        ArrayList<MyListDialog.MyListOption> options = new ArrayList<>();
        options.add(new MyListDialog.MyListOption(ListDialogItem.ROOM_ITEM_RECT2_TABLE, getString(R.string.screens_room_rect2_table), null, null));
        options.add(new MyListDialog.MyListOption(ListDialogItem.ROOM_ITEM_RECT4_TABLE, getString(R.string.screens_room_rect4_table), null, null));
        options.add(new MyListDialog.MyListOption(ListDialogItem.ROOM_ITEM_RECT8_TABLE, getString(R.string.screens_room_rect8_table), null, null));
        options.add(new MyListDialog.MyListOption(ListDialogItem.ROOM_ITEM_TRANSAT1, getString(R.string.screens_room_transat), null, null));
        options.add(new MyListDialog.MyListOption(ListDialogItem.ROOM_ITEM_BARCHAIR, getString(R.string.screens_room_barchair), null, null));
        options.add(new MyListDialog.MyListOption(ListDialogItem.ROOM_ITEM_BARREL, getString(R.string.screens_room_barrel), null, null));
        MyListDialog dialog = new MyListDialog(this, options) {
            @Override
            public void onListItemClick(ListDialogItem item) {
                addPlace(item);
            }

            @Override
            public void onListItemClick(int id) {
            }
        };
        dialog.setTitle(getString(R.string.screens_room_new_placement));
        dialog.show();
    }

    /**
     * The ids 0 to 2 are the indexes of addDecor's arrays, so the order of these options must
     * match them.
     */
    private void showNewDecorMenu() {
        ArrayList<MyListDialog.MyListOption> options = new ArrayList<>();
        options.add(new MyListDialog.MyListOption(0, getString(R.string.screens_room_decor_plant), null, null));
        options.add(new MyListDialog.MyListOption(1, getString(R.string.screens_room_decor_wall), null, null));
        options.add(new MyListDialog.MyListOption(2, getString(R.string.screens_room_decor_counter), null, null));
        MyListDialog dialog = new MyListDialog(this, options) {
            @Override
            public void onListItemClick(ListDialogItem item) {
            }

            @Override
            public void onListItemClick(int id) {
                addDecor(id);
            }
        };
        dialog.setTitle(getString(R.string.screens_room_new_decor));
        dialog.show();
    }

    /**
     * Numbering and sale method are offered only for places with a table number; turning,
     * duplicating and deleting are offered for every place.
     */
    private void showPlaceMenu(FormView form) {
        ArrayList<MyListDialog.MyListOption> options = new ArrayList<>();
        options.add(new MyListDialog.MyListOption(ITEM_ROTATE, getString(R.string.screens_room_rotate), null, null));
        if (form.getnTable() > 0) {
            options.add(new MyListDialog.MyListOption(ITEM_NUMBER, getString(R.string.screens_room_number), null, null));
            options.add(new MyListDialog.MyListOption(ListDialogItem.ROOM_ITEM_SALE_METHOD, getString(R.string.screens_room_sale_method), null, null));
        }
        options.add(new MyListDialog.MyListOption(ListDialogItem.ROOM_ITEM_DUPLICATE, getString(R.string.screens_room_duplicate), null, null));
        options.add(new MyListDialog.MyListOption(ListDialogItem.ROOM_ITEM_REMOVE, getString(R.string.screens_delete), null, null));
        MyListDialog dialog = new MyListDialog(this, options) {
            @Override
            public void onListItemClick(ListDialogItem item) {
                if (item == ListDialogItem.ROOM_ITEM_REMOVE) {
                    dragView.removeForm(form);
                    roomChanged = true;
                } else if (item == ListDialogItem.ROOM_ITEM_DUPLICATE) {
                    // A copied table gets the next free number so that two places never share one;
                    // a copied decoration keeps 0.
                    FormView copy = form.copy();
                    if (copy.getnTable() > 0)
                        copy.setnTable(getNextTable());
                    copy.init();
                    dragView.addForm(copy);
                    roomChanged = true;
                } else if (item == ListDialogItem.ROOM_ITEM_SALE_METHOD) {
                    // The choice is stored as a preference keyed by ROOM_PLAN_TYPE_SM_ followed by
                    // the place type, not in the room JSON, so it does not set roomChanged.
                    chooseSaleMethod(saleMethod -> {
                        // One sale method per kind of place, for every room.
                        PreferenceManager.getDefaultSharedPreferences(DragActivity.this).edit()
                                .putLong(LocalPreferenceConstant.ROOM_PLAN_TYPE_SM_ + form.getType(), saleMethod.getId()).apply();
                    });
                }
            }

            @Override
            public void onListItemClick(int id) {
                if (id == ITEM_ROTATE) {
                    form.rotate();
                    roomChanged = true;
                } else if (id == ITEM_NUMBER) {
                    askNumber(form);
                }
            }
        };
        // The title names the table for numbered places and falls back to the decoration string
        // otherwise.
        dialog.setTitle(form.getnTable() > 0 ? getString(R.string.screens_tables, String.valueOf(form.getnTable())) : getString(R.string.screens_room_decor));
        dialog.show();
    }

    /**
     * Prefills the current number and accepts only a whole positive number not held by another
     * place on this plan.
     */
    private void askNumber(FormView form) {
        new PromptDialog(this, R.string.screens_room_number, String.valueOf(form.getnTable()), InputType.TYPE_CLASS_NUMBER, 0) {
            @Override
            public boolean onOkClicked(String input, boolean checked) {
                int number;
                try {
                    // Input is trimmed first, so "12 " gives 12, while "1.5" or an empty field
                    // fail to parse and are refused.
                    number = Integer.parseInt(input.trim());
                } catch (NumberFormatException e) {
                    return false;
                }
                if (number <= 0)
                    return false;
                // Uniqueness is checked only against the places of the room shown; the form itself
                // is skipped so keeping its own number is allowed.
                for (FormView other : dragView.getForms()) {
                    if (other != form && other.getnTable() == number) {
                        Toast.makeText(getApplicationContext(), R.string.screens_room_number_used, Toast.LENGTH_SHORT).show();
                        return false;
                    }
                }
                form.setnTable(number);
                form.init();
                form.invalidate();
                roomChanged = true;
                return true;
            }
        }.show();
    }

    /**
     * Receives the chosen sale method, either at once or once a row of the list dialog is picked.
     */
    private interface SaleMethodCallback {
        void onSaleMethod(SaleMethod saleMethod);
    }

    /**
     * With exactly one sale method enabled in billing it is passed on without asking. Otherwise
     * each method's index in the list becomes its option id, and the tapped index picks it; with
     * none enabled the list has no rows.
     */
    private void chooseSaleMethod(SaleMethodCallback callback) {
        List<SaleMethod> saleMethods = MyApplication.getInstance().getDatabase().saleMethodHelper.getEnabledInBilling();
        if (saleMethods.size() == 1) {
            callback.onSaleMethod(saleMethods.get(0));
            return;
        }
        ArrayList<MyListDialog.MyListOption> options = new ArrayList<>();
        for (int i = 0; i < saleMethods.size(); i++)
            options.add(new MyListDialog.MyListOption(i, saleMethods.get(i).getName(), null, null));
        MyListDialog dialog = new MyListDialog(this, options) {
            @Override
            public void onListItemClick(ListDialogItem item) {
            }

            @Override
            public void onListItemClick(int id) {
                callback.onSaleMethod(saleMethods.get(id));
            }
        };
        dialog.setTitle(getString(R.string.screens_room_sale_method));
        dialog.show();
    }

    // ------------------------------------------------------------------------------------------
    // Notes on the tables (service view)
    // ------------------------------------------------------------------------------------------

    private void loadNotes() {
        // The map is emptied, then filled by two requests, one for ONGOING and one for PAYABLE
        // notes; each answer is applied on the UI thread.
        notesByTable.clear();
        long idLog = MyApplication.getInstance().getUserLogManager().getLoggedOperatorID();
        for (int level : new int[]{NoteTicket.ONGOING, NoteTicket.PAYABLE}) {
            new GetNotesTask(this, idLog) {
                @Override
                public void onSuccess(@NonNull ArrayList<NoteTicket> notes) {
                    runOnUiThread(() -> {
                        for (NoteTicket note : notes) {
                            // A note with locations is filed under each of its tables, otherwise
                            // under its single table number when positive. A later note for the
                            // same table replaces the earlier one, so if table 4 appears in both
                            // answers, the note of the answer handled last stays.
                            InfoNote tables = note.getLocations();
                            if (tables != null) {
                                for (int table : tables.getIntValues())
                                    notesByTable.put(table, note);
                            } else if (note.getnTable() > 0) {
                                notesByTable.put(note.getnTable(), note);
                            }
                        }
                        // Each answer repaints all tables, so the first answer already shows its
                        // notes.
                        showNotesOnForms();
                    });
                }

                @Override
                public void onError() {
                }
            }.launch(level);
        }
    }

    private void showNotesOnForms() {
        // Edit mode keeps the plain drawing, with no colour or people count.
        if (editMode)
            return;
        for (FormView form : dragView.getForms()) {
            // Decorations have no table number and are skipped.
            if (form.getnTable() <= 0)
                continue;
            NoteTicket note = notesByTable.get(form.getnTable());
            // A table without a note is set back to free and 0 people, so a closed note disappears
            // on the next load.
            form.setColor(note != null ? FormView.PLACMENT_OCCUPY : FormView.PLACMENT_FREE);
            form.setPeople(note != null ? note.nPeople : 0);
            form.invalidate();
        }
    }

    /**
     * A place's own sale method wins; zero or less falls back to the room's, which may itself be
     * 0. A place with 5 gives 5, a place with 0 in a room with 3 gives 3.
     */
    private long getSaleMethodFor(FormView form) {
        long idSaleMethod = form.getIdSaleMethod();
        if (idSaleMethod <= 0 && currentRoom != null)
            idSaleMethod = currentRoom.idSaleMethod;
        return idSaleMethod;
    }

    /**
     * Opens the table's note, or starts a note on the table.
     */
    private void openTable(FormView form) {
        // An existing note comes first: a blocked note is refused, a PAYABLE note opens
        // MovementActivity with EDIT_MODE 1, and any other note opens TakeNoteActivity with its
        // sale method.
        NoteTicket note = notesByTable.get(form.getnTable());
        if (note != null) {
            if (note.blocked) {
                AlertView.showError(R.string.screens_error_used_note, this);
                return;
            }
            Intent intent;
            if (note.getLevel() == NoteTicket.PAYABLE) {
                intent = new Intent(this, MovementActivity.class);
                intent.putExtra("NOTE", note.getIdNote());
                intent.putExtra("EDIT_MODE", 1);
            } else {
                intent = new Intent(this, TakeNoteActivity.class);
                intent.putExtra("NOTE", note.getIdNote());
                intent.putExtra("SALE_METHOD", note.getSaleMethod().getId());
            }
            startActivity(intent);
            return;
        }
        // Starting a note needs an opened service, unless this device is an active multi-POS
        // client.
        if (!MultiPosClientService.isMultiposClientActive(this) && !ServiceManager.getInstance().hasServiceOpened()) {
            AlertView.showError(R.string.screens_error_open_service, this);
            return;
        }
        // When the orderables are empty, openTable is called again for the same place from the
        // task's onSuccess.
        if (MyApplication.getInstance().isEmptyOrderables()) {
            new InitOrderablesTask(this) {
                @Override
                public void onSuccess() {
                    openTable(form);
                }
            };
            return;
        }
        // The sale method comes from the place or its room; when none is found under that id, the
        // user picks one.
        SaleMethod saleMethod = MyApplication.getInstance().getDatabase().saleMethodHelper.get(getSaleMethodFor(form));
        if (saleMethod != null)
            startNote(saleMethod, form.getnTable());
        else
            chooseSaleMethod(chosen -> startNote(chosen, form.getnTable()));
    }

    /**
     * Starts TakeNoteActivity for a new note with an undefined client and the tapped table as its
     * only location; the ArrayList<Integer> travels as a Serializable extra.
     */
    private void startNote(SaleMethod saleMethod, int table) {
        Intent intent = new Intent(this, TakeNoteActivity.class);
        intent.putExtra("SALE_METHOD", saleMethod.getId());
        intent.putExtra("CLIENT", (long) Client.UNDEFINED_ID);
        ArrayList<Integer> locations = new ArrayList<>();
        locations.add(table);
        intent.putExtra("LOCATIONS", locations);
        startActivity(intent);
    }

    // ------------------------------------------------------------------------------------------
    // DragView.OnFormListener
    // ------------------------------------------------------------------------------------------

    @Override
    public void onFormClick(FormView form) {
        // In edit mode a tap does nothing here; the place menu comes from a long click.
        if (editMode) {
            return;
        }
        // Decorations ignore taps in the service view.
        if (form.getnTable() <= 0)
            return;
        // While a booking is being placed, a tap adds the table to its locations and repaints the
        // selection instead of opening a note.
        if (bookingPlacement.isEnabled()) {
            bookingPlacement.addLocation(form.getnTable());
            bookingPlacement.refreshSelected(dragView.getForms());
            return;
        }
        openTable(form);
    }

    @Override
    public void onFormLongClick(FormView form) {
        if (editMode)
            showPlaceMenu(form);
    }

    @Override
    public void onFormMoved(FormView form) {
        // Any drag marks the room as needing a store.
        roomChanged = true;
    }

    // ------------------------------------------------------------------------------------------
    // Bookings
    // ------------------------------------------------------------------------------------------

    private void toggleBookings() {
        // Hiding ends any placement, clears the table selection and the list, then repaints so
        // tables drop their bookings; showing fetches today's bookings.
        if (bookingPanel.getVisibility() == View.VISIBLE) {
            bookingPanel.setVisibility(View.GONE);
            bookingPlacement.setEnabled(false);
            bookingPlacement.clear(dragView.getForms());
            bookings.clear();
            showBookingsOnForms();
        } else {
            bookingPanel.setVisibility(View.VISIBLE);
            loadBookings();
        }
    }

    private void loadBookings() {
        JSONObject params = new JSONObject();
        // Both bounds are today in the device's time zone as yyyy-MM-dd; Locale.ROOT keeps the
        // digits ASCII whatever the device language.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
        try {
            params.put("from_date", today);
            params.put("to_date", today);
        } catch (JSONException e) {
            // If a put fails, the request still goes out with the parameters set before it.
            Debug.e(TAG, "JSONException " + e.getMessage());
        }
        new ApiFulleAppsAsyncTask(this) {
            @Override
            public void onSuccess(JSONObject result) {
                // The list is replaced, not extended, so repeated loads do not duplicate bookings;
                // an entry that fails to parse is logged and skipped.
                bookings.clear();
                JSONArray list = result != null ? result.optJSONArray("list") : null;
                if (list != null) {
                    for (int i = 0; i < list.length(); i++) {
                        try {
                            bookings.add(new Booking(list.getJSONObject(i).toString()));
                        } catch (JSONException e) {
                            Debug.e(TAG, "JSONException " + e.getMessage());
                        }
                    }
                }
                bookingAdapter.clearAllItems();
                bookingAdapter.addAllItems(bookings);
                bookingAdapter.notifyDataSetChanged();
                ((TextView) findViewById(R.id.bookingsTitle)).setText(getString(R.string.screens_bookings_today, bookings.size()));
                // Repainting here makes the tables follow the freshly loaded list.
                showBookingsOnForms();
            }

            @Override
            public void onError() {
                AlertView.showError(R.string.screens_error_network, DragActivity.this);
            }
        }.executeRoutine(new ApiFulleApps(this).getBookings(params), new ProgressDialog(this, getString(R.string.screens_in_progress)));
    }

    /**
     * While the bookings are shown, each table lists the day's bookings placed on it.
     */
    private void showBookingsOnForms() {
        // With the panel hidden each table's bookings are reset. With it shown each table is
        // started again and given every booking not cancelled whose locations hold its number.
        boolean shown = bookingPanel.getVisibility() == View.VISIBLE;
        for (FormView form : dragView.getForms()) {
            if (form.getnTable() <= 0)
                continue;
            if (!shown) {
                form.resetBookings();
            } else {
                form.initBooking(true);
                for (Booking booking : bookings) {
                    JSONArray locations = booking.optJSONArray("locations");
                    // Bookings without locations, or cancelled ones, are not drawn.
                    if (locations == null || booking.isCancelled())
                        continue;
                    for (int i = 0; i < locations.length(); i++) {
                        // break stops at the first match, so a booking listing a table twice is
                        // added to it once.
                        if (locations.optInt(i) == form.getnTable()) {
                            form.addBooking(booking);
                            break;
                        }
                    }
                }
            }
            form.invalidate();
        }
    }

    /**
     * From the booking list: the booking's tables are chosen on the plan, then saved with the
     * button.
     */
    public void placeBooking(Booking booking) {
        // Enabling placement sends later table taps to the placement branch of onFormClick, and
        // refreshSelected repaints the plan's selection for this booking.
        bookingPlacement.setBookingSelected(booking);
        bookingPlacement.setEnabled(true);
        bookingPlacement.refreshSelected(dragView.getForms());
        Toast.makeText(this, R.string.screens_place_booking_help, Toast.LENGTH_LONG).show();
    }

    private void savePlacement() {
        // Pressing the button does nothing until a booking has been chosen for placing.
        Booking booking = bookingPlacement.getBookingSelected();
        if (booking == null)
            return;
        // The locations are copied, so taps made while the request runs change neither what is
        // sent nor what is stored on success.
        ArrayList<Integer> locations = new ArrayList<>(bookingPlacement.getLocations());
        JSONObject level = booking.optJSONObject("booking_level");
        // The booking keeps its current level id and only its locations change; a booking without
        // booking_level sends level 0.
        long idLevel = level != null ? level.optLong("id", 0) : 0;
        try {
            new UpdateDataLevelTask(this, booking.getId(), idLevel, "", UpdateDataLevelTask.TYPE_BOOKING, 0, locations) {
                @Override
                public void onPostRequest(JSONObject data, int affectedRows) {
                    // A null answer leaves placement on with its tables, so the button can be
                    // pressed again.
                    if (data == null)
                        return;
                    try {
                        // The local booking gets the same locations, so the list and the plan show
                        // the placement without reloading.
                        booking.put("locations", new JSONArray(locations));
                    } catch (JSONException e) {
                        Debug.e(TAG, "JSONException " + e.getMessage());
                    }
                    bookingPlacement.setEnabled(false);
                    bookingPlacement.clear(dragView.getForms());
                    bookingAdapter.notifyDataSetChanged();
                    showBookingsOnForms();
                }
            }.execute();
        } catch (JSONException e) {
            Debug.e(TAG, "JSONException " + e.getMessage());
        }
    }

    /**
     * From the booking list: the booking is edited beside the plan.
     */
    public void swipeCreateModifyBooking(Booking booking) {
        // The panel is shown first; when the dialog's view is destroyed, the lifecycle callback
        // from onCreate refreshes the list and the tables.
        if (bookingPanel.getVisibility() != View.VISIBLE)
            toggleBookings();
        new CreateBookingDialog(booking).show(getSupportFragmentManager(), "CreateBookingDialog");
    }

    /**
     * From the booking list: the clients have arrived; the booking is finished and a note opens on
     * its tables.
     */
    public void createNoteFromBooking(Booking booking) {
        // Unlike openTable, there is no multi-POS exception here: an opened service is always
        // required.
        if (!ServiceManager.getInstance().hasServiceOpened()) {
            AlertView.showError(R.string.screens_error_open_service, this);
            return;
        }
        try {
            new UpdateDataLevelTask(this, booking.getId(), Booking.FINISHED, "", UpdateDataLevelTask.TYPE_BOOKING) {
                @Override
                public void onPostRequest(JSONObject data, int affectedRows) {
                    // Only an answer that changed exactly one row goes on to create a note.
                    if (data == null || affectedRows != 1)
                        return;
                    // The list is reloaded so the finished booking shows its new level, while the
                    // note is made from the booking object already held.
                    loadBookings();
                    SaleMethod saleMethod = null;
                    JSONArray locations = booking.optJSONArray("locations");
                    // The sale method comes from the place of the booking's first table on the
                    // plan shown; no locations, a table not on this plan or an unknown sale method
                    // lead to the choice dialog.
                    if (locations != null && locations.length() > 0) {
                        for (FormView form : dragView.getForms()) {
                            if (form.getnTable() == locations.optInt(0)) {
                                saleMethod = MyApplication.getInstance().getDatabase().saleMethodHelper.get(getSaleMethodFor(form));
                                break;
                            }
                        }
                    }
                    if (saleMethod != null)
                        openBookingNote(booking, saleMethod);
                    else
                        chooseSaleMethod(chosen -> openBookingNote(booking, chosen));
                }
            }.execute();
        } catch (JSONException e) {
            Debug.e(TAG, "JSONException " + e.getMessage());
        }
    }

    /**
     * The note built from the booking is inserted and, on success, opened in TakeNoteActivity with
     * the id and sale method of the note returned.
     */
    private void openBookingNote(Booking booking, SaleMethod saleMethod) {
        NoteTicket note = booking.createNote(this, saleMethod);
        new InsertNoteTask(getProgressDialog(), false) {
            @Override
            public void onSuccess(NoteTicket noteTicket) {
                Intent intent = new Intent(DragActivity.this, TakeNoteActivity.class);
                intent.putExtra("NOTE", noteTicket.getIdNote());
                intent.putExtra("SALE_METHOD", noteTicket.getSaleMethod().getId());
                startActivity(intent);
            }

            @Override
            public void onError() {
                Toast.makeText(getApplicationContext(), R.string.screens_error_retry, Toast.LENGTH_LONG).show();
            }
        }.launch(this, note);
    }

    @Override
    public void onRowClicked(int position) {
        bookingAdapter.contextualMenu(bookingAdapter.getPosition(position), this);
    }

    @Override
    public void onRowLongClicked(int position) {
        // A long click only toggles the row's selection in the adapter.
        bookingAdapter.toggleSelection(position);
    }

    @Override
    public void onLevelChange() {
        // A level changed from the list reloads today's bookings, which also repaints the tables.
        loadBookings();
    }

    // ------------------------------------------------------------------------------------------
    // Menu
    // ------------------------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        createResponsiveOptionsMenu(menu, R.menu.menu_drag);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs after each invalidateOptionsMenu, which loadRooms and selectRoom call, so the items
        // follow the current room. Bookings also need the RESERVE_GESTION option of the merchant
        // account.
        boolean hasRoom = currentRoom != null;
        setVisible(menu, R.id.menu_bookings, !editMode && hasRoom && MerchantAccount.Companion.getInstance().hasOption("RESERVE_GESTION"));
        setVisible(menu, R.id.menu_refresh, !editMode);
        setVisible(menu, R.id.menu_new_placement, editMode && hasRoom);
        setVisible(menu, R.id.menu_new_decor, editMode && hasRoom);
        setVisible(menu, R.id.menu_save, editMode && hasRoom);
        setVisible(menu, R.id.menu_new_room, editMode);
        setVisible(menu, R.id.menu_import, editMode);
        setVisible(menu, R.id.menu_delete_room, editMode && hasRoom);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items missing from the inflated menu are skipped.
     */
    private static void setVisible(Menu menu, int id, boolean visible) {
        MenuItem item = menu.findItem(id);
        if (item != null)
            item.setVisible(visible);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up goes through onBackPressed, so unsaved drawings are asked about there too.
            onBackPressed();
        } else if (id == R.id.menu_bookings) {
            toggleBookings();
        } else if (id == R.id.menu_refresh) {
            // Refresh reloads notes, and reloads bookings only while their panel is shown.
            loadNotes();
            if (bookingPanel.getVisibility() == View.VISIBLE)
                loadBookings();
        } else if (id == R.id.menu_new_placement) {
            showNewPlaceMenu();
        } else if (id == R.id.menu_new_decor) {
            showNewDecorMenu();
        } else if (id == R.id.menu_save) {
            // Saving sends the room to the back office, whereas a tab change only stores it on the
            // device.
            storeRoom(true);
        } else if (id == R.id.menu_new_room) {
            newRoom();
        } else if (id == R.id.menu_import) {
            showImportMenu();
        } else if (id == R.id.menu_delete_room) {
            showDeleteMenu();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Rooms are imported either from the account's list or by a code typed in a prompt; a blank
     * code is refused and no request is made.
     */
    private void showImportMenu() {
        ArrayList<MyListDialog.MyListOption> options = new ArrayList<>();
        options.add(new MyListDialog.MyListOption(ListDialogItem.ROOM_PLAN_IMPORT_LIST, getString(R.string.screens_import_room_list), null, null));
        options.add(new MyListDialog.MyListOption(ListDialogItem.ROOM_PLAN_IMPORT_CODE, getString(R.string.screens_import_room_code), null, null));
        MyListDialog dialog = new MyListDialog(this, options) {
            @Override
            public void onListItemClick(ListDialogItem item) {
                if (item == ListDialogItem.ROOM_PLAN_IMPORT_LIST) {
                    importRooms(new ApiFulleApps(DragActivity.this).getRoomPlans());
                } else if (item == ListDialogItem.ROOM_PLAN_IMPORT_CODE) {
                    new PromptDialog(DragActivity.this, R.string.screens_import_room_code, "", InputType.TYPE_CLASS_TEXT, 0) {
                        @Override
                        public boolean onOkClicked(String input, boolean checked) {
                            if (input.trim().isEmpty())
                                return false;
                            importRooms(new ApiFulleApps(DragActivity.this).getRoomPlanByCode(input.trim()));
                            return true;
                        }
                    }.show();
                }
            }

            @Override
            public void onListItemClick(int id) {
            }
        };
        dialog.setTitle(getString(R.string.screens_import_room));
        dialog.show();
    }

    /**
     * The two options map to deleteRoom's forever flag; any item other than
     * ROOM_PLAN_DELETE_FOREVER removes the room from the device only.
     */
    private void showDeleteMenu() {
        ArrayList<MyListDialog.MyListOption> options = new ArrayList<>();
        options.add(new MyListDialog.MyListOption(ListDialogItem.ROOM_PLAN_DELETE_DEVICE, getString(R.string.screens_delete_room_device), null, null));
        options.add(new MyListDialog.MyListOption(ListDialogItem.ROOM_PLAN_DELETE_FOREVER, getString(R.string.screens_delete_room_forever), null, null));
        MyListDialog dialog = new MyListDialog(this, options) {
            @Override
            public void onListItemClick(ListDialogItem item) {
                deleteRoom(item == ListDialogItem.ROOM_PLAN_DELETE_FOREVER);
            }

            @Override
            public void onListItemClick(int id) {
            }
        };
        dialog.setTitle(currentRoom != null ? currentRoom.name : null);
        dialog.show();
    }

    /**
     * A drawn room not saved is offered to be sent before leaving.
     */
    @Override
    public void onBackPressed() {
        // Saving sends the room and closes the screen once the back office answers, whatever the
        // answer; discarding closes at once and the unsent edits are lost, though edits already
        // stored on a tab change stay on the device.
        if (editMode && roomChanged) {
            new ConfirmDialog(R.string.screens_save, R.string.screens_discard, getString(R.string.screens_room_plan_edit), getString(R.string.screens_save_room_confirm), this) {
                @Override
                public void onValid() {
                    storeRoom(true, true);
                }

                @Override
                public void onCancel() {
                    finish();
                }
            }.show();
            return;
        }
        // In the service view, or with nothing pending, back works as usual.
        super.onBackPressed();
    }
}
