/*
 * Updates the local calendar database in up to three background stages that hand off from one
 * thread to the next. An info task fetches and parses a JSON catalogue of per-language database
 * files. A download task copies a server file or a bundled raw resource into a temp file, and a
 * decompress task expands that XZ archive and swaps it in at the database path. Each stage builds
 * and starts the next, passes language, URL and timestamp through constructors, and reports every
 * outcome to the one Callback given at the start. Thread handles are static, and tasks poll the
 * interrupt flag only between blocking calls.
 */
package ru.ps.voidmoon;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.tukaani.xz.SeekableFileInputStream;
import org.tukaani.xz.SeekableXZInputStream;
import org.json.JSONException;
import org.json.JSONObject;

// Класс, выполняющий автоматическое обновление базы данных.
// Состоит из нескольких методов, запускающих в отдельных потоках
// статические вложенные классы.
// Так как обновление базы данных на мобильном устройстве
// всегда разбито на три длительные операции,
// каждая из которых может быть прервана пользователем,
// классы написаны в виде цепочки, и передают друг другу
// управляющие сообщения через зарегистрированый в первом из них Callback.
// Для передачи данных между методами классов другне параметры конструкторов.

public class DbUpdater {

    private static DbUpdater instance = null;

    /**
     * Lazily creates one shared instance; the updater keeps no per-instance state, since all
     * thread handles are static.
     */
    public static DbUpdater getInstance() {
        if (instance == null) {
            instance = new DbUpdater();
        }
        return instance;
    }

    // Главный метод: наличие обновлений
    public void checkInfo(final Callback callback) {
        // Mode 0: the task only fetches the catalogue and hands it to callback.onList, with no
        // download.
        startInfoThread(new InfoFetchTask(callback));
    }

    // Главный метод: скачивание новой версии БД
    public void download(final Callback callback, final String lang, final String url, final long timestamp, boolean useLocal) {
        // Mode 1 skips the catalogue fetch and goes straight to choosing a source for the given
        // URL; a null url ends in onError instead.
        startInfoThread(new InfoFetchTask(callback, lang, url, timestamp, useLocal));
    }

    private static void startInfoThread(Runnable runnable) {
        // Interrupting first makes a repeated call replace the running stage rather than run
        // beside it; interrupt only sets a flag, so the old thread stops at its next check.
        stopInfoThread();
        infoThread = new Thread(runnable);
        infoThread.start();
    }
    private static void startDownloadThread(Runnable runnable) {
        stopDownloadThread();
        downloadThread = new Thread(runnable);
        downloadThread.start();
    }
    private static void startDecompressThread(Runnable runnable) {
        // Because the new thread is stored in downloadThread, it is stopDownloadThread, and so
        // stopAll, that interrupts a running decompression.
        stopDecompressThread();
        // поток распаковки хранится в downloadThread
        downloadThread = new Thread(runnable);
        downloadThread.start();
    }

    private static void stopInfoThread() {
        // Exceptions from interrupt, such as a SecurityException, are swallowed so stopping never
        // fails the caller.
        try {
            if(infoThread != null) {
                infoThread.interrupt();
            }
        }
        catch(Exception e) { }
    }
    private static void stopDownloadThread() {
        try {
            if (downloadThread != null) {
                downloadThread.interrupt();
            }
        }
        catch(Exception e) { }
    }
    private static void stopDecompressThread() {
        try {
            if (decompressThread != null) {
                decompressThread.interrupt();
            }
        }
        catch(Exception e) { }
    }
    public static void stopAll() {
        // Each task sees the flag at its next check; download and decompression then report
        // onError with "Interrupted by user".
        stopInfoThread();
        stopDownloadThread();
        stopDecompressThread();
    }
    // Потоки
    private static Thread infoThread = null;
    private static Thread downloadThread = null;
    private static Thread decompressThread = null;

    // Класс для работы в отдельном потоке
    private static class InfoFetchTask implements Runnable {

