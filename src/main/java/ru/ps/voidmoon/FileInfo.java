/*
 * A bare mutable holder: one public field, no methods or checks.
 */
package ru.ps.voidmoon;

/**
 * The name under which a description text is stored locally and on Drive.
 */
public class FileInfo {
    public String name;
}
