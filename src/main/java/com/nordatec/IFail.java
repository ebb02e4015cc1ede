package com.nordatec;

public interface IFail<T> {
    void onFail(T error);
}
