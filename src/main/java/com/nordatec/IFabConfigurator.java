package com.nordatec;

import android.support.design.widget.FloatingActionButton;

public interface IFabConfigurator {
    void configure(FloatingActionButton fab);
}