        private Callback callback = null;
        private InfoSnapshot info;
        private String lang = null;
        private String url = null;
        /**
         * Selects the branch in run: 0 only lists, 1 downloads the URL given to the constructor,
         * and 2 fetches the catalogue first and takes url and time for lang from it.
         */
        private int mode = 0;
        private long time = 0;
        /**
         * When true, the downloaded file is installed without decompression and the bundled
         * fallback is refused.
         */
        private boolean useLocal = false;

        public InfoFetchTask(Callback callback) {
            super();
            this.callback = callback;
            this.mode = 0;
        }
        public InfoFetchTask(Callback callback, String lang, String url, long time, boolean useLocal) {
            super();
            this.callback = callback;
            this.mode = 1;
            this.lang = lang;
            this.url = url;
            this.time = time;
            this.useLocal = useLocal;
        }

        public void run() {

            if ((mode == 0) || (mode == 2)) {
                info = loadInfo();
                // onList runs even when loadInfo failed or was interrupted; it then receives an
                // empty snapshot rather than null.
                callback.onList(info);

                if (mode == 0) {
                    return;
                }

                url = info.strings.get(lang);
                time = info.timestamps.get(lang);
            }

            // A null url leaves nothing to fetch and is reported as a format error.
            if (url != null) {
                startDownload(lang, url, time, callback, useLocal);
            }
            else {
                callback.onError("Incorrect data format");
            }
        }

        public void startDownload(String lang, String url, long time, Callback callback, boolean useLocal) {
            DownloadTask dl = null;
            // Passing url as null makes DownloadTask read the bundled raw resource. That happens
            // when lang is a base language, the installed data for it is at least as new as time,
            // and useLocal is off. Example: installed timestamp 200 and offered 150 takes the
            // bundled path, while offered 250 downloads url. The server url always goes in as
            // url2, which later reaches onDownload.
            if ((VoidMoonApplication.isBaseLanguage(lang)) && (VoidMoonApplication.infoData.timestamps.get(lang) >= time) && (!useLocal)) {
                dl = new DownloadTask(callback, null, lang, url, time, useLocal);
            }
            else {
                dl = new DownloadTask(callback, url, lang, url, time, useLocal);
            }
            startDownloadThread(dl);
        }

        public InfoSnapshot loadInfo() {
                // Fetches the catalogue with a five-second timeout, ignoring content type and HTTP
                // status so any body reaches the parser. A bad body then fails as JSONException.
                // Every failure returns an empty InfoSnapshot instead of throwing.
                try {
                    String dbTextContent = Jsoup.connect("http://calendar-data.example/info/info.json")
                            .timeout(5000)
                            .ignoreContentType(true)
                            .ignoreHttpErrors(true)
                            .method(Connection.Method.GET)
                            .execute()
                            .body();

                    // The blocking fetch is not cut short by interrupt; the flag is checked once
                    // it returns, and the result is discarded.
                    if(Thread.currentThread().isInterrupted()) {
                        return new InfoSnapshot();
                    }

                    return VoidMoonApplication.parseCacheJson(new JSONObject(dbTextContent));
                }
                catch (IOException io) {
                    io.printStackTrace();
                } catch (JSONException je) {
                    je.printStackTrace();
                }

                return new InfoSnapshot();
        }
    }

    // Класс для работы в отдельном потоке
    private static class DownloadTask implements Runnable {

        private Callback callback = null;
        /**
         * Source URL, or null to read the bundled raw resource; it also picks the wording of
         * warnings and is what finish(2) reports.
         */
        private String url = null;
        private URL server_url;
        private InputStream input = null;
        private OutputStream output = null;
        private HttpURLConnection connection = null;
        private File cache_dir = null;
        private File temp_file = null;
        /**
         * A server may report -1 when the length is unknown; then no progress is sent at all.
         */
        private int contentLength = 1;
        private String lang = null;
        /**
         * Server URL of the language file, handed on to DecompressTask and reported from there
         * through onDownload.
         */
        private String url2 = null;
        private long time = 0;
        private boolean useLocal = false;

