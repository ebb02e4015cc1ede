package com.nordatec;

public interface IFabListener {
    void onFabClick();
}
