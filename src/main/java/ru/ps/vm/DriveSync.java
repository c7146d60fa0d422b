/*
 * Keeps one JSON record (name, data, ver, type, index, lang, where, comm, owner, time) in
 * SharedPreferences under "PREFIX_DATA_" plus a file name built from prefix, name and current
 * language, and mirrors it to files in the Drive app folder. backupToDrive lists the app folder,
 * then on a worker thread updates the first file with the same title, deletes later matches, or
 * creates a new file when none match. syncAll lists the folder and merges each file with the local
 * copy by timestamp, uploading the local copy when it is newer. VoidMoonApplication.syncHost
 * supplies the GoogleApiClient and receives status and results, and the static interrupted flag is
 * checked before each step. The instance fields are shared scratch state: parseJson overwrites
 * them, so callers read them right after a load.
 */
package ru.ps.vm;

import ru.ps.voidmoon.*;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.json.JSONException;
import org.json.JSONObject;

public class DriveSync {
	/**
	 * Payload string stored as the "data" member of the record; replaced by parseJson, setData,
	 * setFileInfo and saveLocal.
	 */
	private String data = "{data = 0}";
	/**
	 * Shared by every instance and set once through setPrefs; loadCurrent, loadPref, saveLocal and
	 * removeLocal dereference it, so a prefs-taking constructor or setPrefs must have run first.
	 */
	private static SharedPreferences prefs;

	/**
	 * First part of the file name; mergeFile resets it from the part of a Drive title before the
	 * first dot.
	 */
	private String prefix = AstroTables.values[0];
	private int version = 0;
	private int type = 0;
	private int index = 0;
	private int lang = 0;
	private int where = 0;
	private int comm = 0;
	private String owner = "nouser@nouser.com";
	private String token = "NOTOKEN";
	private String name = "";
	/**
	 * Milliseconds of the last change; serialize(true) stamps it, parseJson loads it, and
	 * mergeFile and applyQueue compare it to pick the newer copy.
	 */
	private long time = 0L;
	/**
	 * Passed to syncHost.onSyncFailed by reportFailure; set only through setMode.
	 */
	private static int mode;

	/**
	 * Outgoing pair {file name, JSON content}, built by serialize()
	 */
	private String[] pending = {null, null};
	/**
	 * Shared by all instances and worker threads; every step checks it and stops, most of them
	 * also calling reportFailure.
	 */
	private static boolean interrupted;
	private Context context;


	/**
	 * Stores the context; the prefs argument is kept only when no prefs were set before.
	 */
	public DriveSync(Context context, SharedPreferences prefs) {
		this.context = context;
		DriveSync.setPrefs(prefs);
	}

	/**
	 * Builds a record that relies on prefs already set by another instance or setPrefs.
	 */
	public DriveSync(Context context, String prefix, String name, String data) {
		this.context = context;
		setFileInfo(prefix, name, data);
	}
	
	/**
	 * Only the first non-null value sticks; a null argument leaves the field open for a later
	 * call.
	 */
	public static void setPrefs(SharedPreferences prefs) {
		if(DriveSync.prefs == null) {
			DriveSync.prefs = prefs;
		}
	}

	/*
	 * Target file name depending on language
	 */
	private String fileName() {
		
		// For prefix "p", name "n" and language "en" this gives "p.n.en.json"; the language is
		// read at call time, so one record maps to a different key per language.
		return prefix + "." + name + "." + VoidMoonApplication.currentLangName + ".json";
	}