        public DownloadTask(Callback callback, String url, String lang, String url2, long time, boolean useLocal) {
            super();
            this.callback = callback;
            this.url = url;
            this.lang = lang;
            this.url2 = url2;
            this.time = time;
            this.useLocal = useLocal;
        }

        public void run() {

            // A true result means download already ended the stage through finish, so run just
            // returns. If the first copy throws, a warning is sent and the bundled resource is
            // copied instead. With useLocal no such fallback exists, and the run ends with an
            // error.
            try {
                boolean interrupted = download(false);
                if (interrupted) {
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
                // This finish closes the streams and connection left open by the failed attempt
                // before the retry opens new ones.
                finish(1, (url != null ? "I/O Error while server connection" : "I/O Error while local data access"));
                try {
                    if(useLocal) {
                        finish(0, "This is not possible. The app needs Internet and more free memory!");
                        return;
                    }
                    if (download(true)) {
                        return;
                    }
                }
                catch (IOException ee) {
                    ee.printStackTrace();
                    finish(0, "I/O Error while local data access");
                    return;
                }
            }

            // With useLocal the copied file already is the database, so it replaces the database
            // file directly and onDownload fires without a decompression stage.
            if (useLocal) {
                if (temp_file != null) {
                    moveFile(temp_file.getAbsolutePath());
                }

                finish(2, "Ready");
                return;
            }

            try {
                // The output temp file goes in the cache directory that prepareTempFiles cleared,
                // and the copied temp file becomes the decompressor's source.
                File temp_out = File.createTempFile("unxz", ".tmp", cache_dir);
                startDecompressThread(new DecompressTask(callback, temp_file.getAbsolutePath(), temp_out.getAbsolutePath(), lang, url2, time));
            } catch (IOException e) {
                callback.onError("I/O Error while local data access");
                e.printStackTrace();
            }
        }

        // Загрузка файла с сервера или из ресурсов приложения
        private boolean download(boolean force) throws IOException {

            // Returns true after it has ended the stage itself (interrupt or a non-200 response)
            // and false after a full copy; I/O failures propagate to run. With url null or force
            // set, the bundled raw resource is the source, and available() serves as its length.
            if((url == null) || force) {
                input = VoidMoonApplication.appContext.getResources().openRawResource(R.raw.voidmoon_en___sqlite_xz);
                contentLength = input.available();
            }
            else {
                server_url = new URL(url);
                connection = (HttpURLConnection) server_url.openConnection();
                connection.connect();

                if (Thread.currentThread().isInterrupted()) {
                    finish(0, "Interrupted by user");
                    return true;
                }

                // Any status other than 200 ends the stage with an error before a byte is written.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    finish(0, "Wrong server response");
                    return true;
                }

                contentLength = connection.getContentLength();
                input = connection.getInputStream();
            }

            // Runs only after the source is open, and removes leftovers of earlier runs from the
            // temp directory.
            prepareTempFiles();

            output = new FileOutputStream(temp_file);

            byte data[] = new byte[8192];
            long total = 0;
            int count;

            callback.onStart();
            // When decompression follows, progress counts against twice the compressed length, so
            // this copy fills the first half of the bar. Example: with contentLength 1000 and 500
            // bytes read, onProgress gets 500 of 2000. With useLocal the copy is the whole job, so
            // the total is contentLength.
            while ((count = input.read(data)) != -1) {
                // The interrupt flag is polled once per 8192-byte block.
                if (Thread.currentThread().isInterrupted()) {
                    finish(0, "Interrupted by user");
                    return true;
                }
                total += count;
                if (contentLength > 0) {
                    callback.onProgress(lang, total, (useLocal ? contentLength : contentLength * 2));
                }
                output.write(data, 0, count);
            }

            // On the bundled fallback, a non-base lang is replaced by the first language code and
            // url2 by that language's catalogue URL. These are the values the decompression stage
            // later reports.
            if(force) {
                // Текущий язык не доступен
                Log.d("ODownloadLang", lang);
                if(!VoidMoonApplication.isBaseLanguage(lang)) {
                    lang = VoidMoonApplication.languageCodes[0];
                    Log.d("ODownloadLang", lang);
                    url2 = VoidMoonApplication.infoData.strings.get(lang);
                    Log.d("ODownloadLang", url2);
                }
            }

            // Closing the output here completes the temp file before decompression reads it; only
            // a warning is sent, not an error.
            finish(1, (url != null ? "File has been downloaded for decompression" : "File has been prepared for decompression"));
            return false;
        }

