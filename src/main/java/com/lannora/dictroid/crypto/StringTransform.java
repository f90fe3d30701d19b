/*
 * Declares one operation that maps a string to another string.
 */
package com.lannora.dictroid.crypto;

public interface StringTransform {

    String transform(String data);

}
