/*
 * Carries the filters and paging window for a product query: archived state, rubric, search text,
 * sale method, option type and a favourites flag, plus a two-slot offset/limit array. The numeric
 * filters start at -1, the search is empty and the favourites flag is false. Paging starts at
 * offset 0 with limit 60, and resetArrayLimit restores those values.
 */
package com.evvador.datas;

public class ParamQueryProduct {
    private long productArchived;
    private long rubric;
    private String search;
    private long saleMethod;
    private long typeProductOption;
    private final int REQUEST_LIMIT = 60;
    private final int REQUEST_OFFSET = 0;
    // [0] = offset, [1] = limit
    private final int[] arrayLimit = {REQUEST_OFFSET,REQUEST_LIMIT};
    private boolean productFavorite;
    public ParamQueryProduct(){
        productArchived = -1;
        rubric = -1;
        search = "";
        saleMethod = -1;
        typeProductOption = -1;
        productFavorite = false;
    }

    /**
     * Returns the live array rather than a copy, so later addOffset, resetArrayLimit or
     * setLimitRequest calls show through to any caller holding it.
     */
    public int[] getArrayLimit() {
        return arrayLimit;
    }

    /**
     * Steps the offset by the fixed 60, whatever limit setLimitRequest stored: after
     * setLimitRequest(20), two calls move the offset 0 → 60 → 120.
     */
    public void addOffset(){
        arrayLimit[0]+= REQUEST_LIMIT;
    }

    public boolean isProductFavorite() {
        return productFavorite;
    }

    public void setProductFavorite(boolean productFavorite) {
        this.productFavorite = productFavorite;
    }

    public void resetArrayLimit(){
        arrayLimit[0] = REQUEST_OFFSET;
        arrayLimit[1] = REQUEST_LIMIT;
    }

    public void setLimitRequest(int limit){
        arrayLimit[1] = limit;
    }

    public long getProductArchived() {
        return productArchived;
    }

    public void setProductArchived(long productArchived) {
        this.productArchived = productArchived;
    }

    public long getRubric() {
        return rubric;
    }

    public void setRubric(long rubric) {
        this.rubric = rubric;
    }

    public String getSearch() {
        return search;
    }

    public void setSearch(String search) {
        // Kept as typed: ProductHelper.getProducts binds it as a parameter, so a doubled quote
        // ("l''eau") would be searched literally and "l'eau" never found.
        this.search = search;
    }

    public long getSaleMethod() {
        return saleMethod;
    }

    public void setSaleMethod(long saleMethod) {
        this.saleMethod = saleMethod;
    }

    public long getTypeProductOption() {
        return typeProductOption;
    }

    public void setTypeProductOption(long typeProductOption) {
        this.typeProductOption = typeProductOption;
    }
}