        // Перемещение файла на место базы данных
        private void moveFile(String src) {
            File db_file = new File(VoidMoonApplication.dbPath + "/" + VoidMoonApplication.dbFileName);
            File parentDir = db_file.getParentFile();
            if (!parentDir.exists()) {
                parentDir.mkdirs();
            }
            // The database is force-closed before its file is deleted. The rename runs only once
            // the old file is gone, and the database is then reacquired.
            if(db_file.exists()) {
                DatabaseManager.getInstance().forceClose();
                db_file.delete();
            }
            File tempOut = new File(src);
            if (tempOut.exists() && !db_file.exists()) {
                tempOut.renameTo(db_file);
                DatabaseManager.getInstance().acquire();
            }
        }

        // Подготовка временных файлов
        private void prepareTempFiles() throws IOException {
            // Old files are cleared first, and the directory is checked again afterwards because
            // createTempFile needs it to exist.
            cache_dir = new File(VoidMoonApplication.tempPath);
            if (cache_dir.exists()) {
                VoidMoonApplication.deleteChildren(cache_dir);
            }
            if (!cache_dir.exists()) {
                cache_dir.mkdirs();
            }
            temp_file = File.createTempFile("dwnld", ".tmp", cache_dir);
        }

        // Подчищаем
        private void finish(int exit, String msg) {
            // Exit code 1 sends onWarning, 2 reports success through onDownload with lang, url and
            // time, and any other value is an error. The output is closed before the callback, and
            // the input and connection after it.
            try {
                if (output != null) output.close();
            } catch (IOException ignored) {
            }
            if (exit == 1) callback.onWarning(msg);
            else if (exit == 2) callback.onDownload(lang, url, time);
            else callback.onError(msg);
            try {
                if (input != null) input.close();
            } catch (IOException ignored) {
            }

            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Expands the compressed temp file into dst, then installs dst as the database; here finish
     * uses exit 1 for success, unlike DownloadTask where 1 is a warning.
     */
    private static class DecompressTask implements Runnable {

        private Callback callback = null;
        private long timestamp = 0;
        private SeekableXZInputStream decompressor = null;
        private SeekableFileInputStream xzFile = null;
        private FileOutputStream output_db;
        private String lang = null;
        private String url = null;
        private String src = null;
        private String dst = null;

        public DecompressTask(Callback callback, String src, String dst, String lang, String url, long timestamp) {
            super();
            this.callback = callback;
            this.src = src;
            this.dst = dst;
            this.lang = lang;
            this.url = url;
            this.timestamp = timestamp;
        }

        public void run() {
            try {
                byte data[] = new byte[8192];
                int count;
                long total = 0;
                xzFile = new SeekableFileInputStream(src);

                output_db = new FileOutputStream(dst);
                decompressor = new SeekableXZInputStream(xzFile);
                // length() is the uncompressed size from the XZ index, so progress runs from
                // halfway to full. Example: with length 4,000,000, after the first 8192 bytes
                // onProgress gets 4,008,192 of 8,000,000.
                long length = decompressor.length();

                try {
                    while ((count = decompressor.read(data)) != -1) {
                        if (Thread.currentThread().isInterrupted()) {
                            finish(0, "Interrupted by user");
                            return;
                        }
                        output_db.write(data, 0, count);
                        total += count;
                        callback.onProgress(lang, total + length, (int) (length * 2));
                    }
                }
                catch (OutOfMemoryError ex) {
                    // Running out of memory while decoding goes to onOutOfMemory instead of
                    // onError, and the database is not replaced.
                    finish(2, "Not enought memory!");
                    return;
                }

                finish(1, "Ready");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // FileNotFoundException is caught before IOException because it is a subclass of
                // it.
                finish(0, "File not found while decompression");
            } catch (IOException e) {
                e.printStackTrace();
                finish(0, "I/O Error while decompression");
            }
        }

        // Перемещение файла после распаковки
        private void moveToDestination() {
            // The compressed source is deleted first. Then the old database is force-closed and
            // deleted, dst is renamed into place, and the database is reacquired.
            File xzSrc = new File(src);
            if (xzSrc.exists()) {
                xzSrc.delete();
            }

            File db_file = new File(VoidMoonApplication.dbPath + "/" + VoidMoonApplication.dbFileName);
            File parentDir = db_file.getParentFile();
            if (!parentDir.exists()) {
                parentDir.mkdirs();
            }
            if(db_file.exists()) {
                DatabaseManager.getInstance().forceClose();
                db_file.delete();
            }
            File tempOut = new File(dst);
            if (tempOut.exists() && !db_file.exists()) {
                tempOut.renameTo(db_file);
                DatabaseManager.getInstance().acquire();
            }
        }
        /**
         * Streams are closed and the output flushed before the move, so the renamed file holds
         * every written byte. Only exit 1 installs the file, and a failure during the move is
         * logged and swallowed, so onWarning and onDownload still follow.
         */
        private void finish(int exit, String msg) {
            try {
                if (decompressor != null) decompressor.close();
            } catch (IOException ignored) {
                ignored.printStackTrace();
            }
            try {
                if (xzFile != null) xzFile.close();
            } catch (IOException ignored) {
                ignored.printStackTrace();
            }
            try {
                if(decompressor != null) decompressor.close();
            }
            catch (IOException ignored) {
                ignored.printStackTrace();
            }
            try {
                if (output_db != null) {
                    output_db.flush();
                    output_db.close();
                }
            }
            catch (IOException ignored){
                ignored.printStackTrace();
            }

            if (exit == 1) {
                try {
                    moveToDestination();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (exit == 1) {
                callback.onWarning(msg);
                callback.onDownload(lang, url, timestamp);
            }
            else if (exit == 2) callback.onOutOfMemory(msg);
            else callback.onError(msg);
        }
    }



    /**
     * Parsed catalogue: per-language download URLs in strings, data timestamps, sizes, a language
     * order, a version and a prefix. The no-argument form gives empty maps and the noUrlFound
     * prefix, which is what callers get when fetching or parsing fails.
     */
    public static class InfoSnapshot {

        public HashMap<String, String> strings = new HashMap<String, String>();
        public HashMap<String, Long> timestamps = new HashMap<String, Long>();
        public ArrayList<String> order = new ArrayList<String>();
        public HashMap<String, Long> sizes = new HashMap<String, Long>();
        public long version = 0;
        public String prefix = VoidMoonApplication.noUrlFound;

        public InfoSnapshot() {

        }

        /**
         * Keeps the given collections by reference rather than copying them.
         */
        public InfoSnapshot(HashMap<String, String> strings, HashMap<String, Long> timestamps, ArrayList<String> order, HashMap<String, Long> sizes, String prefix, long version) {
            this.strings = strings;
            this.timestamps = timestamps;
            this.sizes = sizes;
            this.order = order;
            this.prefix = prefix;
            this.version = version;
        }
    }
}
