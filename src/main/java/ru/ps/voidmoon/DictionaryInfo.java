/*
 * Parses one dictionary service response: table, name and language come from the info object, and
 * text and timestamp from the first element of data. A missing key or an empty array throws
 * JSONException. fetchTime marks the moment of parsing, from which DictionaryCache counts its
 * lifetime.
 */
package ru.ps.voidmoon;

import org.json.JSONException;
import org.json.JSONObject;

public class DictionaryInfo {

	public String table = "";
    public String data = "";
    public long timestamp = System.currentTimeMillis();
    public long fetchTime = System.currentTimeMillis();

    public String name = "";
    public String languageCode = "";

	public DictionaryInfo(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        table = o.getJSONObject("info").getString("table");
        name = o.getJSONObject("info").getString("name");
        languageCode = o.getJSONObject("info").getString("hl");
        data = o.getJSONArray("data").getJSONObject(0).getString("data");
        timestamp = o.getJSONArray("data").getJSONObject(0).getLong("tm");
        fetchTime = System.currentTimeMillis();
	}
}
