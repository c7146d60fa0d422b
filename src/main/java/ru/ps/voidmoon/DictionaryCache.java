/*
 * Keeps a short-lived, per-language cache of dictionary entries fetched from a JSON service.
 * lookup answers from the cache when a fresh entry exists. On a miss it returns null at once and
 * starts a background fetch, whose result is added to the shared singleton cache and pushed to
 * VoidMoonApplication.syncHost. Only one fetch thread runs at a time: a new request interrupts the
 * previous one, while a repeat of the running request is ignored.
 */
package ru.ps.voidmoon;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.json.JSONException;

public class DictionaryCache {

	/**
	 * The list is synchronized, yet find iterates and removes inside synchronized(entries), since
	 * those compound steps need the lock held throughout.
	 */
	private List<DictionaryInfo> entries = Collections.synchronizedList(new ArrayList<DictionaryInfo>());
			
	/**
	 * Entry lifetime: 5 * 60 * 1000 = 300,000 ms, counted from fetchTime.
	 */
	private long ttl = 5 * 60 * 1000;

    private Thread thread;
    private DictionaryFetchTask currentTask = null;
	
	private static DictionaryCache instance = null;

	public DictionaryCache() {
        entries.clear();
	}

	public static DictionaryCache getInstance() {
		if(instance == null) {
			instance = new DictionaryCache();
		}
		
		return instance;
	}

    public void add(DictionaryInfo info) {
        synchronized (entries) {
            entries.add(info);
        }
    }
	
	/**
	 * Scans from the newest entry back, so a later duplicate wins over an older one. The first
	 * match on table, name and current language decides: a fresh entry is returned, while an
	 * expired one is removed and null returned without checking older duplicates. Example: fetched
	 * at 1,000,000 ms, it is returned until 1,299,999 and dropped at 1,300,000.
	 */
	public DictionaryInfo find(String table, String name) {

		if (table == null || name == null) {
			return null;
		}
		
		long now = System.currentTimeMillis();

        synchronized (entries) {
            for (int i = entries.size() - 1; i >= 0; i--) {
                DictionaryInfo entry = entries.get(i);
                if (table.equals(entry.table) && name.equals(entry.name) && entry.languageCode.equals(VoidMoonApplication.currentLangName)) {
					if(now < entry.fetchTime + this.ttl) {
						return entry;			
					}
					else {
						entries.remove(i);
						return null;
					}
				}
			}
		}
		
		return null;
	}

    public DictionaryInfo lookup(String parentFeature, String parentTable, String childTable, String childName) {

        // Requests for the table named tableNames[1] are never served or fetched.
        if(AstroTables.tableNames[1].equals(childTable)) return null;

        DictionaryInfo result = find(childTable, childName);
        if(result != null)
            return result;

        // A miss returns null right away; the fetched entry reaches a later lookup and syncHost.
        fetch(parentFeature, parentTable, childTable, childName);
        return null;
    }
	
	private void fetch(String parentFeature, String parentTable, String childTable, String childName) {
        // Skips a duplicate while the same table, name and language is still being fetched; any
        // other request replaces the running one.
        if(currentTask != null && thread.isAlive() && (currentTask.matches(childTable, childName, VoidMoonApplication.currentLangName))) {
            return;
        }
        currentTask = new DictionaryFetchTask(parentFeature, parentTable, childTable, childName, VoidMoonApplication.currentLangName);
        startThread(currentTask);
    }

    private void startThread(Runnable runnable) {
        stopThread();
        this.thread = new Thread(runnable);
        this.thread.start();
    }

    private void stopThread() {
        try {
            if(this.thread != null) this.thread.interrupt();
        }
        catch(Exception e) { }
    }

    private static class DictionaryFetchTask implements Runnable {

        private String table = null;
        private String name = null;
        private String lang = null;

        public DictionaryFetchTask(String parentFeature, String parentTable, String childTable, String childName, String lang) {
            super();
            this.table = childTable;
            this.name = childName;
            this.lang = lang;
        }

        public boolean matches(String table, String name, String lang) {
            return this.table != null && this.name != null && this.lang != null &&
                    this.table.equals(table) && this.name.equals(name) && this.lang.equals(lang);
        }

        @Override
        public void run() {
            // Makes one attempt; after a failure it waits five seconds before the loop ends, and
            // an interrupt during that wait is only logged.
            for (int count = 0; count < 1; count++) {
                if(Thread.currentThread().isInterrupted()) {
                    break;
                }

                try {
                    // Without ignoreHttpErrors, a non-success status raises an IOException and is
                    // logged like a connection error.
                    String response = Jsoup
                            .connect("http://calendar-data.example/pg/get.json")
                            .data("table", table, "name", name, "hl", VoidMoonApplication.currentLangName)
                            .timeout(5000)
                            .ignoreContentType(true)
                            .method(Connection.Method.GET)
                            .execute()
                            .body();

                    DictionaryInfo info = new DictionaryInfo(response);
                    DictionaryCache.getInstance().add(info);
                    Log.d("ODownloader", "result:" + response);
                    if(VoidMoonApplication.syncHost != null) {
                        VoidMoonApplication.syncHost.onInfo(info);
                    }
                    return;
                } catch (IOException ioe) {
                    Log.e("ODownloader", "CONNECTION ERROR", ioe);
                } catch (JSONException je) {
                    Log.e("ODownloader", "JSONException", je);
                }
                try {
                    Thread.sleep(5000L);
                } catch (InterruptedException ie) {
                    Log.e("ODownloader", "SOMETHING WRONG", ie);
                }
            }
        }
	}
}
