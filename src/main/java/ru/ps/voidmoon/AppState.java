package ru.ps.voidmoon;

public class AppState {

	private static AppState instance = null;

	public static AppState getInstance(){
		if(instance == null)
			instance = new AppState();
		return instance;
	}

	protected LanguageList.ItemData config = null;

	public SettingsStore primary = null;
	public SettingsStore secondary = null;
}
