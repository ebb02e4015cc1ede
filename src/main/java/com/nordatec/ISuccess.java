package com.nordatec;

public interface ISuccess<T> {
    void onSuccess(T result);
}
