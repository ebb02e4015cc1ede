package com.nordatec;

public interface IFabController {
    boolean isShown();

    void show();

    void hide();
}
