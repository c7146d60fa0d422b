/*
 * Callback that reports a position event as an int type and two float offsets.
 */
package ru.ps.voidmoon;

public interface PositionListener {
	void onPosition(int type, float dx, float dy);
}
