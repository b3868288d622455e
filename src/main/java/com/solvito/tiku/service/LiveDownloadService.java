/*
 * Runs recorded-session downloads through a VodDownLoader, taking commands from broadcasts that
 * require a custom permission and reporting every change back as a broadcast. onCreate builds the
 * downloader with this service as its listener, restarts unfinished entries and registers the
 * receiver. Receiver actions call the downloader and then notifyData. The listener callbacks look
 * up the LiveVod row by download id, store the new status as a decimal string, and then call
 * notifyData too. notifyData copies the downloader's whole list into VodDownEntity objects and
 * sends it with a counter that rises on every broadcast.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.gensee.download.VodDownLoadEntity;
import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.gensee.rtlib.ChatResource;
import com.gensee.utils.GenseeLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LiveDownloadService extends Service implements VodDownLoader.OnDownloadListener{

    private static final String TAG = "DownloadService";
    private VodDownLoader mVodDownLoader;
    private LiveReceiver receiver;
    private IntentFilter filter;
    private DatabaseUtil baseUtil;

    private String currentVodId;
    private static int index=0;

    private static final int DURTIME = Toast.LENGTH_SHORT;

    /**
     * Dispatches on the intent action, and every handled branch ends in notifyData so listeners
     * get a fresh list. Only "add" goes through download(), which turns return codes into toasts;
     * "begin" calls the downloader directly and ignores its result. Unknown actions do nothing.
     */
    protected class LiveReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.v("LiveLoad","action: " +action);
            if ("com.solvito.hushi.tiku.live.vod.add".equals(action)) {
                String vodId = intent.getStringExtra("vodId");
                download(vodId);
            }else if("com.solvito.hushi.tiku.live.vod.delete".equals(action)) {
                mVodDownLoader.delete(intent.getStringArrayListExtra("vodlist"));
                notifyData(UPDATE_DEL);
            }else if("com.solvito.hushi.tiku.live.vod.begin".equals(action)) {
                mVodDownLoader.download(intent.getStringExtra("vodId"));
                notifyData(UPDATE_BEGIN);
            }else if("com.solvito.hushi.tiku.live.vod.stop".equals(action)) {
                mVodDownLoader.stop(intent.getStringExtra("vodId"));
                notifyData(UPDATE_STOP);
            }else if("com.solvito.hushi.tiku.live.vod.notifylist.service".equals(action)) {
                notifyData(UPDATE_NOTIFY_LIST);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        baseUtil = new DatabaseUtil(this);

        ChatResource.initChatResource(this);
        /*
         * 加入自动下载下一个
		 */
        mVodDownLoader = VodDownLoader
                .instance(LiveDownloadService.this, this, null);
        mVodDownLoader.setAutoDownloadNext(true);

        // resume downloads that were still pending
        List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
        // Restarts entries whose stored status is START, BEGIN, WAIT or DENY; entries in any other
        // status stay as they are until a command arrives.
        for (int i = 0; i < downloadList.size(); i++) {
            if (downloadList.get(i).getnStatus() == VodDownLoadStatus.START.getStatus()
                    || downloadList.get(i).getnStatus() == VodDownLoadStatus.BEGIN.getStatus()
                    || downloadList.get(i).getnStatus() == VodDownLoadStatus.WAIT.getStatus()
                    || downloadList.get(i).getnStatus() == VodDownLoadStatus.DENY.getStatus()) {
                mVodDownLoader.download(downloadList.get(i).getDownLoadId());
            }
        }

        receiver = new LiveReceiver();
        filter = new IntentFilter();
        filter.addAction("com.solvito.hushi.tiku.live.vod.add");
        filter.addAction("com.solvito.hushi.tiku.live.vod.delete");
        filter.addAction("com.solvito.hushi.tiku.live.vod.begin");
        filter.addAction("com.solvito.hushi.tiku.live.vod.stop");
        filter.addAction("com.solvito.hushi.tiku.live.vod.notifylist.service");
        // Only senders holding the custom permission reach this receiver, and it must stay
        // registered until onDestroy unregisters it.
        registerReceiver(receiver, filter, "com.solvito.custom.permission", null);
    }

    @Override
    public void onDLFinish(String downLoadId, String localPath) {
        // Stores the finish status code as a string, plus the local file path, so the database row
        // shows where the finished file lives.
        LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
        vodBean.status = "" + VodDownLoadStatus.FINISH.getStatus();
        vodBean.localPath = localPath;
        baseUtil.UpdateVodId(vodBean,downLoadId);
        notifyData(UPDATE_FINISH);
        Log.v("LiveLoad", "vodBean.status -- " + vodBean.status + ", localPath= " + localPath);
    }

    @Override
    public void onDLPosition(String downLoadId, int percent) {
        notifyData(UPDATE_POSITION);
    }

    @Override
    public void onDLPrepare(String downLoadId) {
        GenseeLog.i(TAG, "onDLPrepare downLoadId = " + downLoadId);

        // Remembers the id most recently reported as preparing.
        currentVodId = downLoadId;
        LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
        vodBean.status = "100";
        baseUtil.UpdateVodId(vodBean,downLoadId);
        notifyData(UPDATE_PREPARE);
    }

    @Override
    public void onDLStart(String downLoadId) {
        GenseeLog.i(TAG, "onDLStart downLoadId = " + downLoadId);
        LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
        vodBean.status =  ""+VodDownLoadStatus.START.getStatus();
        baseUtil.UpdateVodId(vodBean, downLoadId);
        notifyData(UPDATE_START);
    }

    @Override
    public void onDLStop(String downLoadId) {
        LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
        // A row whose status is an empty string is left untouched, and in that case no broadcast
        // is sent for the stop.
        if(!"".equals(vodBean.status)) {
            vodBean.status = "" + VodDownLoadStatus.STOP.getStatus();
            baseUtil.UpdateVodId(vodBean, downLoadId);
            notifyData(UPDATE_DL_STOP);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can't be bound; clients reach it only through broadcasts.
        return null;
    }

    @Override
    public void onDLError(String downLoadId, int errorCode) {
        LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
        vodBean.status = "" + VodDownLoadStatus.FAILED.getStatus();
        baseUtil.UpdateVodId(vodBean,downLoadId);
        notifyData(UPDATE_ERROR);
    }

    @Override
    public void onDestroy() {
        // Unregisters first so no command can reach the downloader after it has been released and
        // set to null.
        unregisterReceiver(receiver);
        mVodDownLoader.release();
        mVodDownLoader = null;
        super.onDestroy();
    }
    /**
     * Turns auto-download-next back on, then queues vodId under the service's own lock. Return
     * codes 1, 3, 4, 5 and 6 each show a short toast (already queued, SD card error, target
     * missing, empty argument, empty download address). Any other code shows nothing.
     */
    private  void  download(String vodId){
        mVodDownLoader.setAutoDownloadNext(true);
        int ret;
        synchronized (this) {
            ret = mVodDownLoader.download(vodId);
            switch (ret) {
                case 1:
                    Toast.makeText(LiveDownloadService.this, "录制件已在下载队列中",
                            DURTIME).show();
                    break;
                case 3:
                    Toast.makeText(LiveDownloadService.this, "SD卡异常", DURTIME).show();
                    break;
                case 4:
                    Toast.makeText(LiveDownloadService.this, "目标不存在", DURTIME).show();
                    break;
                case 5:
                    Toast.makeText(LiveDownloadService.this, "传入参数为空", DURTIME)
                            .show();
                    break;
                case 6:
                    Toast.makeText(LiveDownloadService.this, "下载地址为空", DURTIME)
                            .show();
                    break;
            }
        }
    }
    /**
     * Passed to notifyData to say what caused the update; only UPDATE_FINISH changes its
     * behaviour, adding extra logging, and the type itself is not put into the broadcast.
     */
    private static final int UPDATE_DEL = 1;
    private static final int UPDATE_BEGIN = 2;
    private static final int UPDATE_STOP = 3;
    private static final int UPDATE_NOTIFY_LIST = 4;
    private static final int UPDATE_FINISH = 5;
    private static final int UPDATE_POSITION = 6;
    private static final int UPDATE_PREPARE  = 7;
    private static final int UPDATE_START =8;
    private static final int UPDATE_DL_STOP = 9;
    private static final int UPDATE_ERROR = 10;

    /**
     * Builds a snapshot of every downloader entry (status, subject, percent, id, length) and
     * broadcasts it, so a receiver always gets the whole list rather than a delta.
     */
    private void notifyData(int updateType) {
        List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();

        List<VodDownEntity> downlist = new ArrayList<VodDownEntity>();
        if(updateType==UPDATE_FINISH) {
            Log.v("LiveLoad","downloadList : " + downloadList.size());
            for (int i = 0; i < downloadList.size(); i++) {
                Log.e("LiveLoadDownload", "downloadList : " + downloadList.get(i).getNickName());
            }
        }

        for(int i =0 ;i<downloadList.size();i++){
            VodDownEntity entity = new VodDownEntity();
            Log.e("LiveLoadDownload", "downloadList : " +  downloadList.get(i).getNickName());
            entity.getnStatus = downloadList.get(i).getnStatus();
            entity.getVodSubject = downloadList.get(i).getVodSubject();
            entity.getnPercent = downloadList.get(i).getnPercent();
            entity.getDownloadId = downloadList.get(i).getDownLoadId();
            entity.getnLength = downloadList.get(i).getnLength();
            downlist.add(entity);

        }
        Intent intent = new Intent("com.solvito.hushi.tiku.live.vod.notifyWTKlist");
        // The ArrayList is sent as a Serializable extra, so each VodDownEntity in it travels
        // through serialization.
        intent.putExtra("vodentity", (Serializable) downlist);
        intent.putExtra("flag", 0);
        // index is static, so it keeps counting across service instances in the same process. The
        // first broadcast carries 0, the next 1, and so on, which lets receivers tell broadcasts
        // apart.
        intent.putExtra("index", index++);
        sendBroadcast(intent);
    }

}
