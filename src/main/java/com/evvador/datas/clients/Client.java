/*
 * Holds one customer or supplier record that data binding watches: setters that call
 * notifyPropertyChanged refresh bound views, while the others (postal code, country, address,
 * credit amounts, fidelity points, ids) change the field silently. A record is built from a JSON
 * object by the JSON constructor, which passes the common fields to the field constructor and then
 * fills balances, flags and phone countries. toJSON writes most fields back under the same keys,
 * but sends the birth date as separate birth_day, birth_month and birth_year values and leaves out
 * the balances. The birth date is kept as a "yyyy-MM-dd" string and split into day, month and year
 * by buildBirthFields, while buildBirthDate joins them back. Display helpers pick the company name
 * or the personal names according to category.
 */
package com.evvador.datas.clients;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.BaseObservable;
import androidx.databinding.Bindable;

import com.evvador.BR;
import com.evvador.R;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.dialogs.MyAlertDialog;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Client extends BaseObservable implements Serializable {

    /**
     * Category codes compared in getInvoicingName and toString, where CATEGORY_ENTITY selects the
     * society name instead of last and first names.
     */
    static public int CATEGORY_PERSON = 1;
    static public int CATEGORY_ENTITY = 2;
    /**
     * Civility codes; 2 is deprecated, so current values are 0, 1 and 3.
     */
    static public int CIVILITY_MR = 0;
    static public int CIVILITY_MS = 1;
    static public int CIVILITY_NON_BINARY = 3;
    @Deprecated
    static public int CIVILITY_MLLE = 2;
    static public int UNDEFINED_ID = -99;

    static final public String TAG = "Client";

    @Expose
    private long id;
    @Expose
    private int civility;
    @Expose
    private boolean isSupplier;
    @Expose
    private int category;
    @Expose
    private String lastName;
    @Expose
    private String firstName;
    @Expose
    private String society;
    @Expose
    private String mail;
    @Expose
    private String mobile;
    /**
     * Badge code; a non-empty reference with empty names, society and mobile makes
     * isCashlessClient return true.
     */
    @Expose
    private String reference; //QRCODE
    @Expose
    private String address;
    @Expose
    private String postalCode;
    @Expose
    private String city;
    @Expose
    private String description;
    @Expose
    private String phone;
    @Expose
    private String secondaryMail;

    /**
     * Not exposed to Gson; toJSON sends only the group id, and the JSON constructor rebuilds a
     * Group from that id alone.
     */
    private Group group;
    @Expose
    private float creditAmount;
    @Expose
    private float creditFidelityAmount;
    @Expose
    private boolean sendBy;
    @Expose
    private int archive;

    @Expose
    private String siret;
    @Expose
    private String tva;
    @Expose
    private String naf;
    @Expose
    private String birthDate;
    @Expose
    private String country;
    @Expose
    private boolean enableMarketing;

    /**
     * Derived from birthDate by buildBirthFields; 0 means the part is unknown.
     */
    @Expose
    private int birthDay;
    @Expose
    private int birthMonth;
    @Expose
    private int birthYear;
    @Expose
    private long idClientAccount;

    /**
     * Country of the mobile number, which travels under the JSON key "phone"; phone2Country
     * belongs to phone, sent as "phone_2".
     */
    @Expose
    private String phoneCountry;

    @Expose
    private String phone2Country;

    @Expose
    private float fidelityPoints;

    /**
     * Every string passed to trim() must be non-null or this throws NullPointerException;
     * reference, description, siret, tva, naf and birthdate are stored as given. Both mails are
     * lower-cased without regard to the device locale.
     */
    public Client(long id, int civility, int category, boolean isSupplier, String firstname, String lastname, String society, String mail, String mail2, String mobile, String phone, String address, String postalCode, String city, String reference, Group group, String description, String siret, String tva, String naf, String birthdate) {
        this.id = id;
        this.civility = civility;
        this.isSupplier = isSupplier;
        this.category = category; // indivudel ou société
        this.firstName = firstname.trim(); // prenom
        this.lastName = lastname.trim();
        this.society = society.trim();
        this.mail = mail.trim().toLowerCase(Locale.ROOT);
        this.secondaryMail = mail2.trim().toLowerCase(Locale.ROOT);
        this.mobile = mobile.trim();
        this.phone = phone.trim();
        this.address = address.trim();
        this.postalCode = postalCode.trim();
        this.city = city.trim();
        this.reference = reference;
        this.group = group;
        this.description = description;
        // Balances start at zero here; the JSON constructor overwrites them after this constructor
        // returns.
        this.creditAmount = 0;
        this.sendBy = false;
        this.siret = siret;
        this.tva = tva;
        this.naf = naf;
        this.birthDate = birthdate;
        this.country = "";
        this.birthDay = 0;
        this.birthMonth = 0;
        this.birthYear = 0;
        this.archive = 0;
        // Runs last so birthDate is already set and the birth fields already zeroed; a null or
        // unparsable date leaves all three at 0.
        buildBirthFields();
    }

    @Bindable
    public float getFidelityPoints() {
        return fidelityPoints;
    }

    public String getFidelityPointsFormatted(Context context) {
        // Rounded points followed by a space and the short points label from resources.
        return String.format("%s %s", Tools.roundDecimals(context, fidelityPoints), context.getResources().getString(R.string.fidelity_points_short));
    }

    public void setSiret(String siret) {
        this.siret = siret;
        notifyPropertyChanged(BR.siret);
    }

    public void setFidelityPoints(float fidelityPoints) {
        this.fidelityPoints = fidelityPoints;
    }

    public void setMail(String mail) {
        this.mail = mail;
        notifyPropertyChanged(BR.mail);
    }

    public void setSecondaryMail(String mail2) {
        this.secondaryMail = mail2;
        notifyPropertyChanged(BR.secondaryMail);
    }

    public String getPhoneCountry() {
        return phoneCountry;
    }

    public void setPhoneCountry(String phoneCountry) {
        this.phoneCountry = phoneCountry;
    }

    public String getPhone2Country() {
        return phone2Country;
    }

    public void setPhone2Country(String phone2Country) {
        this.phone2Country = phone2Country;
    }

    public void setIdClientAccount(long idClientAccount) {
        this.idClientAccount = idClientAccount;
    }

    @Bindable
    public long getIdClientAccount() {
        return idClientAccount;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    @Bindable
    public boolean getEnableMarketing() {
        return enableMarketing;
    }

    public void setEnableMarketing(boolean enableMarketing) {
        this.enableMarketing = enableMarketing;
        notifyPropertyChanged(BR.enableMarketing);
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
        notifyPropertyChanged(BR.firstName);
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
        notifyPropertyChanged(BR.lastName);
    }

    /**
     * STATUS INDIVIDUEL / ENTREPRISE
     *
     * @param category
     */
    public void setCategory(int category) {
        this.category = category;
        notifyPropertyChanged(BR.category);
    }

    @Bindable
    public boolean getSendBy() {
        return sendBy;
    }

    public void setSendBy(boolean sendBy) {
        this.sendBy = sendBy;
        notifyPropertyChanged(BR.sendBy);
    }


    /**
     * Splits birthDate into day, month and year; Calendar months start at 0, so the month gets +1,
     * and "1985-03-07" gives 7, 3 and 1985. A null birthDate does nothing, and a ParseException is
     * only logged, so the fields keep whatever values they held before.
     */
    private void buildBirthFields() {

        if (this.birthDate != null) {
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat birthFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            try {
                cal.setTime(birthFormat.parse(this.birthDate));
                this.birthDay = cal.get(Calendar.DAY_OF_MONTH);
                this.birthMonth = cal.get(Calendar.MONTH) + 1;
                // A year of 1 or less, which is how the placeholder year "0000" from
                // buildBirthDate parses, is stored as 0 so the year reads as unknown.
                if (cal.get(Calendar.YEAR) > 1) {
                    this.birthYear = cal.get(Calendar.YEAR);
                } else {
                    this.birthYear = 0;
                }
            } catch (ParseException e) {
                Debug.e(TAG, "ParseException " + e.getMessage());
            }
        }
    }

    /**
     * Concatener dans le bon sens
     *
     * @param day jour de naissance
     * @param month mois de naissance
     * @param year annee de naissance
     * @return null si c'est pas valide
     */
    public static String buildBirthDate(int day, int month, int year) {
        // VALIDATION DE LA DATE
        if (day <= 0 || month <= 0) {
            // Only non-positive day or month is rejected; values such as day 31 in month 2 pass
            // through unchecked.
            return null;
        }

        // JOUR = 01, MOIS = 01
        String dayString = day < 10 ? "0" + day : "" + day;
        // Pads to two digits, so day 7 and month 3 give "07" and "03"; buildBirthDate(7, 3, 0)
        // returns "0000-03-07".
        String monthString = month < 10 ? "0" + month : "" + month;

        // SI ANNEE <= 0 ; on remet a '0000'
        String yearString = year > 0 ? String.valueOf(year) : "0000";

        return yearString + "-" + monthString + "-" + dayString;
    }

    /**
     * Every key read with getString or getInt must be present or a JSONException is thrown. The
     * JSON key "phone" feeds the mobile parameter and "phone_2" the phone parameter, matching how
     * toJSON writes them. A null "group" yields a Group with id 0, otherwise only the nested id is
     * read.
     */
    public Client(JSONObject clientJSONObject) throws JSONException {
        this(clientJSONObject.getLong("id"), clientJSONObject.getInt("civility"), clientJSONObject.getInt("category"), clientJSONObject.getInt("supplier") == 1, clientJSONObject.getString("firstname"),
                clientJSONObject.getString("lastname"), clientJSONObject.getString("society"), clientJSONObject.getString("mail"), clientJSONObject.getString("mail_2"),
                clientJSONObject.getString("phone"), clientJSONObject.getString("phone_2"), clientJSONObject.getString("address"),
                clientJSONObject.getString("postal"), clientJSONObject.getString("city"), clientJSONObject.getString("reference"), (clientJSONObject.isNull("group") ? new Group(0, null, 0, 0) : new Group(clientJSONObject.getJSONObject("group").getLong("id"), null, 0, 0)),
                clientJSONObject.getString("description"), clientJSONObject.getString("company_identification"), clientJSONObject.getString("tax_identification"),
                clientJSONObject.getString("activity_identification"), clientJSONObject.getString("birthday"));

        // Integer flags: only 1 means true, any other value false.
        int enableMarketingInt = clientJSONObject.getInt("enable_marketing");
        this.enableMarketing = enableMarketingInt == 1;

        int sendByInt = clientJSONObject.getInt("send_by_mail");
        this.sendBy = sendByInt == 1;

        // Balances and points arrive as strings; a value that is not a number throws
        // NumberFormatException rather than JSONException.
        creditAmount = Float.parseFloat(clientJSONObject.getString("credit_amount"));
        creditFidelityAmount = Float.parseFloat(clientJSONObject.getString("credit_fidelity_amount"));

        // A null linked account id is stored as 0.
        idClientAccount = clientJSONObject.isNull("id_client_account") ? 0 : clientJSONObject.getLong("id_client_account");
        phoneCountry = clientJSONObject.getString("phone_country");
        phone2Country = clientJSONObject.getString("phone_2_country");
        fidelityPoints = Float.parseFloat(clientJSONObject.getString("fidelity_points"));
        archive = clientJSONObject.getInt("archive");
    }

    public int getArchive() {
        return archive;
    }

    public void setArchive(int archive) {
        this.archive = archive;
    }

    public int getBirthMonth() {
        return this.birthMonth;
    }

    public int getBirthYear() {
        return this.birthYear;
    }

    public int getBirthDay() {
        return this.birthDay;
    }

    public String getBirthDate() {
        return this.birthDate;
    }

    /**
     * Re-derives day, month and year; if the new value is null or fails to parse, the previous
     * derived values stay.
     */
    public void setBirthDate(String value) {
        this.birthDate = value;
        buildBirthFields();
    }

    public String getCountry() {
        return country;
    }

    @Bindable
    public String getSiret() {
        return siret;
    }

    @Bindable
    public String getTva() {
        return tva;
    }

    public void setTva(String tva) {
        this.tva = tva;
        notifyPropertyChanged(BR.tva);
    }

    @Bindable
    public String getNaf() {
        return naf;
    }

    public void setNaf(String naf) {
        this.naf = naf;
        notifyPropertyChanged(BR.naf);
    }

    @Bindable
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
        notifyPropertyChanged(BR.description);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Bindable
    public int getCategory() {
        return category;
    }

    /**
     * @return si compte cashless ou non
     */
    @Bindable
    public boolean isCashlessClient() {
        // Any exception while testing, such as a null field, is logged and the result stays false.
        boolean isCashlessClient = false;
        try {
            if (!reference.isEmpty() && firstName.isEmpty() && lastName.isEmpty() && society.isEmpty() && mobile.isEmpty()) {
                isCashlessClient = true;
            }
        } catch (Exception e) {
            Debug.e(TAG, "Exception " + e.getMessage());
        }

        return isCashlessClient;
    }

    public Group getGroup() {
        return this.group;
    }

    public void setGroup(Group g) {
        this.group = g;
    }

    /**
     * Référence = QRCode = code barre sur badge d'un comptre cashless
     */
    @Bindable
    public String getReference() {
        return this.reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
        notifyPropertyChanged(BR.reference);
    }

    @Bindable
    public float getCreditAmount() {
        return this.creditAmount;
    }

    /**
     * Sum of the plain and fidelity balances, e.g. 10.5 and 2 give 12.5.
     */
    public float getTotalCreditAmount() {
        return this.creditAmount + this.creditFidelityAmount;
    }

    @Bindable
    public float getCreditFidelityAmount() {
        return this.creditFidelityAmount;
    }

    // pas en bindable

    /**
     * affichage en texte au lieu du solde en double
     *
     * @return solde en total du client
     */
    public String getAccountText(Context context) {
        // Rounded total with the currency symbol of the merchant account singleton appended
        // directly, with no space.
        return Tools.roundDecimals(context, getTotalCreditAmount()) + MerchantAccount.Companion.getInstance().currency.getSymbol();
    }

    public void setCreditAmount(float creditAmount) {
        this.creditAmount = creditAmount;
    }

    public void setCreditFidelityAmount(float creditFidelityAmount) {
        this.creditFidelityAmount = creditFidelityAmount;
    }

    @Bindable
    public String getSociety() {
        return society;
    }

    public void setSociety(String society) {
        this.society = society;
        notifyPropertyChanged(BR.society);
    }

    @Bindable
    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
        notifyPropertyChanged(BR.mobile);
    }

    /**
     * rue + code postal + ville
     */
    public String getFullAddress() {
        // No part is checked for empty or null, so with all three empty the result is a comma
        // followed by two spaces.
        return address + ", " + postalCode + " " + city;
    }

    @Bindable
    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Bindable
    public String getPostalCode() {
        return postalCode;
    }

    @Bindable
    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
        notifyPropertyChanged(BR.city);
    }

    @Bindable
    public int getCivility() {
        return this.civility;
    }

    public void setCivility(int civility) {
        this.civility = civility;
        notifyPropertyChanged(BR.civility);
    }

    @Nullable
    public JSONObject toJSON() {
        JSONObject objetJSON;

        try {
            objetJSON = new JSONObject();

            // Category and civility are sent as strings, the other numeric fields as JSON numbers.
            objetJSON.put("category", this.category + "");
            objetJSON.put("civility", this.civility + "");

            // With no group the "group" key is left out entirely.
            if (this.group != null) {
                JSONObject objetJSONGroup = new JSONObject();
                objetJSONGroup.put("id", this.group.getId());

                objetJSON.put("group", objetJSONGroup);
            }

            objetJSON.put("firstname", firstName);
            objetJSON.put("lastname", lastName);
            objetJSON.put("society", society);

            objetJSON.put("mail", mail);
            objetJSON.put("mail_2", secondaryMail);

            objetJSON.put("description", description);
            objetJSON.put("phone", mobile);
            objetJSON.put("phone_country", phoneCountry);
            objetJSON.put("phone_2", phone);
            objetJSON.put("phone_2_country", phone2Country);
            objetJSON.put("reference", reference);

            objetJSON.put("address", address);
            objetJSON.put("postal", postalCode);
            objetJSON.put("city", city);

            objetJSON.put("supplier", isSupplier ? 1 : 0);
            // Sends the derived birth parts, not the birthDate string that the JSON constructor
            // reads from "birthday".
            objetJSON.put("birth_day", this.birthDay);
            objetJSON.put("birth_month", this.birthMonth);
            objetJSON.put("birth_year", this.birthYear);
            objetJSON.put("send_by_mail", this.sendBy);
            objetJSON.put("company_identification", this.siret);
            objetJSON.put("activity_identification", this.naf);
            objetJSON.put("tax_identification", this.tva);
            objetJSON.put("enable_marketing", this.enableMarketing);
            objetJSON.put("id", this.id);
            objetJSON.put("phone", this.mobile);
            objetJSON.put("phone_2", this.phone);

            objetJSON.put("archive", this.archive);

        } catch (JSONException e) {
            // Any JSONException makes the whole object null, so callers have to check the result.
            return null;
        }

        return objetJSON;
    }

    @Bindable
    public boolean getIsSupplier() {
        return isSupplier;
    }

    public void setIsSupplier(boolean isSupplier) {
        this.isSupplier = isSupplier;
        notifyPropertyChanged(BR.isSupplier);
    }

    @Bindable
    public String getFirstName() {
        return firstName;
    }

    @Bindable
    public String getLastName() {
        return lastName;
    }

    @Bindable
    public String getCoordinates() {
        // Null-safe: missing or empty numbers are skipped, so mobile "0600" with an empty phone
        // gives "0600", and both missing give "".
        ArrayList<String> arrayList = new ArrayList<>();

        if (mobile != null && !mobile.isEmpty()) {
            arrayList.add(mobile);
        }

        if (phone != null && !phone.isEmpty()) {
            arrayList.add(phone);
        }

        if (arrayList.isEmpty()) {
            return "";
        }

        return Tools.implode(" / ", arrayList);
    }


    /**
     * @return nom et prenom
     */
    public String getFullName() {
        // Last name comes before first name and empty parts are skipped, so last "A" and first "B"
        // give "A B", and first name only gives "B".
        ArrayList<String> arrayList = new ArrayList<>();

        if (!lastName.isEmpty())
            arrayList.add(lastName);

        if (!firstName.isEmpty())
            arrayList.add(firstName);

        // MERGE ARRAY
        return Tools.implode(" ", arrayList);
    }

    @Bindable
    public String getMail() {
        return mail;
    }

    @Bindable
    public String getSecondaryMail() {
        return secondaryMail;
    }

    @Bindable
    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
        notifyPropertyChanged(BR.phone);
    }

    public String getPhones() {
        ArrayList<String> arrayList = new ArrayList<>();


        // Unlike getCoordinates this does not check for null, so a null mobile or phone throws
        // here.
        if (!mobile.isEmpty()) {
            arrayList.add(mobile);
        }

        if (!phone.isEmpty()) {
            arrayList.add(phone);
        }

        // MERGE ARRAY

        return Tools.implode(" / ", arrayList);
    }


    public void call(Activity activity) {
        try {
            // Dials phone when it is non-empty, otherwise mobile. ACTION_CALL needs the call
            // permission; without it the SecurityException is caught, as is a missing dialer, and
            // an alert is shown instead.
            activity.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + (phone.isEmpty() ? mobile : phone))));

        } catch (SecurityException | ActivityNotFoundException e) {
            new MyAlertDialog(R.string.error, R.string.unavailable_feature, activity, null).show();
        }
    }

    public String getInvoicingName() {
        // A company uses its society name; anyone else uses "last first", and the trim drops the
        // space when one name is empty.
        String invoicingName = category == CATEGORY_ENTITY ? society : (lastName + " " + firstName);

        return invoicingName.trim();
    }

    /**
     * Gestion nom client si particulier ou pro
     * si pas de nom, on donne le mobile
     *
     * @return nom complet particulier ou société
     */
    @NonNull
    @Override
    public String toString() {
        // Falls back from the name to the mobile number and then to "N/A"; a non-blank name is
        // returned untrimmed, unlike getInvoicingName.
        String text = category == CATEGORY_ENTITY ? society : lastName + " " + firstName;

        if (text.trim().isEmpty() && !mobile.isEmpty()) {
            text = mobile;
        }

        return text.trim().isEmpty() ? "N/A" : text;
    }
}
