/*
 * Three connection states: idle, connecting and connected.
 */
package com.lannora.dictroid.subject.zh;

enum ConnectionState {
    IDLE, CONNECTING, CONNECTED;
}
