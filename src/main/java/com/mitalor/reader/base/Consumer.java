/*
 * Callback that takes one value of type T and returns nothing.
 */
package com.mitalor.reader.base;

/**
 *  接收监听
 */
public interface Consumer<T> {

    void accept(T t);
}
