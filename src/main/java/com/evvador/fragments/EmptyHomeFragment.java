package com.evvador.fragments;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.evvador.R;
import com.evvador.activities.DragActivity;
import com.evvador.activities.HomeActivity;
import com.evvador.database.CashFundHelper;
import com.evvador.database.RoomHelper;
import com.evvador.datas.LicenceManager;
import com.evvador.datas.SaleMethod;
import com.evvador.datas.SaleMethodIcon;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.datas.clients.Client;
import com.evvador.multipos.MultiPosClientService;
import com.evvador.utility.Debug;
import com.evvador.utility.ItemFilledButton;
import com.evvador.utility.MyApplication;
import com.evvador.utility.StockUtility;

import java.util.List;

/**
 * The first page of the home screen: one button per sale method to start a note, the room plan
 * when the device has rooms, and shortcuts to the data screens (their android:onClick calls the
 * matching l* method of HomeActivity).
 */
public class EmptyHomeFragment extends Fragment {

    public static final String TAG = "EmptyHomeFragment";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_empty_home, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initWidgets();
    }

    /**
     * Rebuilds the page from the current sale methods, options and mode; Home calls it on every
     * resume. Does nothing before the view exists.
     */
    public void initWidgets() {
        View view = getView();
        if (view == null || !(getActivity() instanceof HomeActivity))
            return;
        HomeActivity home = (HomeActivity) getActivity();

        addSaleMethodButtons(home, view.findViewById(R.id.layoutSaleMethods));

        View roomPlan = view.findViewById(R.id.buttonRoomPlan);
        roomPlan.setVisibility(hasRooms() && LicenceManager.hasRoomPlanMangement(home) ? View.VISIBLE : View.GONE);
        roomPlan.setOnClickListener(v -> startActivity(new Intent(home, DragActivity.class)));

        // A multi-till client has no clients nor cash flow, as in the drawer.
        boolean client = MultiPosClientService.isMultiposClientActive(home);
        view.findViewById(R.id.buttonClients).setVisibility(client ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.buttonCashflow).setVisibility(!client && CashFundHelper.isEnable(home) ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.buttonStock).setVisibility(StockUtility.isEnabledLocal(home) || MerchantAccount.Companion.getInstance().hasStockOption() ? View.VISIBLE : View.GONE);
    }

    /**
     * One button per sale method enabled in billing, each starting a note without client.
     */
    static void addSaleMethodButtons(HomeActivity home, LinearLayout layout) {
        layout.removeAllViews();
        List<SaleMethod> saleMethods = MyApplication.getInstance().getDatabase().saleMethodHelper.getEnabledInBilling();
        for (SaleMethod saleMethod : saleMethods) {
            ItemFilledButton button = new ItemFilledButton(home, saleMethod.getName(),
                    SaleMethodIcon.INSTANCE.getIconForName(saleMethod.getName()), getColor(home, saleMethod),
                    () -> home.launchOrderActivity(saleMethod, Client.UNDEFINED_ID));
            button.getBtnView().getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            layout.addView(button.getRootView());
        }
    }

    private static int getColor(HomeActivity home, SaleMethod saleMethod) {
        try {
            if (saleMethod.getColor() != null && !saleMethod.getColor().isEmpty())
                return Color.parseColor(saleMethod.getColor());
        } catch (IllegalArgumentException e) {
            Debug.e(TAG, "IllegalArgumentException " + e.getMessage());
        }
        return home.getResources().getColor(R.color.screens_sale_method_default);
    }

    private static boolean hasRooms() {
        return DatabaseUtils.queryNumEntries(MyApplication.getInstance().getDatabase().myDataBase, RoomHelper.TABLE) > 0;
    }
}
