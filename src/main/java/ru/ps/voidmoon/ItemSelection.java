/*
 * Holds parallel arrays of names and checked flags, stored without copying.
 */
package ru.ps.voidmoon;

public class ItemSelection {

	public String[] names;
	public boolean[] checked;

	public ItemSelection(String[] names, boolean[] checked) {
		this.names = names;
		this.checked = checked;
	}

}
