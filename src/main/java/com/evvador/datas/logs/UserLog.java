package com.evvador.datas.logs;

import android.content.Context;

import com.evvador.utility.MyApplication;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * An operator of the till, identified by a personal code typed on the keypad or by the
 * reference of a badge. What an operator may do depends on the permissions of their profile.
 */
public class UserLog implements Serializable {

    /**
     * Id of the super-admin operator (maintenance); printers it configures carry it as idLog.
     */
    private static final long SUPER_ADMIN_ID = -999L;

    /**
     * The super-admin as logged operator. It is only handed out by logIn in super-admin mode,
     * when the code matches the super-admin row of the operators table.
     */
    public static final UserLog SUPER_ADMIN_OBJECT = new UserLog(SUPER_ADMIN_ID, "SUPER", "ADMIN", null, null, new Profile(SUPER_ADMIN_ID, "SUPER ADMIN", null));

    @Expose
    @SerializedName("a")
    private final long id;
    @Expose
    @SerializedName("b")
    private final String firstName;
    @Expose
    @SerializedName("c")
    private final String lastName;
    /**
     * The login code. It is never serialized.
     */
    private final String code;
    @Expose
    @SerializedName("d")
    private final String reference;
    @Expose
    @SerializedName("e")
    private final Profile profile;

    public UserLog(long id, String firstName, String lastName, String code, String reference, Profile profile) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.code = code;
        this.reference = reference;
        this.profile = profile;
    }

    /**
     * The operator whose code is the one typed, or null. In super-admin mode the code must be
     * the one of the super-admin row of the operators table; without such a row nobody gets in.
     */
    public static UserLog logIn(Context context, String code, boolean superAdmin) {
        if (code == null || code.isEmpty())
            return null;

        if (superAdmin) {
            UserLog admin = MyApplication.getInstance().getDatabase().logHelper.get(SUPER_ADMIN_ID);
            if (admin != null && admin.id == SUPER_ADMIN_ID && code.equals(admin.code))
                return SUPER_ADMIN_OBJECT;
            return null;
        }

        List<UserLog> operators = MyApplication.getInstance().getDatabase().logHelper.get();
        for (UserLog operator : operators) {
            // The super-admin row only opens through super-admin mode.
            if (operator.id != SUPER_ADMIN_ID && code.equals(operator.code))
                return operator;
        }
        return null;
    }

    public long getId() {
        return id;
    }

    public String getFullName() {
        String first = firstName == null ? "" : firstName.trim();
        String last = lastName == null ? "" : lastName.trim();
        return (first + " " + last).trim();
    }

    /**
     * First letters of the first and last names, upper-cased ("JD" for John Doe).
     */
    public String getInitials() {
        StringBuilder initials = new StringBuilder();
        if (firstName != null && !firstName.trim().isEmpty())
            initials.append(firstName.trim().charAt(0));
        if (lastName != null && !lastName.trim().isEmpty())
            initials.append(lastName.trim().charAt(0));
        return initials.toString().toUpperCase(Locale.getDefault());
    }

    public String getReference() {
        return reference;
    }

    public Profile getProfile() {
        return profile;
    }

    /**
     * The super-admin holds every permission; another operator holds those of its profile.
     */
    public boolean hasPermission(int permission) {
        if (this == SUPER_ADMIN_OBJECT)
            return true;
        return profile != null && profile.hasPermission(permission);
    }

    @Override
    public String toString() {
        return getFullName();
    }

    /**
     * An operator profile and the permission numbers it grants.
     */
    public static class Profile implements Serializable {
        @Expose
        @SerializedName("a")
        private final long id;
        @Expose
        @SerializedName("b")
        private final String name;
        @Expose
        @SerializedName("c")
        private final ArrayList<Integer> permissions;

        public Profile(long id, String name, ArrayList<Integer> permissions) {
            this.id = id;
            this.name = name;
            this.permissions = permissions != null ? permissions : new ArrayList<>();
        }

        public String getName() {
            return name;
        }

        public boolean hasPermission(int permission) {
            return permissions.contains(permission);
        }
    }
}
