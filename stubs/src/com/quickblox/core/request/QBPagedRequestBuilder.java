package com.quickblox.core.request;

/**
 * Stand-in for the QuickBlox SDK class of this name, over the in-memory backend (QBBackend). A
 * page size of 0 means no limit.
 */
public class QBPagedRequestBuilder {
    private int page = 1;
    private int perPage;

    public void setPage(int page) {
        this.page = page;
    }

    public void setPerPage(int perPage) {
        this.perPage = perPage;
    }

    public int getPage() {
        return page;
    }

    public int getPerPage() {
        return perPage;
    }
}
