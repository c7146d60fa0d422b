package ru.ps.voidmoon;

/**
 * Progress and outcome hooks; onList's boolean is handed back to the caller.
 */
public interface Callback
{
    void onStart();
    void onProgress(String lang, long progress, int max);
    void onError(String message);
    void onDownload(String lang, String url, long time);
    boolean onList(DbUpdater.InfoSnapshot infoSnapshot);
    void onWarning(String message);
    void onOutOfMemory(String message);
}
