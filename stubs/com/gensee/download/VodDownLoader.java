/*
 * Stand-in for the Gensee SDK's VodDownLoader (no registry serves that SDK). It really downloads:
 * GET <server>/<vodId>, one file at a time on a worker thread, into the download folder, with the
 * listener called on the main thread. The server comes from the system property
 * gensee.vod.server (this machine when it is not set). The list is kept in a small file in the
 * folder, so a new instance sees the entries that an earlier one left.
 */
package com.gensee.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class VodDownLoader {

    public interface OnDownloadListener {
        void onDLPrepare(String downLoadId);

        void onDLStart(String downLoadId);

        void onDLPosition(String downLoadId, int percent);

        void onDLFinish(String downLoadId, String localPath);

        void onDLStop(String downLoadId);

        void onDLError(String downLoadId, int errorCode);
    }

    private static final String LIST_FILE = "vod_download_list";

    private final OnDownloadListener listener;
    private final File dir;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<VodDownLoadEntity> list;
    private final LinkedList<VodDownLoadEntity> queue = new LinkedList<>();
    private VodDownLoadEntity current;
    private boolean autoDownloadNext;
    private volatile boolean released;

    private VodDownLoader(Context context, OnDownloadListener listener, String dir) {
        this.listener = listener;
        this.dir = dir == null ? context.getFilesDir() : new File(dir);
        this.list = load();
    }

    public static VodDownLoader instance(Context context, OnDownloadListener listener, String dir) {
        return new VodDownLoader(context, listener, dir);
    }

    public synchronized void setAutoDownloadNext(boolean autoDownloadNext) {
        this.autoDownloadNext = autoDownloadNext;
    }

    public synchronized List<VodDownLoadEntity> getDownloadList() {
        return new ArrayList<>(list);
    }

    /**
     * Queues vodId: 0 when queued, 5 for an empty id, 1 when it is queued or running already,
     * 6 when no server address is set, 3 when the folder can't be written.
     */
    public synchronized int download(String vodId) {
        if (vodId == null || vodId.isEmpty()) {
            return 5;
        }
        VodDownLoadEntity entity = find(vodId);
        if (entity != null && (entity == current || queue.contains(entity))) {
            return 1;
        }
        if (server().isEmpty()) {
            return 6;
        }
        if (!(dir.isDirectory() || dir.mkdirs()) || !dir.canWrite()) {
            return 3;
        }
        if (entity == null) {
            entity = new VodDownLoadEntity(vodId);
            list.add(entity);
        }
        entity.nStatus = VodDownLoadStatus.WAIT.getStatus();
        entity.nPercent = 0;
        queue.add(entity);
        save();
        if (current == null) {
            startNext();
        }
        return 0;
    }

    /** Removes the entries and their files; a running one is ended first. */
    public synchronized void delete(List<String> vodIds) {
        for (String id : vodIds) {
            VodDownLoadEntity entity = find(id);
            if (entity != null) {
                entity.cancelled = true;
                queue.remove(entity);
                list.remove(entity);
                new File(dir, id).delete();
            }
        }
        save();
    }

    public synchronized void stop(String vodId) {
        VodDownLoadEntity entity = find(vodId);
        if (entity == null) {
            return;
        }
        if (entity == current) {
            entity.cancelled = true;
        } else if (queue.remove(entity)) {
            entity.nStatus = VodDownLoadStatus.STOP.getStatus();
            save();
            post(() -> listener.onDLStop(vodId));
        }
    }

    /** Ends the running transfer and drops the queue; the list file keeps the pending entries. */
    public synchronized void release() {
        released = true;
        queue.clear();
        if (current != null) {
            current.cancelled = true;
        }
    }

    private String server() {
        return System.getProperty("gensee.vod.server", "http://127.0.0.1:8080");
    }

    private VodDownLoadEntity find(String vodId) {
        for (VodDownLoadEntity entity : list) {
            if (entity.downLoadId.equals(vodId)) {
                return entity;
            }
        }
        return null;
    }

    private void startNext() {
        VodDownLoadEntity entity = queue.poll();
        if (entity == null || released) {
            return;
        }
        current = entity;
        entity.cancelled = false;
        entity.nStatus = VodDownLoadStatus.BEGIN.getStatus();
        save();
        String id = entity.downLoadId;
        post(() -> listener.onDLPrepare(id));
        new Thread(() -> transfer(entity), "vod-download").start();
    }

    private void transfer(VodDownLoadEntity entity) {
        String id = entity.downLoadId;
        File file = new File(dir, id);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(server() + "/" + id).openConnection();
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                end(entity, VodDownLoadStatus.FAILED, () -> listener.onDLError(id, code));
                return;
            }
            long length = connection.getContentLengthLong();
            synchronized (this) {
                if (released) {
                    // the list file and the folder belong to the next instance now
                    connection.disconnect();
                    return;
                }
                entity.nLength = length;
                entity.nStatus = VodDownLoadStatus.START.getStatus();
                save();
            }
            post(() -> listener.onDLStart(id));
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while (!entity.cancelled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    int percent = length > 0 ? (int) (done * 100 / length) : 0;
                    if (percent != entity.nPercent) {
                        entity.nPercent = percent;
                        post(() -> listener.onDLPosition(id, percent));
                    }
                }
            }
            if (entity.cancelled) {
                end(entity, VodDownLoadStatus.STOP, () -> listener.onDLStop(id));
            } else {
                entity.nLength = done;
                entity.nPercent = 100;
                end(entity, VodDownLoadStatus.FINISH, () -> listener.onDLFinish(id, file.getAbsolutePath()));
            }
        } catch (IOException e) {
            end(entity, VodDownLoadStatus.FAILED, () -> listener.onDLError(id, -1));
        }
    }

    /**
     * Records how a transfer ended and moves on. After release() nothing is recorded, so the list
     * file keeps the entry pending; a deleted entry gets no callback.
     */
    private synchronized void end(VodDownLoadEntity entity, VodDownLoadStatus status, Runnable callback) {
        current = null;
        if (released) {
            return;
        }
        if (list.contains(entity)) {
            entity.nStatus = status.getStatus();
            save();
            post(callback);
        }
        if (autoDownloadNext) {
            startNext();
        }
    }

    private void post(Runnable callback) {
        main.post(() -> {
            if (!released) {
                callback.run();
            }
        });
    }

    @SuppressWarnings("unchecked")
    private List<VodDownLoadEntity> load() {
        File file = new File(dir, LIST_FILE);
        if (file.isFile()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                return (List<VodDownLoadEntity>) in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                file.delete();
            }
        }
        return new ArrayList<>();
    }

    private void save() {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, LIST_FILE)))) {
            out.writeObject(new ArrayList<>(list));
        } catch (IOException e) {
            // the list stays in memory; the next change writes it again
        }
    }
}
