package com.pelvofen.bdt.transform;

/**
 * Search, sort and page settings for listing transformation details. Pages start at 1.
 */
public class TransformationDetailsFilter {

    private String searchQuery;
    private String orderBy;
    private String order;
    private int currentPage = 1;
    private int pageSize;

    public String getSearchQuery() {
        return searchQuery;
    }

    public void setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
    }

    /**
     * Column to sort by, e.g. "td.name".
     */
    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    /**
     * "desc" for descending; anything else sorts ascending.
     */
    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
