package ru.ps.voidmoon;

/**
 * The online city search: the same search through the locations app as ACityList, returning the
 * picked CityItem as "fulldata" to request code 2.
 */
public class ACityListOnline extends ACityList {
}
