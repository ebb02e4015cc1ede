package com.nordatec;

public interface IBackListener {
    /**
     * @return true when Back was consumed
     */
    boolean onBackPressed();
}
