package com.quickblox.core.request;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the QuickBlox SDK class of this name, over the in-memory backend (QBBackend):
 * filter rules ({field, operator, value}), one sort field and a result limit.
 */
public class QBRequestGetBuilder {
    private final List<Object[]> rules = new ArrayList<>();
    private String sortField;
    private boolean sortDesc;
    private int limit;

    public void addRule(String field, String operator, Object value) {
        rules.add(new Object[]{field, operator, value});
    }

    public void setPagesLimit(int limit) {
        this.limit = limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void sortAsc(String field) {
        sortField = field;
        sortDesc = false;
    }

    public void sortDesc(String field) {
        sortField = field;
        sortDesc = true;
    }

    public List<Object[]> getRules() {
        return rules;
    }

    public String getSortField() {
        return sortField;
    }

    public boolean isSortDesc() {
        return sortDesc;
    }

    public int getLimit() {
        return limit;
    }
}
