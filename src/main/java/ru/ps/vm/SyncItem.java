/*
 * Plain holder of one received text: its local key name, its data and a time, all public and
 * mutable.
 */
package ru.ps.vm;

/**
 * One text received from the ru.ps.vm.broadcast.sink exchange: its local key name, data and time.
 */
public class SyncItem {
    public String name;
    public String data;
    public long time;

    public SyncItem(String name, String data, long time) {
        this.name = name;
        this.data = data;
        this.time = time;
    }
}
