/*
 * Resolves view bindings for this module's layouts and translates between binding ids, tag strings
 * and layout resource ids. A layout resource id is first turned into a small local number through
 * INTERNAL_LAYOUT_ID_LOOKUP. The root view's tag is then checked against the expected
 * "layout/<name>_0" string before the matching binding class is built. Two lookup tables answer
 * the reverse queries: binding-variable ids to names, which must mirror BR, and tag strings to
 * layout ids. collectDependencies returns two further mapper instances. Every table is filled once
 * in a static initializer and only read afterwards.
 */
package com.evvador;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.evvador.databinding.ActivityMyDatasInformationsBindingImpl;
import com.evvador.databinding.AdapterClientBindingImpl;
import com.evvador.databinding.CreateBarcodeFragmentBindingImpl;
import com.evvador.databinding.CreateBookingFragmentBindingImpl;
import com.evvador.databinding.DialogTransactionPaymentBindingImpl;
import com.evvador.databinding.EditGloryConfigurationFragmentBindingImpl;
import com.evvador.databinding.FragmentAdvancePaymentBindingImpl;
import com.evvador.databinding.FragmentEditClientGeneralBindingImpl;
import com.evvador.databinding.FragmentEditGloryBindingImpl;
import com.evvador.databinding.ItemHistoricAssetFragmentAdapterBindingImpl;
import com.evvador.databinding.ItemHistoricAssetFragmentBindingImpl;
import com.evvador.databinding.LayoutEditProductBindingImpl;
import com.evvador.databinding.OptionPrintBarcodeFragmentBindingImpl;
import com.evvador.databinding.PrinterAdapterBindingImpl;
import com.evvador.databinding.PromptDoubleDialogBindingImpl;
import com.evvador.databinding.SelectCustomerGehoDialogBindingImpl;
import com.evvador.databinding.SelectCustomerHotelloDialogBindingImpl;
import com.evvador.databinding.TransferHotelInvoiceDialogBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local numbers run from 1 to 18, and 0 stays unused. SparseIntArray.get returns 0 for a missing
   * key, and getDataBinder treats 0 as a layout this mapper does not handle.
   */
  private static final int LAYOUT_ACTIVITYMYDATASINFORMATIONS = 1;

  private static final int LAYOUT_ADAPTERCLIENT = 2;

  private static final int LAYOUT_CREATEBARCODEFRAGMENT = 3;

  private static final int LAYOUT_CREATEBOOKINGFRAGMENT = 4;

  private static final int LAYOUT_DIALOGTRANSACTIONPAYMENT = 5;

  private static final int LAYOUT_EDITGLORYCONFIGURATIONFRAGMENT = 6;

  private static final int LAYOUT_FRAGMENTADVANCEPAYMENT = 7;

  private static final int LAYOUT_FRAGMENTEDITCLIENTGENERAL = 8;

  private static final int LAYOUT_FRAGMENTEDITGLORY = 9;

  private static final int LAYOUT_ITEMHISTORICASSETFRAGMENT = 10;

  private static final int LAYOUT_ITEMHISTORICASSETFRAGMENTADAPTER = 11;

  private static final int LAYOUT_LAYOUTEDITPRODUCT = 12;

  private static final int LAYOUT_OPTIONPRINTBARCODEFRAGMENT = 13;

  private static final int LAYOUT_PRINTERADAPTER = 14;

  private static final int LAYOUT_PROMPTDOUBLEDIALOG = 15;

  private static final int LAYOUT_SELECTCUSTOMERGEHODIALOG = 16;

  private static final int LAYOUT_SELECTCUSTOMERHOTELLODIALOG = 17;

  private static final int LAYOUT_TRANSFERHOTELINVOICEDIALOG = 18;

  /**
   * Maps each R.layout id to its local number. It is sized for the 18 entries put below and is
   * filled once when the class is initialized.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(18);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_my_datas_informations, LAYOUT_ACTIVITYMYDATASINFORMATIONS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.adapter_client, LAYOUT_ADAPTERCLIENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.create_barcode_fragment, LAYOUT_CREATEBARCODEFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.create_booking_fragment, LAYOUT_CREATEBOOKINGFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_transaction_payment, LAYOUT_DIALOGTRANSACTIONPAYMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.edit_glory_configuration_fragment, LAYOUT_EDITGLORYCONFIGURATIONFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_advance_payment, LAYOUT_FRAGMENTADVANCEPAYMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_edit_client_general, LAYOUT_FRAGMENTEDITCLIENTGENERAL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_edit_glory, LAYOUT_FRAGMENTEDITGLORY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_historic_asset_fragment, LAYOUT_ITEMHISTORICASSETFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_historic_asset_fragment_adapter, LAYOUT_ITEMHISTORICASSETFRAGMENTADAPTER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.layout_edit_product, LAYOUT_LAYOUTEDITPRODUCT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.option_print_barcode_fragment, LAYOUT_OPTIONPRINTBARCODEFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.printer_adapter, LAYOUT_PRINTERADAPTER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.prompt_double_dialog, LAYOUT_PROMPTDOUBLEDIALOG);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.select_customer_geho_dialog, LAYOUT_SELECTCUSTOMERGEHODIALOG);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.select_customer_hotello_dialog, LAYOUT_SELECTCUSTOMERHOTELLODIALOG);
    // The galvivan_invoice_dialog layout is keyed to LAYOUT_TRANSFERHOTELINVOICEDIALOG, which
    // builds TransferHotelInvoiceDialogBindingImpl. Its tag check and the tag table also use the
    // galvivan name.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.galvivan_invoice_dialog, LAYOUT_TRANSFERHOTELINVOICEDIALOG);
  }

  /**
   * Builds the binding for a single-root layout. A layout id missing from the table gives local
   * number 0 and a null result; a known one requires the root view's tag to name the same layout
   * with the _0 suffix. For example, R.layout.printer_adapter looks up 14 and selects
   * LAYOUT_PRINTERADAPTER. It returns a PrinterAdapterBindingImpl only when the tag is exactly
   * "layout/printer_adapter_0"; any other tag raises IllegalArgumentException naming the layout
   * and the tag received.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // The tag is checked before the switch. A view of a known layout that has no tag therefore
      // fails with RuntimeException rather than returning null.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Each case pairs one local number with one binding class. Java switch semantics make the
      // order of the cases irrelevant to which one runs.
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYMYDATASINFORMATIONS: {
          // equals is called on the literal, so a tag that is not a String simply fails the match
          // and falls through to the exception below.
          if("layout/activity_my_datas_informations_0".equals(tag)) {
            return new ActivityMyDatasInformationsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_my_datas_informations is invalid. Received: " + tag);
        }
        case  LAYOUT_ADAPTERCLIENT: {
          if("layout/adapter_client_0".equals(tag)) {
            return new AdapterClientBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for adapter_client is invalid. Received: " + tag);
        }
        case  LAYOUT_CREATEBARCODEFRAGMENT: {
          if("layout/create_barcode_fragment_0".equals(tag)) {
            return new CreateBarcodeFragmentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for create_barcode_fragment is invalid. Received: " + tag);
        }
        case  LAYOUT_CREATEBOOKINGFRAGMENT: {
          if("layout/create_booking_fragment_0".equals(tag)) {
            return new CreateBookingFragmentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for create_booking_fragment is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGTRANSACTIONPAYMENT: {
          if("layout/dialog_transaction_payment_0".equals(tag)) {
            return new DialogTransactionPaymentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_transaction_payment is invalid. Received: " + tag);
        }
        case  LAYOUT_EDITGLORYCONFIGURATIONFRAGMENT: {
          if("layout/edit_glory_configuration_fragment_0".equals(tag)) {
            return new EditGloryConfigurationFragmentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for edit_glory_configuration_fragment is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTADVANCEPAYMENT: {
          if("layout/fragment_advance_payment_0".equals(tag)) {
            return new FragmentAdvancePaymentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_advance_payment is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTEDITCLIENTGENERAL: {
          if("layout/fragment_edit_client_general_0".equals(tag)) {
            return new FragmentEditClientGeneralBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_edit_client_general is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTEDITGLORY: {
          if("layout/fragment_edit_glory_0".equals(tag)) {
            return new FragmentEditGloryBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_edit_glory is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMHISTORICASSETFRAGMENT: {
          if("layout/item_historic_asset_fragment_0".equals(tag)) {
            return new ItemHistoricAssetFragmentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_historic_asset_fragment is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMHISTORICASSETFRAGMENTADAPTER: {
          if("layout/item_historic_asset_fragment_adapter_0".equals(tag)) {
            return new ItemHistoricAssetFragmentAdapterBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_historic_asset_fragment_adapter is invalid. Received: " + tag);
        }
        case  LAYOUT_LAYOUTEDITPRODUCT: {
          if("layout/layout_edit_product_0".equals(tag)) {
            return new LayoutEditProductBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for layout_edit_product is invalid. Received: " + tag);
        }
        case  LAYOUT_OPTIONPRINTBARCODEFRAGMENT: {
          if("layout/option_print_barcode_fragment_0".equals(tag)) {
            return new OptionPrintBarcodeFragmentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for option_print_barcode_fragment is invalid. Received: " + tag);
        }
        case  LAYOUT_PRINTERADAPTER: {
          if("layout/printer_adapter_0".equals(tag)) {
            return new PrinterAdapterBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for printer_adapter is invalid. Received: " + tag);
        }
        case  LAYOUT_PROMPTDOUBLEDIALOG: {
          if("layout/prompt_double_dialog_0".equals(tag)) {
            return new PromptDoubleDialogBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for prompt_double_dialog is invalid. Received: " + tag);
        }
        case  LAYOUT_SELECTCUSTOMERGEHODIALOG: {
          if("layout/select_customer_geho_dialog_0".equals(tag)) {
            return new SelectCustomerGehoDialogBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for select_customer_geho_dialog is invalid. Received: " + tag);
        }
        case  LAYOUT_SELECTCUSTOMERHOTELLODIALOG: {
          if("layout/select_customer_hotello_dialog_0".equals(tag)) {
            return new SelectCustomerHotelloDialogBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for select_customer_hotello_dialog is invalid. Received: " + tag);
        }
        case  LAYOUT_TRANSFERHOTELINVOICEDIALOG: {
          if("layout/galvivan_invoice_dialog_0".equals(tag)) {
            return new TransferHotelInvoiceDialogBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for galvivan_invoice_dialog is invalid. Received: " + tag);
        }
      }
    }
    // Reached only when the layout id is not in INTERNAL_LAYOUT_ID_LOOKUP. Every one of the 18
    // cases above either returns a binding or throws.
    return null;
  }

  /**
   * Variant for layouts inflated into several root views. A null or empty array yields null. For a
   * known layout, the only work done is requiring a tag on the first view, and null is returned
   * afterwards too, so no binding is ever built from an array here.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only views[0] is inspected; tags on the remaining views are not read.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  /**
   * Turns a root tag back into its R.layout id through InnerLayoutIdLookup, so
   * "layout/adapter_client_0" gives R.layout.adapter_client. A null tag, or one not in the table,
   * gives 0, the same not-found value that INTERNAL_LAYOUT_ID_LOOKUP uses.
   */
  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    // The null test guards the unboxing, because HashMap.get returns null for an unknown tag.
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * Returns the variable name for a binding id: 43 gives "name" and 68 gives "quantityToPrint". An
   * id with no entry, such as 69, gives null, because SparseArray.get without a default returns
   * null.
   */
  @Override
  public String convertBrIdToString(int localId) {
    // The first call here initializes InnerBrLookup and runs its static block, so the name table
    // is built only once names are requested.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  /**
   * Lists the mappers paired with this one: the library's base-adapters mapper and the one in
   * com.lornerex. Each call creates new instances of both.
   */
  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new com.lornerex.DataBinderMapperImpl());
    return result;
  }

  /**
   * Holds binding ids 0 through 68 against their names. Each key must equal the BR constant of the
   * same name, so a variable added to BR needs a matching put here. As a nested static class, it
   * is initialized on first access to sKeys rather than together with the outer class.
   */
  private static class InnerBrLookup {
    /**
     * The capacity is only a size hint; the SparseArray grows to hold all 69 keys put below.
     */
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
      // quantityToPrint is put last with key 68, matching BR, where it also follows website.
      sKeys.put(68, "quantityToPrint");
    }
  }

  /**
   * Reverse of the tag checks in getDataBinder: each key is the exact tag string a root view of
   * that layout carries, mapped to its R.layout id. Its 18 entries cover the same layouts as
   * INTERNAL_LAYOUT_ID_LOOKUP, and like InnerBrLookup it is filled only on first use.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(18);

    static {
      sKeys.put("layout/activity_my_datas_informations_0", R.layout.activity_my_datas_informations);
      sKeys.put("layout/adapter_client_0", R.layout.adapter_client);
      sKeys.put("layout/create_barcode_fragment_0", R.layout.create_barcode_fragment);
      sKeys.put("layout/create_booking_fragment_0", R.layout.create_booking_fragment);
      sKeys.put("layout/dialog_transaction_payment_0", R.layout.dialog_transaction_payment);
      sKeys.put("layout/edit_glory_configuration_fragment_0", R.layout.edit_glory_configuration_fragment);
      sKeys.put("layout/fragment_advance_payment_0", R.layout.fragment_advance_payment);
      sKeys.put("layout/fragment_edit_client_general_0", R.layout.fragment_edit_client_general);
      sKeys.put("layout/fragment_edit_glory_0", R.layout.fragment_edit_glory);
      sKeys.put("layout/item_historic_asset_fragment_0", R.layout.item_historic_asset_fragment);
      sKeys.put("layout/item_historic_asset_fragment_adapter_0", R.layout.item_historic_asset_fragment_adapter);
      sKeys.put("layout/layout_edit_product_0", R.layout.layout_edit_product);
      sKeys.put("layout/option_print_barcode_fragment_0", R.layout.option_print_barcode_fragment);
      sKeys.put("layout/printer_adapter_0", R.layout.printer_adapter);
      sKeys.put("layout/prompt_double_dialog_0", R.layout.prompt_double_dialog);
      sKeys.put("layout/select_customer_geho_dialog_0", R.layout.select_customer_geho_dialog);
      sKeys.put("layout/select_customer_hotello_dialog_0", R.layout.select_customer_hotello_dialog);
      sKeys.put("layout/galvivan_invoice_dialog_0", R.layout.galvivan_invoice_dialog);
    }
  }
}
