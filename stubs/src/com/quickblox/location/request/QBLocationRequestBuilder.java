package com.quickblox.location.request;

/**
 * Stand-in for the QuickBlox SDK class of this name, over the in-memory backend (QBBackend). The
 * radius is in kilometres; ascending is the only order.
 */
public class QBLocationRequestBuilder {
    private boolean lastOnly;
    private SortField sortField;
    private Integer userId;
    private double latitude;
    private double longitude;
    private Double radius;

    public void setLastOnly() {
        lastOnly = true;
    }

    public void setSort(SortField field) {
        sortField = field;
    }

    public void setSort(SortOrder order) {
    }

    public void setRadius(double latitude, double longitude, double radius) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public boolean isLastOnly() {
        return lastOnly;
    }

    public SortField getSortField() {
        return sortField;
    }

    public Integer getUserId() {
        return userId;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public Double getRadius() {
        return radius;
    }
}
