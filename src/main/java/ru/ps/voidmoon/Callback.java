package ru.ps.voidmoon;

/**
 * Progress and outcome hooks; onRequest's boolean is handed back to the caller.
 */
public interface Callback
{
    void onStart();
    void onProgress(String title, long delta, int count);
    void onMessage(String message);
    void onDownload(String dbName, String filePath, long fileSize);
    boolean onRequest(DbUpdater.InfoSnapshot infoSnapshot);
    void onError(String message);
    void onWarning(String message);
}
