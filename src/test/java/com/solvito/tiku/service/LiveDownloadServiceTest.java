/*
 * Drives LiveDownloadService through broadcasts against a MockWebServer that serves vod files by
 * path. Results are read back from the status column of the local vod table, from the downloaded
 * files and from the notifyWTKlist broadcasts. The server's address goes into gensee.vod.server,
 * which VodDownLoader reads for each request. Transfers run on a worker thread and report through
 * the main looper, so waitFor keeps running the looper until the table shows the awaited status.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.gensee.download.VodDownLoadStatus;
import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.live.vod.VodDownEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class LiveDownloadServiceTest {
    /**
     * Prefix of the actions sent to the service and of the list broadcast read back.
     */
    private static final String ACTION = "com.solvito.hushi.tiku.live.vod.";

    private final MockWebServer server = new MockWebServer();
    private Application app;
    private DatabaseUtil db;

    @Before
    public void setUp() throws Exception {
        // v1 and v2 are 20,000 and 30,000 zero bytes. slow sends 40,000 bytes in 2,000-byte pieces
        // every 50 ms, which is 20 pieces taking about a second. Any other id gets 404.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                switch (request.getPath()) {
                    case "/v1": return file(20_000);
                    case "/v2": return file(30_000);
                    case "/slow": return file(40_000).throttleBody(2_000, 50, TimeUnit.MILLISECONDS);
                    default: return new MockResponse().setResponseCode(404);
                }
            }
        });
        server.start();
        System.setProperty("gensee.vod.server", server.url("").toString().replaceAll("/$", ""));
        app = RuntimeEnvironment.getApplication();
        // DatabaseUtil always opens live_vod.db, the table the tests read statuses from.
        db = new DatabaseUtil(app);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static MockResponse file(int size) {
        return new MockResponse().setBody(new Buffer().write(new byte[size]));
    }

    private ServiceController<LiveDownloadService> start() {
        // Only create runs and no start command is sent, so all later input comes from broadcasts.
        return Robolectric.buildService(LiveDownloadService.class).create();
    }

    private void send(String action, String vodId) {
        app.sendBroadcast(new Intent(ACTION + action).putExtra("vodId", vodId));
        // Broadcasts are delivered on the main looper, so idle makes the receivers run before send
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String status(String vodId) {
        // An unknown id yields an empty status, so a wait matches nothing until the row exists.
        return db.queryByVodId(vodId).status;
    }

    private static String code(VodDownLoadStatus s) {
        // The column holds text, so the enum's number is compared as a string: FINISH becomes "4".
        return "" + s.getStatus();
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Each round runs the main looper first, so posted callbacks happen before the check; the
        // limit is ten seconds.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    @SuppressWarnings("unchecked")
    private List<VodDownEntity> lastList() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Walks backwards to the newest list broadcast, or gives an empty list when there was
        // none.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ((ACTION + "notifyWTKlist").equals(sent.get(i).getAction())) {
                return (List<VodDownEntity>) sent.get(i).getSerializableExtra("vodentity");
            }
        }
        return new ArrayList<>();
    }

    @Test
    public void addDownloadsBothFilesAndRecordsThem() throws Exception {
        start();
        send("add", "v1");
        send("add", "v2");

        // v2 was queued second; the next line checks that v1 finished too.
        waitFor(() -> code(VodDownLoadStatus.FINISH).equals(status("v2")));

        assertEquals(code(VodDownLoadStatus.FINISH), status("v1"));
        for (String id : new String[]{"v1", "v2"}) {
            File file = new File(db.queryByVodId(id).localPath);
            // Lengths equal what the dispatcher served, so each body was written whole.
            assertEquals(id.equals("v1") ? 20_000 : 30_000, file.length());
        }
        List<VodDownEntity> list = lastList();
        assertEquals(2, list.size());
        for (VodDownEntity e : list) {
            assertEquals(100, e.getnPercent);
            assertEquals(VodDownLoadStatus.FINISH.getStatus(), e.getnStatus);
        }
        // The last broadcast must carry flag 0; a missing extra yields -1 and fails.
        Intent last = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(0, last.getIntExtra("flag", -1));
    }

    @Test
    public void stopDuringDownloadWritesStopAndMissingVodFails() throws Exception {
        start();
        send("add", "slow");
        // Stop is sent only once bytes arrive, so the running transfer is cancelled rather than a
        // queued entry dropped.
        waitFor(() -> code(VodDownLoadStatus.START).equals(status("slow")));
        send("stop", "slow");
        waitFor(() -> code(VodDownLoadStatus.STOP).equals(status("slow")));

        // none has no route, so the server answers 404 and the loader records FAILED.
        send("add", "none");
        waitFor(() -> code(VodDownLoadStatus.FAILED).equals(status("none")));
    }

    @Test
    public void refusedAddsShowToasts() throws Exception {
        start();
        // An empty id makes download return 5 before anything is queued; a toast is expected for
        // it.
        send("add", "");
        assertEquals("传入参数为空", ShadowToast.getTextOfLatestToast());

        send("add", "slow");
        // The second add finds slow running or queued, so download returns 1.
        send("add", "slow");
        assertEquals("录制件已在下载队列中", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteRemovesEntryAndFile() throws Exception {
        start();
        send("add", "v1");
        waitFor(() -> code(VodDownLoadStatus.FINISH).equals(status("v1")));
        File file = new File(db.queryByVodId("v1").localPath);

        ArrayList<String> ids = new ArrayList<>();
        ids.add("v1");
        // delete takes its ids as a list in the vodlist extra.
        app.sendBroadcast(new Intent(ACTION + "delete").putStringArrayListExtra("vodlist", ids));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(lastList().isEmpty());
        // The loader's delete removes the file named after the id in the download folder.
        assertFalse(file.exists());
    }

    @Test
    public void newServiceResumesPendingEntries() throws Exception {
        ServiceController<LiveDownloadService> first = start();
        send("add", "slow");
        send("add", "v1");
        // Destroying is expected to release the loader. That cuts off slow and drops the queue,
        // while the list file keeps both entries pending.
        first.destroy();

        // A new service is expected to reload the saved list and queue both entries again, so both
        // finish.
        start();
        waitFor(() -> code(VodDownLoadStatus.FINISH).equals(status("v1")));
        assertEquals(code(VodDownLoadStatus.FINISH), status("slow"));
    }
}
