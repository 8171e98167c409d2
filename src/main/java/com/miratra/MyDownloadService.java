/*
 * Runs a bound Android service that fetches a list of files over HTTP into a save directory, and
 * tells native game code, through the main-thread handler, when a requested image is on disk.
 * startDownload builds or resets a DownloadQueue from a list file and starts a DownloadWorker.
 * Each of the worker's pool threads loops: take a task from the queue, rewrite the list file with
 * what remains from time to time, download to a ".df" temp file, check its MD5 prefix against the
 * list, and rename it into place. Callers request single images through enqueueDownload, which
 * goes straight to the queue or, for large lists, through a dispatcher thread's looper. The
 * queue's synchronized methods guard the state these threads share, and stopCurrent ends a worker
 * by setting a flag, quitting its looper and interrupting its pool.
 */
package com.miratra;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.cocos2dx.lib.Cocos2dxHelper;

@SuppressLint("HandlerLeak")
public class MyDownloadService extends Service {

    /**
     * Bundle keys for the messages passed to the dispatcher handler and the main-thread handler.
     */
    public final String KEY_UID = "uId";
    public final String KEY_ORIG_NAME = "origName";
    public final String KEY_ADD_FIRST = "addFirst";
    /**
     * MSG_DISPATCH goes to the worker's dispatcher looper, while MSG_CANCEL and MSG_NATIVE_IMAGE
     * go to uiHandler on the main thread.
     */
    public final int MSG_DISPATCH = 101;
    public final int MSG_CANCEL = 1;
    public final int MSG_NATIVE_IMAGE = 2;
	
    private DownloadQueue queue;
    private Handler uiHandler;
    /**
     * Holds workers that were stopped but whose pool threads had not yet finished when stopCurrent
     * ran.
     */
    private ArrayList<DownloadWorker> retiredWorkers;
    /**
     * Volatile because binder callers, the main thread and download threads all read or replace
     * it.
     */
    private volatile DownloadWorker currentWorker;

    /**
     * Returned from onBind, so a bound client can call getService and then use the public methods
     * directly.
     */
    private final IBinder binder;
    public class DownloadBinder extends Binder {
        public MyDownloadService getService() {
            return MyDownloadService.this;
        }
    }