	/**
	 * On null input only time is reset (to 0) and null is returned. Unparsable text keeps the
	 * current fields but sets owner to "" and time to 0. Each missing key falls back on its own:
	 * name, ver, type and data keep their current values, while index, lang, where, owner and time
	 * take 0 or "". All fields are assigned together at the end, and the new data is returned.
	 */
	private String parseJson(String content) {
		if(content == null) {
			time = 0L;
			return null;
		}

		JSONObject jObject = null;
		try {
			jObject = new JSONObject(content);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		final long localTime = System.currentTimeMillis();

		String nname = "";
		int nver = 0, ntype = 0, nindex = 0, nlang = 0, nwhere = 0, ncomm = 0;
		String nowner = "";
		long ntime = 0;
		String ndata = "";
		// Each key sits in its own try, so one missing or mistyped key does not lose the others.
		if(jObject != null) {
			try {
				nname = jObject.getString("name");
			} catch (JSONException e) {
				nname = name;
			}
			try {
				nver = jObject.getInt("ver");
			} catch (JSONException e) {
				nver = version;
Log.e("ODriveObject", "ERROR JSON", e);
			}
			try {
				ntype = jObject.getInt("type");
			} catch (JSONException e) {
				ntype = type;
Log.e("ODriveObject", "ERROR JSON", e);
			}
			try {
				nindex = jObject.getInt("index");
			} catch (JSONException e) {
				nver = version;
				nindex = 0;
Log.e("ODriveObject", "ERROR JSON", e);
			}
			try {
				nlang = jObject.getInt("lang");
			} catch (JSONException e) {
				nver = version;
				nlang = 0;
Log.e("ODriveObject", "ERROR JSON", e);
			}
			try {
				nwhere = jObject.getInt("where");
			} catch (JSONException e) {
				nver = version;
				nwhere = 0;
Log.e("ODriveObject", "ERROR JSON", e);
			}
			try {
				ncomm = jObject.getInt("comm");
			} catch (JSONException e) {
				nver = version;
Log.e("ODriveObject", "ERROR JSON", e);
			}
			try {
				nowner = jObject.getString("owner");
			} catch (JSONException e) {
Log.e("ODriveObject", "ERROR JSON", e);
			}
			try {
				ntime = jObject.getLong("time");
			} catch (JSONException e) {
Log.e("ODriveObject", "ERROR JSON", e);
			}
			try {
				ndata = jObject.getString("data");
			} catch (JSONException e) {
				ndata = data;
Log.e("ODriveObject", "ERROR JSON", e);
			}
		} else {
			// With no parsed object, time stays 0, so this record loses every later time
			// comparison.
			nname = name;
			nver = version;
			ntype = type;
			nindex = index;
			nlang = lang;
			nwhere = where;
			ncomm = comm;
			ndata = data;
		}

		// Fields are written only after every key has been read, so a partial read never leaves
		// half-old, half-new fields.
		version = nver;
		type = ntype;
		index = nindex;
		lang = nlang;
		where = nwhere;
		comm = ncomm;

		time = ntime;
		data = ndata;
		owner = nowner;
		name = nname;

		return data;
	}

	/**
	 * Builds the stored and uploaded form: "version" is a constant 1, while the record's own
	 * version goes under "ver", the key parseJson reads back. modified=true stamps the current
	 * time first, and owner is left out when null. Returns {fileName(), json}, the pair kept in
	 * pending.
	 */
	private String[] serialize(boolean modified) {
		final JSONObject jObject = new JSONObject();
		try {
			jObject.put("version", 1);
			jObject.put("name", name);
			jObject.put("data", data);
			jObject.put("ver", version);
			jObject.put("type", type);
			jObject.put("index", index);
			jObject.put("lang", lang);
			jObject.put("where", where);
			jObject.put("comm", comm);
			if(modified) {
				time = System.currentTimeMillis();
			}
			jObject.put("time", time);
			if(owner != null) {					
				jObject.put("owner", owner);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return new String[] {fileName(), jObject.toString()};
	}
	
	/**
	 * strict=true makes listCallback delete every file in the app folder; otherwise only files
	 * titled like this record are deleted. notifySynced runs as soon as the listing is requested,
	 * not after the deletions.
	 */
	public void syncFromDrive(boolean strict) {
		overwrite = strict;
		// listCallback reads pending[0] later to match titles, so it is filled before the request.
		pending = serialize(true);

		final GoogleApiClient client = getClient();
		if(client == null) {
			showStatus(VoidMoonApplication.getLocalized(context, "noConnectiontoGoogleDrive"));
			reportFailure();
			return;
		}

		if(interrupted) {
			showStatus(VoidMoonApplication.getLocalized(context, "INTERRUPTED"));
			reportFailure();
			return;
		}
		Drive.DriveApi.getAppFolder(client).listChildren(client).setResultCallback(listCallback);
		notifySynced();
	}

	/**
	 * Deletes asynchronously; deleteCallback reports only failures.
	 */
	protected void deleteFile(final DriveId dfile, final int code) {
		final GoogleApiClient client = getClient();
		if(client == null) {
			showStatus(VoidMoonApplication.getLocalized(context, "noConnectiontoGoogleDrive"));
			reportFailure();
			return;
		}

		DriveId driveId = DriveId.decodeFromString(dfile.toString());

		DriveFile file = driveId.asDriveFile();
		file.delete(client).setResultCallback(deleteCallback);
	}

	/**
	 * Starts the save chain: list the app folder, then listForSaveCallback hands the listing to
	 * SaveRunnable on a new thread.
	 */
	public void backupToDrive() {
		final GoogleApiClient client = getClient();
		if(client == null) {
			showStatus(VoidMoonApplication.getLocalized(context, "noConnectiontoGoogleDrive"));
			reportFailure();
			return;
		}

		if(interrupted) {
			showStatus(VoidMoonApplication.getLocalized(context, "INTERRUPTED"));
			reportFailure();
			return;
		}

		// pending is read later by SaveRunnable and contentsCallback on other threads, so it is
		// built once here after the checks pass.
		pending = serialize(true);

		Drive.DriveApi.getAppFolder(client).listChildren(client).setResultCallback(listForSaveCallback);
	}

	/**
	 * Blocking overwrite of an existing Drive file, called from SaveRunnable's worker thread
	 * because of the await calls. Returns false when there is no client, on interrupt, when open
	 * fails, on a write IOException, or when commit fails.
	 */
	private boolean writeToFile(String content, DriveId dfile) {
		DriveApi.DriveContentsResult driveContentsResult;
		final GoogleApiClient client = getClient();
		if(client == null) {
			showStatus(VoidMoonApplication.getLocalized(context, "noConnectiontoGoogleDrive"));
			return false;
		}

		DriveFile file = dfile.asDriveFile();
		OutputStream outputStream;		
		if(interrupted) {
			showStatus(VoidMoonApplication.getLocalized(context, "INTERRUPTED"));
			reportFailure();
			return false;
		}
		// MODE_WRITE_ONLY opens fresh contents, so the write replaces the file rather than
		// appending to it.
		driveContentsResult = file.open(client,
				DriveFile.MODE_WRITE_ONLY, null).await();

		if (!driveContentsResult.getStatus().isSuccess()) {
			return false;
		}

		DriveContents driveContents = driveContentsResult.getDriveContents();
		outputStream = driveContents.getOutputStream();

		try {
			// getBytes uses the platform default charset.
			outputStream.write(content.getBytes());
		} catch (IOException e1) {
Log.e("ODriveObject", "IOException while appending to the output stream", e1);
			return false;
		}

		// Nothing reaches Drive until commit succeeds; its status is the method's result.
		Status cresult = driveContents.commit(client, null).await();
		return cresult.getStatus().isSuccess();
	}

	/**
	 * Create a new file and save it to Drive.
	 */
	private void createContents() {
		// First step of the create chain: contentsCallback writes pending[1] on a thread,
		// createFile names the file pending[0], and fileCreatedCallback reports the result and
		// posts the data.
		final GoogleApiClient client = getClient();
		if(client == null) {
			showStatus(VoidMoonApplication.getLocalized(context, "noConnectiontoGoogleDrive"));
			reportFailure();
			return;
		}

		if(interrupted) {
			showStatus(VoidMoonApplication.getLocalized(context, "INTERRUPTED"));
			reportFailure();
			return;
		}

		// Request new contents; the callback writes them and creates the file.
		Drive.DriveApi.newDriveContents(client).setResultCallback(contentsCallback);
	}

	/**
	 * Create a file in the app folder with the specified content.
	 *
	 */
	private void createFile(final String filename, final DriveContents driveContents) {
		// The title is the record's file name, so later listings find it by an exact title match;
		// the result goes to fileCreatedCallback.
		final GoogleApiClient client = getClient();
		if(client == null) {
			showStatus(VoidMoonApplication.getLocalized(context, "noConnectiontoGoogleDrive"));
			reportFailure();
			return;
		}

		if(interrupted) {
			showStatus(VoidMoonApplication.getLocalized(context, "INTERRUPTED"));
			reportFailure();
			return;
		}

		MetadataChangeSet metadataChangeSet =
				new MetadataChangeSet.Builder()
				.setTitle(filename)
				.setMimeType("application/json")
				.build();

		Drive.DriveApi.getAppFolder(client).createFile(client, metadataChangeSet, driveContents).setResultCallback(fileCreatedCallback);
	}

	/**
	 * Posts with the same fixed owner and token strings the fields start with, not the values from
	 * setCredentials.
	 */
	public void upload(String tableName, String dkey, String json) {
		postData("nouser@nouser.com", "NOTOKEN", tableName, dkey, VoidMoonApplication.currentLangName, json);
	}

	/**
	 * Does nothing when tableName equals AstroTables.values[1] or user is null. Otherwise a new
	 * thread POSTs the form fields email, table, name, hl and data with a 5 second timeout and
	 * logs the response body.
	 */
	private void postData(final String user, final String token, final String tableName, final String dkey,
			final String currentLangName, final String json)
	{
		if(AstroTables.values[1].equals(tableName)) {
			return;
		}

		if(user == null) {
			// NOTHING TO DO
			return;
		}

		final Runnable ptask = new Runnable() {
			@Override
			public void run() {					
				if(json != null) {
final String POST_URL_STR = "https://sync.example/pg/data.json";

						// With retries = 1 the loop makes one attempt; after a failure the 5
						// second sleep runs and then the loop ends.
						final int retries = 1;
						int i = 0;
						while(i < retries) {
							if(interrupted) {
								return;
							}

							++i;
							try {
								Log.d("ODriveObject", "result:" + Jsoup.connect(POST_URL_STR)
										.data("email", user, "table", tableName, "name", dkey, "hl", currentLangName, "data", json)
										.timeout(5000).ignoreContentType(true).method(Connection.Method.POST).execute().body());
								break;
							} catch (IOException e) {
								Log.e("ODriveObject", "CONNECTION ERROR", e);
								try {
									Thread.sleep(5000L);
								} catch (InterruptedException e1) {
									Log.e("ODriveObject", "SOMETHING WRONG", e1);
								}
							}
						}
				}
			}};

		new Thread(ptask).start();
	}

	/**
	 * The static mode tells the host which kind of sync failed.
	 */
	protected void reportFailure() {
		if(VoidMoonApplication.syncHost != null) {
			VoidMoonApplication.syncHost.onSyncFailed(mode);
		}		
	}

	/**
	 * Static so that cleanUp can call it without an instance.
	 */
	private static void notifySynced() {
		if(VoidMoonApplication.syncHost != null) {
			VoidMoonApplication.syncHost.onSynced();
		}		
	}

	/**
	 * Posted by requestSync with a 10 second delay, so the receiver is unregistered even when no
	 * final broadcast arrives.
	 */
	public class ReceiverRemover implements Runnable {
		private Context context;
		public ReceiverRemover(Context context) {
			this.context = context;
		}

		@Override
		public void run() {
			context.unregisterReceiver(syncReceiver);
		}
	};

	/**
	 * Bound to the main looper, so the timeout runs on the UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Gathers items between the start and the final broadcast; applyQueue reads it when the final
	 * one arrives.
	 */
	private ArrayList<SyncItem> queue = new ArrayList<SyncItem>();

	private ReceiverRemover unregisterTask; 
	/**
	 * A start broadcast clears the queue and cancels the timeout, so from then on only the final
	 * broadcast unregisters. Every other broadcast shows a status; a final one applies the queue
	 * and unregisters, and any other adds one SyncItem built from its name, data and time extras,
	 * with time defaulting to now.
	 */
	private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final boolean start = intent.getBooleanExtra("SYNCINTENT_START", false);
			final boolean finish = intent.getBooleanExtra("SYNCINTENT_FINAL", false);

Log.d("ODriveObject", "onReceive() " + start + " " + finish);
			if(start) {
				handler.removeCallbacks(unregisterTask);
				queue.clear();
				return;
			}

			showStatus(VoidMoonApplication.getLocalized(context, "StartAppSync") + "...");

			if(finish) {
				applyQueue(queue);
				handler.removeCallbacks(unregisterTask);
				context.unregisterReceiver(this);
			} else {
				final String n = intent.getStringExtra("SYNCINTENT_DATA");
				final String d = intent.getStringExtra("SYNCINTENT_NAME");
				final long t = intent.getLongExtra("SYNCINTENT_TIME", System.currentTimeMillis());
				queue.add(new SyncItem(d, n, t));
			}
		}};

	/**
	 * Listens only for senders holding the sync permission, broadcasts the data request, and
	 * schedules removal of the receiver after 10 seconds unless a start broadcast cancels it.
	 */
	public void requestSync(Context context) {
		final IntentFilter filter = new IntentFilter("ru.ps.vm.broadcast.sink");
		// only apps holding the signature permission (signed as this app) are heard
		context.registerReceiver(syncReceiver, filter, "ru.ps.vm.permission.SYNC_DATA", null);

		final Intent intent = new Intent("ru.ps.vm.broadcast.source");
		intent.putExtra("PLEASEGIVEMETHEDATA", 1);
		context.sendBroadcast(intent);
		// Cancels an earlier timer so only one removal is ever pending.
		if(unregisterTask != null) {
			handler.removeCallbacks(unregisterTask);
			unregisterTask = null;
		}
		unregisterTask = new ReceiverRemover(context);
		handler.postDelayed(unregisterTask, 10000L);
	}

	/**
	 * List callback - non UI thread
	 */
	private class SyncListRunnable implements Runnable {
		/**
		 * Listing from syncListCallback; released at the end of run unless run stops early.
		 */
		DriveApi.MetadataBufferResult result;

		public SyncListRunnable(DriveApi.MetadataBufferResult res) {
			result = res;
		}

		@Override
		public void run() {
			if(interrupted) {
				showStatus(VoidMoonApplication.getLocalized(context, "INTERRUPTED"));
				reportFailure();
				return;
			}

			// Reports the file count to the host, then merges files in listing order; the first
			// mergeFile failure stops the pass and reports it.
			MetadataBuffer mBuf = result.getMetadataBuffer();
			int count;
			if(VoidMoonApplication.syncHost != null) {
				VoidMoonApplication.syncHost.onFileCount((count = mBuf.getCount()));
			} else {
				count = 0;
			}

			// count restarts at 0 and then serves as the index passed to mergeFile for each file.
			count = 0;
			Iterator<Metadata> it = mBuf.iterator();
			while(it.hasNext()) { 
				if(interrupted) {
					showStatus(VoidMoonApplication.getLocalized(context, "INTERRUPTED"));
					reportFailure();
					return;
				}

				Metadata fileInfo = it.next();

				if(mergeFile(count, fileInfo.getTitle(), fileInfo.getDriveId())) {
					++count;
				} else {
					showStatus(VoidMoonApplication.getLocalized(context, "Errorwhilesynchronizationoccured"));
					reportFailure();
					return;
				}
			}

			if(result != null) {
				result.release();
				result = null;
			}

			notifySynced();
		}

	};

	/**
	 * Starts a full merge: the listing goes to syncListCallback, which hands it to
	 * SyncListRunnable.
	 */
	public void syncAll() {
		final GoogleApiClient client = getClient();
		if(client == null) {
			showStatus(VoidMoonApplication.getLocalized(context, "noConnectiontoGoogleDrive"));
			reportFailure();
			return;
		}

		if(interrupted) {
			showStatus(VoidMoonApplication.getLocalized(context, "INTERRUPTED"));
			reportFailure();
			return;
		}

		Drive.DriveApi.getAppFolder(client).listChildren(client).setResultCallback(syncListCallback);
	}

	/**
	 * Moves work to a new thread, because mergeFile blocks on await.
	 */
	private final ResultCallback<DriveApi.MetadataBufferResult> syncListCallback = new ResultCallback() {
		@Override
		public void onResult(Result result) {
			onSyncListResult((DriveApi.MetadataBufferResult) result);
		}

		public void onSyncListResult(DriveApi.MetadataBufferResult result) {
			if (!result.getStatus().isSuccess()) {
				showStatus(VoidMoonApplication.getLocalized(context, "Problemwhileretrievingresults"));
				reportFailure();
				return;
			}

			new Thread(new SyncListRunnable(result)).start();
		}
	};

	/**
	 * Runs on the receiver's thread. For each item it sets name, loads any stored record under
	 * fileName() and saves the incoming data when there is no record or the stored time is older.
	 * saveLocal stamps the current time, not the item's time: a stored time of 1000 and an item
	 * time of 2000 save the item with a new timestamp.
	 */
	protected void applyQueue(ArrayList<SyncItem> queue) {
		for(int i = 0; i < queue.size(); ++i) {
			if(interrupted) {
				showStatus(VoidMoonApplication.getLocalized(context, "AppSynchasbeenInterrupted"));
				return;
			}

			final SyncItem item = queue.get(i);
			final String localName = item.name;
			final String data = item.data;
			final long time = item.time;
			this.name = localName;
			String local;
			// loadPref parses the stored record into the fields, so this.data and this.time hold
			// the local values afterwards.
			if((local = loadPref(fileName())) == null) {
				// ЗАПИСИ ТАКОГО НЕТ
			} else {
				local = this.data;
			}

			// Used only when a record exists; otherwise local is null and the item is taken
			// regardless of time.
			final long ltime = this.time;
			// принимаем входящие, если записи нет или она старше
			if(local == null || (local != null && (ltime < time))) {
				this.name = localName;
				saveLocal(data);
			}
		}
		//ОБРАТНЫЕ ПОСЫЛКИ НЕ ОРГАНИЗОВАНЫ
		showStatus(VoidMoonApplication.getLocalized(context, "FinishedAppSync"));
	}

	/**
	 * Reads a Drive file and merges it with the local copy by time.
	 */
	private boolean mergeFile(int index, String fileName, DriveId id) {
		// a title is prefix.name.lang.json, stored locally under the current language: other languages wait for theirs
		if(!fileName.endsWith("." + VoidMoonApplication.currentLangName + ".json")) return true;
		// Blocks on await, so it runs only on SyncListRunnable's thread; a false result stops the
		// whole pass.
		DriveApi.DriveContentsResult driveContentsResult;
		final GoogleApiClient client = getClient();
		if(client == null) {
			showStatus(VoidMoonApplication.getLocalized(context, "noConnectiontoGoogleDrive"));
			return false;
		}

		DriveFile file = id.asDriveFile();
		driveContentsResult = file.open(client,
				DriveFile.MODE_READ_ONLY, null).await();

		if (!driveContentsResult.getStatus().isSuccess()) {
			if(VoidMoonApplication.syncHost != null) {
				VoidMoonApplication.syncHost.onFileError(index, fileName, id.toString());
			}
			return false;
		}

		DriveContents driveContents = driveContentsResult.getDriveContents();
		BufferedReader reader = new BufferedReader(new InputStreamReader(driveContents.getInputStream()));
		StringBuilder builder = new StringBuilder();
		String line;
		try {
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
			String contentsAsString = builder.toString();
			driveContents.discard(client);

			if(contentsAsString != null) {
				Log.d("ODriveObject", contentsAsString);
			}

			// parseJson fills the fields from the remote file, so remoteTime must be read before
			// loadPref overwrites them with the local record.
			String remote = parseJson(contentsAsString);
			long remoteTime = this.time;
			// The prefix comes from the title, while name comes from the remote JSON, and
			// saveLocal writes under prefix.name.lang.json built from both.
			prefix = fileName.substring(0, fileName.indexOf('.'));
			String local;
			if((local = loadPref(fileName)) == null) {
				// ЗАПИСИ ТАКОГО НЕТ
			} else {
				local = this.data;
			}
			// Meaningful only when a local record exists; otherwise it still holds the remote
			// time.
			long localTime = this.time;

			if(VoidMoonApplication.syncHost != null) {
				VoidMoonApplication.syncHost.onFileRead(index, fileName, id.toString(), remote, remoteTime, local, localTime);
			}

			// Decision order: equal data is left alone; no local record takes the remote; a newer
			// remote replaces the local; a missing remote or an older remote (local 5000, remote
			// 3000) uploads the local copy; equal times with different data change nothing.
			if(local != null && local.equals(remote)) {
				// ok & ignore
				return true;
			}

			// With no local record the fields are the remote ones, so the remote record is stored
			// with a fresh time.
			if(local == null && remote != null) {
				// take remote


				saveLocal(remote);
				return true;
			}

			if(local == null && remote == null) {
				// ignore
				return true;
			}

			if(local != null && remote != null && !local.equals(remote) && remoteTime > localTime) {
				// take remote
				saveLocal(remote);
				return true;
			}

			if(local != null && remote == null && local != null) {
				// upload local
				this.retry();
				return true;
			}

			if((local != null && remote != null && local != null && !local.equals(remote)) && remoteTime < localTime) {					
				// send local
				this.retry();
				return true;
			}

			return true;
		} catch (IOException e) {
Log.e("ODriveObject", "IOException while appending to the output stream", e);
			if(VoidMoonApplication.syncHost != null) {
				VoidMoonApplication.syncHost.onFileError(index, fileName, id.toString());
			}
			return false;
		}
	}

	private void retry() {
		// the upload runs on after this object has gone on to the next file, so a copy of this record makes it
		final DriveSync copy = new DriveSync(context, prefix, name, data);
		copy.parseJson(serialize(false)[1]);
		copy.setCredentials(owner, token);
		copy.backupToDrive();
	}

	/**
	 * Parses the stored record for the current key into the fields and returns its data, or null
	 * when nothing is stored.
	 */
	public String loadCurrent() {
		final String fileName = fileName();
		if(prefs.contains("PREFIX_DATA_" + fileName)) {
			final String stateValue = prefs.getString("PREFIX_DATA_" + fileName, "{data = 0}");
			parseJson(stateValue);
			return getData();
		}
		return null;
	}

	/**
	 * Returns the raw stored JSON, not the data, and loads its fields into this object as a side
	 * effect.
	 */
	private String loadPref(String dkey) {
		if(prefs.contains("PREFIX_DATA_" + dkey)) {
			final String stateValue = prefs.getString("PREFIX_DATA_" + dkey, "{data = 0}");
			parseJson(stateValue);

			return stateValue;
		}

		return null;
	}

	public void saveData() {
		saveLocal(data);
	}

	/**
	 * Stamps the current time, rebuilds pending and stores the JSON under "PREFIX_DATA_" plus the
	 * file name; commit writes synchronously.
	 */
	public void saveLocal(String data) {
		this.data = data;
		pending = serialize(true);
		final String x = pending[0];
		final String y = pending[1];
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("PREFIX_DATA_" + x, y);
		editor.commit();
	}

	public void removeLocal() {
		final String fileName = fileName();
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("PREFIX_DATA_" + fileName);
		editor.commit();
	}

	/**
	 * Removes every key matching VoidMoonApplication.prefixDataPattern in one commit, logging each
	 * entry, then tells the host the sync ended.
	 */
	public static void cleanUp() {
		if(prefs == null) {
			return;
		}

		final Map<String,?> entries = prefs.getAll();
		SharedPreferences.Editor editor = prefs.edit();
		for (Map.Entry<String, ?> entry : entries.entrySet()) {
			final String key = entry.getKey();
			Log.d("ODriveObject", entry.getKey() + ": " + entry.getValue().toString());
			if(isTempKey(key)) {
				Log.d("ODriveObject", entry.getKey() + "> DELETED ");
				editor.remove(key);
			}
		}
		editor.commit();

		notifySynced();
	}

	public String getData() {
		return data;
	}

	public void setFileInfo(String prefix, String name, String data) {
		this.prefix = prefix;
		this.name = name;
		this.data = data;
	}

	private static boolean isTempKey(String key) {
		// matches() requires the whole key to fit the pattern, not just a part of it.
		return VoidMoonApplication.prefixDataPattern.matcher(key).matches();
	}

	private GoogleApiClient getClient() {
		// Returns null when no host is registered, which every Drive step treats as no connection.
		if(VoidMoonApplication.syncHost != null) {
			return VoidMoonApplication.syncHost.getClient();
		}
		return null;
	}

	private void showStatus(String msg) {
		if(VoidMoonApplication.syncHost != null) {
			VoidMoonApplication.syncHost.showStatus(new String[]{msg});
		}
	}

	@Override
	public String toString() {
		return fileName() + " " + (owner != null ? owner : "") + " " + Long.toString(time) + " " + data;
	}

	public DictionaryInfo getInfo() {
		// The lookup depends on owner and token, so setCredentials should run first.
		return DictionaryCache.getInstance().lookup(owner, token, prefix, name);
	}

	//Credentials
	public void setCredentials(String email, String token) {
		// owner is written into the JSON and sent as the POST email; token is used only for
		// postData and getInfo.
		owner = email;
		this.token = token;
	}

	public void setData(String d) {
		data = d;
	}

	/**
	 * List callback - non UI thread
	 */
	private class SaveRunnable implements Runnable {

		/**
		 * Released on every exit except the interrupt check inside the main loop.
		 */
		private DriveApi.MetadataBufferResult customResult;

		public SaveRunnable(DriveApi.MetadataBufferResult customResult) {
			this.customResult = customResult;
		}

		@Override
		public void run() {					
			showStatus(VoidMoonApplication.getLocalized(context, "Filesaving") + "...");

			MetadataBuffer mBuf = customResult.getMetadataBuffer();
			Iterator<Metadata> it = mBuf.iterator();
			// Matching uses the title built when backupToDrive serialized the record.
			final String originalTitle = pending[0];
			int dublicates = 0;

			while(it.hasNext()) {
				if(interrupted) {
					showStatus(VoidMoonApplication.getLocalized(context, "INTERRUPTED"));
					reportFailure();
					return;
				}

				Metadata fileInfo = it.next();
				// the first matching file is updated, the rest are removed
				if(originalTitle.equals(fileInfo.getTitle())) {
					if(dublicates == 0) {
						dublicates = 1;

						showStatus(VoidMoonApplication.getLocalized(context, "Updatingalreadycreatedfile") + "...");
						// countdown starts at 1, so there is one write attempt. On success the
						// break leaves countdown at 0; on failure the thread sleeps 5 seconds, the
						// test sees 0 and leaves countdown at -1, which triggers the error branch
						// below.
						int countdown = 1;
						while(countdown-- > 0) {
							if(interrupted) {
								if(customResult != null) {
									customResult.release();
									customResult = null;
								}
								showStatus(VoidMoonApplication.getLocalized(context, "INTERRUPTED"));
								reportFailure();
								return;
							}

							if(writeToFile(pending[1], fileInfo.getDriveId())) {				
								if(pending[0] != null && pending[1] != null) {
									// The server copy is posted only after the Drive write
									// succeeded.
									postData(owner, token, prefix, name, VoidMoonApplication.currentLangName, data);
								}
								break;
							} else {
								try {
									Thread.sleep(5000L);
								} catch (InterruptedException e1) {
									Log.e("ODriveObject", "SOMETHING WENT WRONG", e1);
								}
							}
						}

						if(countdown < 0) {
							if(customResult != null) {
								customResult.release();
								customResult = null;
							}

							showStatus(VoidMoonApplication.getLocalized(context, "Erroroccured"));
							reportFailure();
							return;
						}
					} else {
						showStatus(VoidMoonApplication.getLocalized(context, "Removingdublicates") + "...");					
						// Deletion is asynchronous and runs while the loop continues.
						deleteFile(fileInfo.getDriveId(), 1);
					}
				}
			}

			if(customResult != null) {
				customResult.release();
				customResult = null;
			}

			// No matching title means the file does not exist yet, so the create chain starts;
			// otherwise the update already finished the save.
			if(dublicates == 0) {
				createContents();
			} else {
				notifySynced();
			}
		}

	};

	/**
	 * Moves to a new thread because SaveRunnable blocks in writeToFile.
	 */
	private final ResultCallback<DriveApi.MetadataBufferResult> listForSaveCallback = new ResultCallback() {
		@Override
		public void onResult(Result result) {
			onListForSaveResult((DriveApi.MetadataBufferResult) result);
		}

		public void onListForSaveResult(DriveApi.MetadataBufferResult customResult) {
			if (!customResult.getStatus().isSuccess()) {
				showStatus(VoidMoonApplication.getLocalized(context, "Problemwhileretrievingresults"));
				reportFailure();
				return;
			}

			showStatus(VoidMoonApplication.getLocalized(context, "Filesaving") + "...");
			new Thread(new SaveRunnable(customResult)).start();
		}
	};

	/**
	 * Success sends no notification, so the host hears only about failed deletions.
	 */
	private final ResultCallback<Status> deleteCallback = new ResultCallback() {
		@Override
		public void onResult(Result result) {
			onDeleteResult((Status) result);
		}

		public void onDeleteResult(Status deleteResult) {
			if (!deleteResult.getStatus().isSuccess()) {
				showStatus(VoidMoonApplication.getLocalized(context, "Problemwhileretrievingresults"));
				reportFailure();
				return;
			}
		}
	};

	/**
	 * Runs on the callback thread. A strict sync deletes every file in the app folder, and
	 * otherwise only files titled like pending[0]; overwrite is cleared on both exits shown here.
	 */
	private final ResultCallback<DriveApi.MetadataBufferResult> listCallback = new ResultCallback() {
		@Override
		public void onResult(Result result) {
			onListResult((DriveApi.MetadataBufferResult) result);
		}

		public void onListResult(DriveApi.MetadataBufferResult customResult) {
			if (!customResult.getStatus().isSuccess()) {
				showStatus(VoidMoonApplication.getLocalized(context, "Problemwhileretrievingresults"));
				overwrite = false;
				return;
			}

			showStatus(VoidMoonApplication.getLocalized(context, "Datadrop"));

			MetadataBuffer mBuf = customResult.getMetadataBuffer();
			Iterator<Metadata> it = mBuf.iterator();
			String pendingName = pending[0];

			while(it.hasNext()) {
				if(interrupted) {
					showStatus(VoidMoonApplication.getLocalized(context, "INTERRUPTED"));
					reportFailure();
					return;
				}

				Metadata fileInfo = it.next();
				if(overwrite || pendingName.equals(fileInfo.getTitle())) {
					deleteFile(fileInfo.getDriveId(), 0);
				}
			}

			overwrite = false;
			showStatus(VoidMoonApplication.getLocalized(context, "Datahasbeendropped"));
		}
	};

	/**
	 * Set by syncFromDrive and read and cleared by listCallback, so only one strict pass is active
	 * at a time.
	 */
	private boolean overwrite = false;

	/**
	 * Create a new file callback.
	 */
	private final ResultCallback<DriveApi.DriveContentsResult> contentsCallback = new ResultCallback() {
		@Override
		public void onResult(Result result) {
			onContentsResult((DriveApi.DriveContentsResult) result);
		}

		public void onContentsResult(DriveApi.DriveContentsResult cResult) {
			if (!cResult.getStatus().isSuccess()) {
				showStatus(VoidMoonApplication.getLocalized(context, "Errorwhiletryingtocreatenewfilecontents"));
				reportFailure();
				return;
			}

			final DriveContents contents = cResult.getDriveContents();
			// The write runs off the callback thread; closing the writer flushes it into the
			// contents before createFile passes them to Drive.
			new Thread() {
				@Override
				public void run() {
					if(interrupted) {
						showStatus(VoidMoonApplication.getLocalized(context, "INTERRUPTED"));
						reportFailure();
						return;
					}

					String filename = pending[0];

					// Write the pending JSON to the new contents.
					final String content = pending[1];
					OutputStream outputStream = contents.getOutputStream();
					Writer writer = new OutputStreamWriter(outputStream);
					try {
						writer.write(content);
						writer.close();
					} catch (IOException e1) {
Log.e("ODriveObject", e1.getMessage());
						reportFailure();
					}
					createFile(filename, contents);
				}
			}.start();

		}
	};

	/**
	 * On success tells the host onSave and, once pending is filled, posts the record's data to the
	 * server.
	 */
	private final ResultCallback<DriveFolder.DriveFileResult> fileCreatedCallback =
			new ResultCallback() {
		@Override
		public void onResult(Result result) {
			onFileCreated((DriveFolder.DriveFileResult) result);
		}

		public void onFileCreated(DriveFolder.DriveFileResult fResult) {
			if (!fResult.getStatus().isSuccess()) {
				showStatus(VoidMoonApplication.getLocalized(context, "Errorwhilecreatingthefile"));
				reportFailure();
				return;
			}
			showStatus(VoidMoonApplication.getLocalized(context, "Filesaved"));

			if(VoidMoonApplication.syncHost != null) {
				VoidMoonApplication.syncHost.onSave();
			}

			if(pending[0] != null && pending[1] != null) {
				postData(owner, token, prefix, name, VoidMoonApplication.currentLangName, data);
			}
		}
	};

	/**
	 * Static, so it applies to every instance's failure reports.
	 */
	public static void setMode(int mode) {
		DriveSync.mode = mode;
	}

	/**
	 * Stays set until reset, so once set to true every later call stops at its first check with
	 * the INTERRUPTED status.
	 */
	public static void setInterrupted(boolean interrupted) {
		DriveSync.interrupted = interrupted;
	}

}
