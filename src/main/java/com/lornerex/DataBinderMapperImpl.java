package com.lornerex;

import android.util.SparseArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.List;

/**
 * Mapper of the lornerex module. The module has no data-bound layout, so no layout id or tag is
 * resolved here; it only names the module's binding ids.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    return 0;
  }

  @Override
  public String convertBrIdToString(int localId) {
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Mirrors com.lornerex.BR.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(68);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "action");
      sKeys.put(2, "activated");
      sKeys.put(3, "address");
      sKeys.put(4, "administration");
      sKeys.put(5, "advancePaymentRecyclerAdapter");
      sKeys.put(6, "amountCoinInserted");
      sKeys.put(7, "assetIsGiftCard");
      sKeys.put(8, "booking");
      sKeys.put(9, "cashlessClient");
      sKeys.put(10, "category");
      sKeys.put(11, "city");
      sKeys.put(12, "civility");
      sKeys.put(13, "client");
      sKeys.put(14, "connected");
      sKeys.put(15, "coordinates");
      sKeys.put(16, "createBarcode");
      sKeys.put(17, "creditAmount");
      sKeys.put(18, "creditFidelityAmount");
      sKeys.put(19, "description");
      sKeys.put(20, "dialogTransaction");
      sKeys.put(21, "enableMarketing");
      sKeys.put(22, "enableOrder");
      sKeys.put(23, "errorData");
      sKeys.put(24, "errorMessage");
      sKeys.put(25, "fidelityPoints");
      sKeys.put(26, "firstName");
      sKeys.put(27, "fragmentBinding");
      sKeys.put(28, "hotelBooking");
      sKeys.put(29, "idClientAccount");
      sKeys.put(30, "ip");
      sKeys.put(31, "isModifyBooking");
      sKeys.put(32, "isSupplier");
      sKeys.put(33, "lastName");
      sKeys.put(34, "log");
      sKeys.put(35, "mail");
      sKeys.put(36, "mandatoryClient");
      sKeys.put(37, "merchantAccount");
      sKeys.put(38, "message");
      sKeys.put(39, "mobile");
      sKeys.put(40, "modelToSave");
      sKeys.put(41, "solvovex");
      sKeys.put(42, "naf");
      sKeys.put(43, "name");
      sKeys.put(44, "nameProduct");
      sKeys.put(45, "noData");
      sKeys.put(46, "optionPrintBarcode");
      sKeys.put(47, "originId");
      sKeys.put(48, "phone");
      sKeys.put(49, "pointOfSale");
      sKeys.put(50, "postalCode");
      sKeys.put(51, "printName");
      sKeys.put(52, "printer");
      sKeys.put(53, "product");
      sKeys.put(54, "quantityAvailableBooking");
      sKeys.put(55, "quantityString");
      sKeys.put(56, "reference");
      sKeys.put(57, "request");
      sKeys.put(58, "secondaryMail");
      sKeys.put(59, "selectPrice");
      sKeys.put(60, "sendBy");
      sKeys.put(61, "shortName");
      sKeys.put(62, "siret");
      sKeys.put(63, "society");
      sKeys.put(64, "timeout");
      sKeys.put(65, "tva");
      sKeys.put(66, "types");
      sKeys.put(67, "website");
    }
  }
}
