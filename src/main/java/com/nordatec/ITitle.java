package com.nordatec;

public interface ITitle {
    void setSubTitle(String subTitle);
}