    public MyDownloadService() {
        // Bound to the main looper, so native callbacks and the stop after a lost connection run
        // on the UI thread, whichever download thread posted them.
        uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_CANCEL: {
                        // A download thread sends this when neither Wi-Fi nor internet is
                        // available; it stops and drops the whole worker.
                        stopCurrent();
                    } break;
                    case MSG_NATIVE_IMAGE: {
                        Bundle bundle = msg.getData();
                        Cocos2dxHelper.nativeDownloadAImage(bundle.getString(KEY_ORIG_NAME));
                    } break;
                    default: break;
                }
            }
        };

        currentWorker = null;
        binder = new DownloadBinder();
    }

    /**
     * Does nothing when no worker is running. While a dispatcher looper is live, the request is
     * packed into a Bundle and handled on that thread, which then calls queue.enqueue. Otherwise,
     * as when the list has 20 or fewer names, enqueue runs directly on the caller's thread.
     */
    public void enqueueDownload(long uId, String origName, boolean addFirst) {
        if (currentWorker != null) {
        	if (null != currentWorker.callbackHandler) {
        		Handler handler = currentWorker.callbackHandler;
        		Message msg = new Message();
        		msg.what = MSG_DISPATCH;
        		Bundle bundle = new Bundle();
        		bundle.putLong(KEY_UID, uId);
        		bundle.putString(KEY_ORIG_NAME, origName);
        		bundle.putBoolean(KEY_ADD_FIRST, addFirst);
        		msg.setData(bundle);
        		handler.sendMessage(msg);
        	} else {
        		queue.enqueue(uId, origName, addFirst);
        	}
        }
    }

    /**
     * Returns true when there was no worker or its pool had already terminated. stop uses
     * shutdownNow, which does not wait, so a worker whose threads are still running is moved to
     * retiredWorkers and false is returned. In every case currentWorker is cleared so a new worker
     * can start.
     */
    public boolean stopCurrent() {
    	boolean stopped = true;
        if (currentWorker != null) {
            if (!currentWorker.isStopped()) {
                currentWorker.stop();
            }
            if (!currentWorker.isTerminated()) {
                retiredWorkers.add(currentWorker);
                stopped = false;
            }
            currentWorker = null;
        }
        return stopped;
    }

    /**
     * Always returns true. The queue, and with it the list file path, is created on the first call
     * only; later calls keep the loaded names and call reset, which hands interrupted downloads
     * back. Example: 100 pending names with maxThreads 3 gives a pool of four threads, one
     * dispatcher and three download loops, while 15 names gives a single download thread and no
     * dispatcher.
     */
    public boolean startDownload(int maxThreads, String listPath, String baseUrl, String saveDir) {
        boolean result = true;
        // The old worker is stopped before the queue is reset, so its threads stop taking tasks
        // from it.
        if (currentWorker != null)
            stopCurrent();
        if (queue == null) {
            queue = new DownloadQueue(listPath, baseUrl, saveDir);
        }
        else {
            queue.reset(baseUrl, saveDir);
        }
        int size = queue.size();
        boolean enableDispatch = true;
        // Small lists use one download thread and no dispatcher, so enqueueDownload goes straight
        // to the queue.
        if (size <= 20) {
            enableDispatch = false;
            maxThreads = 1;
        }
        currentWorker = new DownloadWorker(maxThreads, enableDispatch);
        currentWorker.start();
        return result;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // stopCurrent adds to this list, so it must exist before any worker is stopped.
        retiredWorkers = new ArrayList<DownloadWorker>();
    }

    @Override
    public void onDestroy() {
        // Ends the running worker's threads when the service is destroyed.
        stopCurrent();
        super.onDestroy();
    }

    /**
     * One unit of work for a download thread: the file name, the local target path, the source
     * URL, and whether the list file should be rewritten before this download.
     */
    public class DownloadTask {
        public String name;
        public String path;
        public String url;
        public boolean urgent;

        public DownloadTask(String name, String path, String url, boolean urgent) {
            this.name = name;
            this.path = path;
            this.url = url;
            this.urgent = urgent;
        }
    }

    /**
     * An on-demand request: the list name plus the name passed back to native code once the file
     * is on disk.
     */
    private class FileEntry {
        public String name;
        public String origName;

        public FileEntry(String name, String origName) {
            this.name = name;
            this.origName = origName;
        }
    }

    /**
     * Holds the names still to fetch, the queue of on-demand requests and the in-progress map,
     * shared by all download threads and the dispatcher. Its methods synchronize on the queue
     * object, which the list writer also locks. inProgress maps a name to null for a list download
     * with no requester, to the requester's name for an on-demand download, and to an empty string
     * once a download failed or was rejected.
     */
    private class DownloadQueue {

        /**
         * Names from the list file in file order; they are taken from the end, so the last line
         * read is fetched first.
         */
        public ArrayList<String> pendingNames = null;
        /**
         * For each list name, the text after its colon; the download loop compares it to the first
         * eight characters of the downloaded file's MD5 and writes it back when the list is saved.
         */
        public HashMap<String, String> nameMap = null;
        public HashMap<String, String> inProgress;
        public String listPath;
        private LinkedList<FileEntry> queue;
        private String baseUrl;
        private String saveDir;
        private String miniDir;
        /**
         * True while one thread has been chosen to write the list file; it keeps other threads
         * from also being chosen until clearFlushing runs.
         */
        private boolean flushing = false;
        /**
         * Counts names popped from pendingNames since the last list write, including ones skipped
         * as already present.
         */
        private int fetchCount = 0;

        public DownloadQueue(String fileName, String baseUrl, String saveDir) {
            flushing = false;
            fetchCount = 0;

            this.baseUrl = baseUrl;
            this.saveDir = saveDir;
            // On-demand images and names without a dot are stored under saveDir plus "mini/", so
            // saveDir is expected to end with a separator.
            this.miniDir = this.saveDir + "mini/";
            File dir = new File(this.miniDir);
            if (!dir.exists()) {
                dir.mkdir();
            }

            queue = new LinkedList<FileEntry>();
            inProgress = new HashMap<String, String>();
            listPath = fileName;

            // A missing or malformed list leaves both collections null, so empty ones are made
            // here for size and nextPendingTask to work on.
            loadList(fileName);
            if (pendingNames == null)
                pendingNames = new ArrayList<String>();
            if (nameMap == null)
                nameMap = new HashMap<String, String>();
        }

        /**
         * Expects a first line starting with "ver", a second line whose count only sets the
         * initial capacity, then one "name:value" line per file; lines of two characters or fewer
         * are skipped. Returns true only when all lines are read. A line without a colon throws
         * inside the loop, and the catch swallows it, leaving the names read up to then. Example:
         * "foo.png:ab12cd34" adds "foo.png" to pendingNames and maps it to "ab12cd34".
         */
        private boolean loadList(String fileName) {
            boolean result = false;
            File f = new File(fileName);
            if (f.exists()) {

                FileInputStream fis = null;
                Scanner scanner = null;
                try {
                    fis = new FileInputStream(f);
                    scanner = new Scanner(fis);

                    if (scanner.hasNextLine()) {
                        String verBuf = scanner.nextLine();
                        if (!verBuf.startsWith("ver")) {
                            Log.d("System.out", "dlfiles.lst is invalid 1");
                        }
                        else {
                            if (scanner.hasNextLine()) {
                                String countStr = scanner.nextLine();

                                int count = 0;
                                try {
                                    count = Integer.parseInt(countStr);
                                } catch (NumberFormatException e) {
                                    Log.d("System.out", "dlfiles.lst is invalid 2");
                                    // This returns from inside the try, so finally still closes
                                    // the stream and the scanner.
                                    return result;
                                }

                                pendingNames = new ArrayList<String>(count);
                                nameMap = new HashMap<String, String>(count);

                                while (scanner.hasNextLine()) {
                                    String line = scanner.nextLine();
                                    if (line != null && line.length() > 2) {
                                        String[] splits = line.split(":");
                                        pendingNames.add(splits[0]);
                                        nameMap.put(splits[0], splits[1]);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
                catch (Exception e) {
                }
                finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException e) {
                        }
                    }
                    if (scanner != null) {
                        scanner.close();
                    }
                }

            }
            return result;
        }

        /**
         * Counts only list names not yet handed out, not on-demand requests.
         */
        public synchronized int size() {
            return pendingNames.size();
        }

        /**
         * Returns the requester name recorded for the file, or null if there was none or the name
         * was not in progress.
         */
        public synchronized String removeInProgress(String name) {
            return inProgress.remove(name);
        }

        /**
         * A request already waiting in the queue is ignored wherever it sits, so repeating it with
         * addFirst does not move it forward.
         */
        public synchronized void enqueue(long uId, String origName, boolean addFirst) {
            boolean found = false;
            String name = String.valueOf(uId);
            for (FileEntry i : queue) {
                if (i.name.equals(name)) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                // 已在下载中则只记录原名；标记为跳过（空串）的重新处理
                if (inProgress.containsKey(name)) {
                    String temp = inProgress.get(name);
                    if (temp == null || temp.length() > 0) {
                        inProgress.put(name, origName);
                        return;
                    }
                }
                // If the file is already in the mini directory, the main thread is told at once
                // and nothing is queued.
                String path = this.miniDir + name;
                File f = new File(path);
                if (f.exists()) {
             		Message msg=new Message();
            		msg.what= MSG_NATIVE_IMAGE;
            		Bundle data = new Bundle();
            		data.putString(KEY_ORIG_NAME, origName);
            		msg.setData(data);
            		uiHandler.sendMessage(msg);
                }
                else {
                    FileEntry entry = new FileEntry(name, origName);
                    // addFirst puts the request ahead of all waiting ones, so nextQueued returns
                    // it next.
                    if (addFirst) {
                        queue.addFirst(entry);
                    } else {
                        queue.addLast(entry);
                    }
                }
            }
        }

        /**
         * Called when a new run starts on the same queue. Entries still in progress are handed
         * back: those with a requester are queued on demand again, and every key, failed ones
         * included, returns to pendingNames, where nextPendingTask's file check skips names
         * already fetched. Example: {"a": null, "b": "img", "c": ""} queues "b" and adds a, b and
         * c to pendingNames.
         */
        public synchronized void reset(String baseUrl, String saveDir) {
            if (!inProgress.isEmpty()) {
                for (Map.Entry<String,String> entry : inProgress.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if (value != null && value.length() > 0) {
                        queue.addLast(new FileEntry(key, value));
                    }
                    pendingNames.add(key);
                }
                inProgress.clear();
            }

            flushing = false;
            fetchCount = 0;
            this.baseUrl = baseUrl;
            this.saveDir = saveDir;
            this.miniDir = this.saveDir + "mini/";

            File dir = new File(this.miniDir);
            if (!dir.exists()) {
                dir.mkdir();
            }
        }

        /**
         * On-demand requests always come before list names, because the download loop asks here
         * first. The file is marked in progress with its requester, so the finished download can
         * notify native code.
         */
        public synchronized DownloadTask nextQueued() {
            DownloadTask task = null;
            if (queue.size() > 0) {
                FileEntry entry = queue.removeFirst();
                inProgress.put(entry.name, entry.origName);
                String path = this.miniDir + entry.name;
                // baseUrl is used as a plain prefix, so it is expected to end with a separator.
                String url = new StringBuilder(baseUrl).append("mini/").append(entry.name).toString();
                task = new DownloadTask(entry.name, path, url, false);
            }
            return task;
        }

        /**
         * An empty value marks a failed download; enqueue may retry it, and reset returns it to
         * pendingNames.
         */
        public synchronized void markSkipped(String name) {
            inProgress.put(name, "");
        }

        /**
         * Pops names from the end of pendingNames until one is neither in progress nor already on
         * disk. Names skipped this way leave the list for good, and null is returned if the list
         * empties without a match.
         */
        public synchronized DownloadTask nextPendingTask() {
            DownloadTask task = null;
            int size = pendingNames.size();
            if (size > 0) {
                do {
                    ++fetchCount;
                    String name = pendingNames.remove(--size);
                    if (!inProgress.containsKey(name)) {
                        int i = name.lastIndexOf('.');
                        String path = null;
                        // A name with a dot is a path under saveDir, fetched from baseUrl; a name
                        // without a dot is a mini image under the mini directory.
                        path = (i == -1 ? (this.miniDir + name) : (this.saveDir + name));
                        File f = new File(path);
                        if (!f.exists()) {
                            String url = null;
                            // Marked before the download starts, so other threads and enqueue see
                            // the name as taken; null means no requester yet.
                            inProgress.put(name, null);
                            if (i == -1) {
                                url = new StringBuilder(baseUrl).append("mini/").append(name).toString();
                            }
                            else {
                                url = new StringBuilder(baseUrl).append(name).toString();
                                // Names may contain subdirectories, so the directories up to the
                                // last slash are created first.
                                int k = path.lastIndexOf('/');
                                String dirPath = path.substring(0, k+1);
                                File dir = new File(dirPath);
                                if (!dir.exists()) {
                                    dir.mkdirs();
                                }
                            }
                            boolean urgent = false;
                            // Every 20th name popped, or the last one, makes its task urgent so
                            // the list file gets rewritten, unless another write is still pending.
                            // Example: with 25 names, the 20th pop is urgent and resets the
                            // counter; the 25th pop empties the list and is urgent too if the
                            // first write has finished.
                            if (!flushing && (fetchCount >= 20 || size == 0)) {
                                flushing = true;
                                fetchCount = 0;
                                urgent = true;
                            }
                            task = new DownloadTask(name, path, url, urgent);
                            break;
                        }
                    }
                } while (size > 0);
            }
            return task;
        }

        public synchronized void clearFlushing() {
            flushing = false;
        }

        /**
         * Returns true when every list name has been handed out and none is in progress, so one
         * last list write can be made. It is false when nameMap is empty. Setting flushing means
         * only one caller gets true until clearFlushing runs; after that, an idle thread gets true
         * again on a later pass.
         */
        public synchronized boolean isFinished() {
            boolean finished = false;
            if (!flushing && nameMap.size() > 0 && pendingNames.isEmpty() && inProgress.isEmpty()) {
                flushing = true;
                finished = true;
            }
            return finished;
        }
    }

    /**
     * Owns the thread pool for one run. Download threads run downloadLoop and share the queue.
     * When useDispatcher is set, one more thread runs dispatchLoop, whose looper handles enqueue
     * requests one at a time; every thread checks the volatile stopped flag that stop sets.
     */
    private class DownloadWorker {

        private volatile boolean stopped;
        private ExecutorService executor;
        private int threadCount;
        private boolean useDispatcher;

        /**
         * Created on the dispatcher thread and read by enqueueDownload callers and by stop, hence
         * volatile; it stays null when no dispatcher runs.
         */
        public volatile Handler callbackHandler;
        private Runnable dispatchLoop = new Runnable() {
            @Override
            public void run() {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                        .detectDiskReads()
                        .detectDiskWrites()
                        .detectNetwork()
                        .penaltyLog()
                        .build();
                StrictMode.setThreadPolicy(policy);

                // Prepares a looper on this pool thread; the handler created next binds to it, so
                // MSG_DISPATCH requests run here one after another.
                Looper.prepare();
                callbackHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case MSG_DISPATCH: {
                            	if (null != queue) {
	                                Bundle data = msg.getData();
	                                long uId = data.getLong(KEY_UID);
	                                String origName = data.getString(KEY_ORIG_NAME);
	                                boolean addFirst = data.getBoolean(KEY_ADD_FIRST);
	                                queue.enqueue(uId, origName, addFirst);
                            	}
                            } break;
                            default: break;
                        }
                    }
                };
                // A stop that came before callbackHandler was set could not quit this looper.
                if (!stopped)
                    Looper.loop();
            }
        };
        
        private Runnable downloadLoop = new Runnable() {
            @Override
            public void run() {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                        .detectDiskReads()
                        .detectDiskWrites()
                        .detectNetwork()
                        .penaltyLog()
                        .build();
                StrictMode.setThreadPolicy(policy);

                // Each download thread runs this loop until it is stopped, connectivity is lost,
                // or it is interrupted while idle.
                while (!stopped) {
                    // Without connectivity, this thread asks the main thread to stop the whole
                    // worker and then exits; the other threads end when they see stopped or are
                    // interrupted.
                    if(!Cocos2dxHelper.isEnableWIFI() && !Cocos2dxHelper.isEnableInternet())
                    {
                    	Message msg = new Message();
                		msg.what = MSG_CANCEL;
                		uiHandler.sendMessage(msg);
                		break;
                    }
                    
                    DownloadTask task = null;
                    
                    // A runtime error from the queue leaves task null, so the thread falls through
                    // to the idle path.
                    try {
                        task = queue.nextQueued();
                        if (task == null) {
                            task = queue.nextPendingTask();
                        }
                    }
                    catch (Exception e) {

                    }

                    if (stopped) {
                        break;
                    }

                    boolean urgent =  false;
                    if (task != null)
                        urgent = task.urgent;
                    else
                    {
                    	// With no task, the list file is written once more when the queue reports
                    	// that all work is done.
                    	if (queue.isFinished()){
                    			urgent = true;
                    	}
                    }
                    if (urgent) {
                        // flush now;
                        File listFile = new File(queue.listPath);

                        try (FileOutputStream fos = new FileOutputStream(listFile)) {
                            String head = "ver1.0\n";
                            // The count covers in-progress and pending names, matching the lines
                            // written below in the format loadList reads back.
                            String count = String.valueOf(queue.pendingNames.size() + queue.inProgress.size()) + "\n";
                            fos.write((head + count).getBytes());

                            // In-progress names are written first; since loadList keeps file order
                            // and names are taken from the end, they are fetched last after a
                            // reload. Failed ones, still in inProgress with an empty value, are
                            // kept too.
                            if (!queue.inProgress.isEmpty()) {
                                StringBuilder sb = new StringBuilder();
                                synchronized (queue) {
                                    for (String name : queue.inProgress.keySet()) {
                                        String origName = queue.nameMap.get(name);
                                        sb.append(name + ":" + origName + "\n");
                                    }
                                }

                                String str = sb.toString();
                                fos.write(str.getBytes());
                            }

                            int index = 0;
                            // Names are written in chunks of 48, each under the queue lock, so
                            // other threads can take names between chunks; the bound is rechecked
                            // because the list can shrink in the meantime.
                            while (index < queue.pendingNames.size()) {
                                StringBuilder sb = new StringBuilder();
                                synchronized (queue) {
                                    ArrayList<String> nameList = queue.pendingNames;
                                    for(int i = 0; i < 48 && index < nameList.size(); ++i, ++index) {
                                        String name = nameList.get(index);
                                        String origName = queue.nameMap.get(name);
                                        sb.append(name + ":" + origName + "\n");
                                    }
                                }
                                String str = sb.toString();
                                fos.write(str.getBytes());
                            }
                            fos.flush();
                        }
                        catch (FileNotFoundException fe) {
                        }
                        catch (IOException ioe) {
                        }

                        // Lets the next 20th name, or the final isFinished call, choose a writer
                        // again.
                        queue.clearFlushing();
                    }

                    if (stopped)
                        break;

                    if (task != null) {
                        String curFileName = task.path;
                        // Data goes to a ".df" temp file and only replaces the target after
                        // verification, so a partial file never appears at the real path; a
                        // leftover from an earlier attempt is deleted first.
                        String tempFileName = curFileName + ".df";
                        File tmpFile = new File(tempFileName);
                        if (tmpFile.exists()) {
                            tmpFile.delete();
                        }

                        HttpURLConnection connection = null;
                        InputStream is = null;
                        RandomAccessFile ras = null;
                        boolean finished = false;
                        long current = 0;
                        int readCount = 0;
                        try {
                            URL url = new URL(task.url);
                            connection = (HttpURLConnection) url.openConnection();
                            connection.setConnectTimeout(10*1000);
                            // Identity encoding keeps the reported content length equal to the
                            // number of bytes read, which the completion check relies on.
                            connection.setRequestProperty("Accept-Encoding","identity");
                            long contentLength = connection.getContentLength();
                            is = connection.getInputStream();
                            // "rwd" mode writes content to the device synchronously; the file is
                            // pre-sized when the length is known.
                            ras = new RandomAccessFile(tmpFile, "rwd");
                            if (contentLength > 0)
                                ras.setLength(contentLength);
                            byte buf[] = new byte[1024 * 64];
                            do {
                                // Reading stops once the reported length is reached. When the
                                // server gives no length (-1), current already meets it, so
                                // nothing is read and the download does not count as finished.
                                if (stopped || current >= contentLength) {
                                    break;
                                }
                                readCount = is.read(buf);
                                if (readCount == -1) {
                                    break;
                                }
                                ras.write(buf, 0, readCount);
                                current += readCount;
                            } while (true);

                            // The download is finished only when exactly the reported number of
                            // bytes arrived; a stop or an early end of stream leaves it false.
                            finished = (current == contentLength);
                        }
                        catch (Exception e) {
                            // do nothing here
                        }

                        if (is != null) {
                            try {
                                is.close();
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        if (ras != null) {
                            try {
                                ras.close();
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        if (connection != null) {
                            connection.disconnect();
                        }

                        // Any failure, whether an incomplete transfer, a missing temp file, an
                        // unreadable checksum or a mismatch, leads to markSkipped.
                        boolean skip = true;
                        if (finished) {
                            File f = new File(tempFileName);
                            if (f.exists()) {
                                boolean success = false;
                                // 校验值前8位需与列表中记录一致
                                String md5 = Md5Util.computeMd5(f);
                                if (md5 != null) {
                                    if (md5.substring(0, 8).equals(queue.nameMap.get(task.name))) {
                                        // Only a matching file is moved to the real path; a
                                        // mismatched one is deleted.
                                        f.renameTo(new File(curFileName));
                                        success = true;
                                    }
                                    else {
                                        f.delete();
                                    }
                                }

                                if (success) {
                                    skip = false;
                                    // Removing the name before notifying means a later enqueue for
                                    // it finds the file on disk instead of waiting on this
                                    // download.
                                    String origName = queue.removeInProgress(task.name);
                                    // A list download with no requester (null) notifies nobody.
                                    if (origName != null && origName.length() > 0) {

                                		Message msg=new Message();
                                		msg.what= MSG_NATIVE_IMAGE;
                                		Bundle bundle = new Bundle();
                                		bundle.putString(KEY_ORIG_NAME, origName);
                                		msg.setData(bundle);
                                		uiHandler.sendMessage(msg);
                                    }
                                }
                            }
                        }

                        if (skip) {
                            queue.markSkipped(task.name);
                        }
                    }
                    else {
                        // With nothing to do, the thread waits three seconds and polls again;
                        // shutdownNow interrupts the sleep and ends the thread.
                        try {
                            Thread.sleep(3000);
                        }
                        catch (InterruptedException e)
                        {
                            break;
                        }
                    }
                }

            }
        };

        public DownloadWorker(int maxThreads, boolean useDispatcher) {
            this.stopped = false;
            this.callbackHandler = null;
            this.threadCount = maxThreads;
            this.useDispatcher = useDispatcher;
            // The dispatcher gets its own thread, so all maxThreads threads can download.
            this.executor = Executors.newFixedThreadPool(this.useDispatcher ? (maxThreads+1) : maxThreads);
        }

        /**
         * True only after every pool thread has returned, and shutdownNow does not wait for that.
         */
        public boolean isTerminated() {
            return executor.isTerminated();
        }

        public boolean isStopped() {
            return this.stopped;
        }

        public void start() {
            if (useDispatcher)
                executor.execute(dispatchLoop);
            for (int i = 0; i < threadCount; i++) {
                executor.execute(downloadLoop);
            }
        }

        /**
         * Sets the flag first so loops exit at their next check, then quits the dispatcher looper
         * after dropping its pending messages, then interrupts the pool threads. A download
         * blocked in a read ends only when that read returns or fails.
         */
        public void stop() {
            this.stopped = true;
            if (callbackHandler != null) {
                callbackHandler.removeCallbacksAndMessages(null);
                callbackHandler.getLooper().quit();
            }
            executor.shutdownNow();
        }
        
    }
}
