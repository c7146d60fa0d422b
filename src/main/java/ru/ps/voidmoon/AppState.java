/*
 * Lazily creates one shared holder for a config snapshot and two callbacks; nothing here sets
 * them.
 */
package ru.ps.voidmoon;

public class AppState {

	private static AppState instance = null;

	public static AppState getInstance(){
		if(instance == null)
			instance = new AppState();
		return instance;
	}

	protected DbUpdater.InfoSnapshot config = null;

	public Callback listCallback = null;
	public Callback downloadCallback = null;
}
