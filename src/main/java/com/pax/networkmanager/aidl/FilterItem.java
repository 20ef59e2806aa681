/*
 * Carries three strings (an operation type, a package name and an address) and writes them to a
 * Parcel and reads them back, so they can cross process boundaries; CREATOR rebuilds an item from
 * a Parcel in the order writeToParcel used.
 */
package com.pax.networkmanager.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class FilterItem implements Parcelable {

    /**
     * Fields start empty with the no-arg constructor; the three-argument constructor stores
     * whatever it is given, null included.
     */
    private String opType = "";
    private String pkgName = "";
    private String addr = "";

    public FilterItem() {
    }

    public FilterItem(String opType, String pkgName, String addr) {
        this.opType = opType;
        this.pkgName = pkgName;
        this.addr = addr;
    }

    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public String getAddr() {
        return addr;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Fields joined by colons, for example "op:pkg:host".
        return opType + ":" + pkgName + ":" + addr;
    }

    @Override
    public void writeToParcel(Parcel dest, int flag) {
        // The write order opType, pkgName, addr must match the read order in createFromParcel.
        dest.writeString(opType);
        dest.writeString(pkgName);
        dest.writeString(addr);
    }

    public static final Creator<FilterItem> CREATOR = new Creator<FilterItem>() {
        public FilterItem[] newArray(int size) {
            return new FilterItem[size];
        }

        public FilterItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads match the constructor's
            // parameter order.
            return new FilterItem(in.readString(), in.readString(), in.readString());
        }
    };

    /**
     * Returns the same static CREATOR instance.
     */
    public static Creator<FilterItem> getCreator(){
        return CREATOR;
    }
}
