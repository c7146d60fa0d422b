/*
 * Holds no fields or methods, only a public no-argument constructor.
 */
package ru.ps.voidmoon;

public final class Constants
{
    public Constants()
    {
    }
}
