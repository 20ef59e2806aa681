package com.pax.api.network;

/**
 * The type Filter item.
 */
public class FilterItem {
    /**
     * Fields default to an empty string, but the constructor and setters store whatever they get,
     * including null.
     */
    public String opType = "";
    // package name for filter
    public String pkgName = "";
    // address for filter
    public String addr = "";

    /**
     * Instantiates a new Filter item.
     */
    public FilterItem() {
        // Empty in purpose
    }

    /**
     * Instantiates a new Filter item.
     *
     * @param opType  the op type
     * @param pkgName the pkg name
     * @param addr    the addr
     */
    public FilterItem(String opType, String pkgName, String addr) {
        this.opType   = opType;
        this.pkgName  = pkgName;
        this.addr     = addr;
    }

    /**
     * Gets op type.
     *
     * @return the op type
     */
    public String getOpType() {
        return opType;
    }

    /**
     * Sets op type.
     *
     * @param opType the op type
     */
    public void setOpType(String opType) {
        this.opType = opType;
    }

    /**
     * Gets pkg name.
     *
     * @return the pkg name
     */
    public String getPkgName() {
        return pkgName;
    }

    /**
     * Sets pkg name.
     *
     * @param pkgName the pkg name
     */
    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    /**
     * Gets addr.
     *
     * @return the addr
     */
    public String getAddr() {
        return addr;
    }

    /**
     * Sets addr.
     *
     * @param addr the addr
     */
    public void setAddr(String addr) {
        this.addr = addr;
    }

    /**
     * To string string.
     *
     * @return the string
     */
    @Override
    public String toString() {
        // Joins the fields with colons, e.g. "a", "b", "c" gives "a:b:c". A null field prints as
        // "null", and a colon inside a field makes the parts ambiguous.
        return opType + ":" + pkgName + ":" + addr;
    }
}
