/*
 * Fetches remote JSON for news, sales, usage percentages and update checks, each on a new
 * background thread. Every request uses Jsoup with a five-second timeout and ignores HTTP errors,
 * so an error body simply fails JSON parsing. Results that reach callers are posted through a
 * Handler owned by the single instance, so listeners and the displayer run on that Handler's
 * thread. Static helpers build a help page URL from a class name, the current language and the
 * country, and open URLs with a view intent.
 */
package ru.ps.voidmoon;

import ru.ps.vm.AlertBox;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Locale;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.json.JSONObject;

public class NewsLoader {

	private static NewsLoader instance = null;

	/**
	 * Created together with the instance, so it binds to the looper of the thread that first calls
	 * getInstance; every post runs there.
	 */
	private Handler handler = new Handler();

	public static NewsLoader getInstance(){
		if(instance==null)
			instance = new NewsLoader();
		return instance;
	}

	public static void openHelp(Context context, Class<?> clazz){
		String url = buildHelpUrl(context, clazz);

		if(url==null || url.length()==0)
			return;

		openUrl(context,url);

	}


	public static void openUrl(Context context, String url) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		// A null context makes the call a no-op instead of failing.
		if(context!=null)
			context.startActivity(i);
	}


	public void fetchNews(final Context context, final SharedPreferences prefs, final AlertBox displayer, final boolean force){

		// Without preferences nothing is fetched and the displayer is never called.
		if(prefs==null)
			return;

		new Thread(new Runnable() {
			public void run() {

				try{
					// fetchNewsItem catches its own failures and returns an invalid item, so the
					// displayer is still called after a failed fetch.
					final NewsItem item = fetchNewsItem(context);
					post(new Runnable() {
						public void run() {
							displayer.showMessage(context,prefs,item,force);
						}
					});
				} catch (Exception e) {}

			}
		}).start();

	}


	public static String buildHelpUrl(Context context, Class<?> clazz) {
		String country = VoidMoonApplication.getCountryCode(context);
		return
				"http://help.files.example/index.html#tips/" +
						clazz.getSimpleName().toLowerCase(Locale.getDefault()) + 
						"&hl=" + VoidMoonApplication.currentLangName +
						(country!=null ? "&c="+country.toLowerCase(Locale.getDefault()) : "");
	}


	private NewsItem fetchNewsItem(Context context) {

		try{

			String country = VoidMoonApplication.getCountryCode(context);
			// A missing country defaults to "us" for the query.
			if(country==null)
				country="us";

			String str = Jsoup.connect("http://files.example/news/news.json")

					.data("hl", VoidMoonApplication.currentLangName)
					.data("c", country)
					.timeout(5*1000)

					.ignoreContentType(true)

					.ignoreHttpErrors(true)
					.method(Connection.Method.GET)
					.execute()
					.body();

			JSONObject json = new JSONObject(str);

			long timeFrom = json.getLong("fromTime");
			long timeTill = json.getLong("tillTime");
			long now = System.currentTimeMillis();

			// Outside the fromTime to tillTime window the item is invalid: with fromTime 1000 and
			// tillTime 2000, a now of 2500 returns an empty item.
			if(now<timeFrom || now>timeTill)
				return new NewsItem();

			// Any missing or mistyped key throws and lands in the catch, which also yields an
			// invalid item.
			long id = json.getLong("id");
			String title = json.getString("title");
			String text = json.getString("text");
			String url = json.getString("url");	
			String urlText = json.getString("urltxt");
			boolean showInShop = json.getBoolean("showshop");
			boolean showInLite = json.getBoolean("showinlite");
			boolean showInFull = json.getBoolean("showinfull");
			boolean useHtml = json.getBoolean("usehtml");

			return new NewsItem(id,showInLite,showInFull,title,text,url,urlText,timeFrom,timeTill,showInShop,
					useHtml);

		} catch (Exception x) {
			x.printStackTrace();
			return new NewsItem();
		}

	}


	/**
	 * Runs the runnable on the handler's thread, not on the caller's.
	 */
	public void post(Runnable runnable) {
		handler.post(runnable);
	}


	public void fetchSales(final Context context, final NewsListener listener) {

		new Thread(new Runnable() {
			public void run() {

				String country = VoidMoonApplication.getCountryCode(context);
				try{

					if(country==null)
						country="us";

					String str = Jsoup.connect("http://files.example/news/sales.json")

							.data("hl", VoidMoonApplication.currentLangName)
							.data("c", country)
							.timeout(5*1000)

							.ignoreContentType(true)

							.ignoreHttpErrors(true)
							.method(Connection.Method.GET)
							.execute()
							.body();

					JSONObject json = new JSONObject(str);

					final ArrayList<SaleItem> sales = new ArrayList<SaleItem>();

					// Each app key is parsed in its own try block, so a missing or malformed entry
					// is skipped without dropping the others.
					for(int i=0;i<AstroTables.appPackages.length;i++){
						try{
							String key = AstroTables.appPackages[i];
							JSONObject sub = json.getJSONObject(key);

							long id = sub.getLong("id");
							long fromTime = sub.getLong("fromTime");
							long tillTime = sub.getLong("tillTime");
							String newPrice = sub.getString("newprice");
							String saleText = sub.getString("salestring");
							String url = sub.getString("url");
							String urlText = sub.getString("urltxt");
							boolean useHtml = sub.getBoolean("usehtml");
							
							SaleItem saleItem = new SaleItem(id,key,newPrice,saleText,fromTime,tillTime,
									url,urlText,useHtml);

							sales.add(saleItem);

						}catch(Exception e){ }
					}

					// The listener gets the list even when it is empty; if the request or the
					// top-level parse fails, it is never called.
					post(new Runnable() {
						public void run() {
							if(listener!=null)
								listener.onSalesLoaded(sales);
						}
					});

				} catch (Exception x) {
					x.printStackTrace();
				}

			}
		}).start();
	}

	/**
	 * Holds one sale entry; its fields are package-private and default to empty text and the
	 * current time.
	 */
	public static class SaleItem {
		long id = 0;
		long fromTime = System.currentTimeMillis();
		long tillTime = System.currentTimeMillis();
		String newPrice = "";
		String saleText = "";
		String key = "";
		String url = "";
		String urlText = "";
		boolean useHtml = true;

		public SaleItem(){	}

		public SaleItem(long id, String key,
				String newPrice, String saleText, long fromTime, long tillTime,
				String url, String urlText, boolean useHtml) {
			this.id = id;
			this.fromTime = fromTime;
			this.tillTime = tillTime;
			this.newPrice = newPrice;
			this.saleText = saleText;
			this.key = key;
			this.url = url;
			this.urlText = urlText;
			this.useHtml = useHtml;
		}

	}

	public static class NewsItem {

		public long id = 0;
		public String title = "";
		public String text = "";
		public String url = "";
		public String urlText = "";

		public boolean valid = true;
		public boolean showInLite = false;
		public boolean showInFull = false;
		public boolean showInShop = false;
		public boolean useHtml = true;

		public long fromTime = System.currentTimeMillis();
		/**
		 * Initialised after fromTime, so a default item has a zero-length window.
		 */
		public long tillTime = fromTime;

		/**
		 * Marks itself invalid, which is how failed or out-of-window fetches are signalled.
		 */
		public NewsItem(){
			super();
			valid = false;
		}

		public NewsItem(long id, boolean showInLite, boolean showInFull, String title, String text,
				String url, String urlText, long fromTime, long tillTime, boolean showInShop,
				boolean useHtml) {
			this.id = id;
			this.title = title;
			this.text = text;
			this.url = url;
			this.urlText = urlText;
			this.fromTime = fromTime;
			this.tillTime = tillTime;
			this.showInShop = showInShop;
			this.valid = true;
			this.showInLite = showInLite;
			this.showInFull = showInFull;
			this.useHtml = useHtml;
		}
	}

	/**
	 * onSalesLoaded is called from fetchSales and onUpdateAvailable from checkUpdate, both on the
	 * handler's thread.
	 */
	public static interface NewsListener {
		public void onSalesLoaded(ArrayList<SaleItem> item);
		public void onUpdateAvailable(long id, int ver, int verNew);
	}


	public void fetchPercents(Context context) {

		new Thread(new Runnable() {
			public void run() {
				try{

					String str = Jsoup.connect("http://files.example/info/percents.json")

							.timeout(5*1000)

							.ignoreContentType(true)

							.ignoreHttpErrors(true)
							.method(Connection.Method.GET)
							.execute()
							.body();

					JSONObject json = new JSONObject(str);

					final int avg = json.getInt("usual");
					final int low = json.getInt("lesser");

					// Each value is accepted only within 0 to 100, independently: usual 120 with
					// lesser 40 stores only secondaryValue, yet percentsLoaded becomes true.
					if(avg<=100 && avg>=0){
						VoidMoonApplication.sampleValue = avg;
						VoidMoonApplication.percentsLoaded = true;
					}
					if(low<=100 && low>=0){
						VoidMoonApplication.secondaryValue = low;
						VoidMoonApplication.percentsLoaded = true;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}).start();
	}


	public void checkUpdate(final Context context, final NewsListener listener) {

		int version = -1;
		try {
			// The version stays -1 if the package lookup fails, and then no request is made.
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if(version!=-1){

			final int ver = version;

			new Thread(new Runnable() {
				public void run() {
					try{

						String str = Jsoup.connect("http://files.example/info/updates.json")

								.data("ver",Integer.toString(1))

								.timeout(5*1000)

								.ignoreContentType(true)

								.ignoreHttpErrors(true)
								.method(Connection.Method.GET)
								.execute()
								.body();

						JSONObject json = new JSONObject(str);

						final int currentVer = json.getInt("ver");

						// Read as an int and widened to long for the listener.
						final long id = json.getInt("id");

						// The listener fires only when the server's version exceeds the installed
						// versionCode.
						if(currentVer > ver)
							post(new Runnable() {
								public void run() {
									if(listener!=null)
										listener.onUpdateAvailable(id,ver,currentVer);
								}
							});

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}).start();

		}

	}


	public void ignoreUpdate(final Context context, final NewsListener listener) {
	}

}
