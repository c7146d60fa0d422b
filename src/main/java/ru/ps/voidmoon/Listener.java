/*
 * Callback with one method that receives a single String value.
 */
package ru.ps.voidmoon;

public interface Listener {

    void onValue(String value);
}
