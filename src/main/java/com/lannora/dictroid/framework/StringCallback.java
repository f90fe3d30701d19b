/*
 * Single-method callback that receives a String value through onValue.
 */
package com.lannora.dictroid.framework;

public interface StringCallback {
    public void onValue(String value);
}
