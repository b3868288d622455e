/*
 * Opens WebviewActivityXieYi once for each value of the Type extra and checks the title shown and
 * the URL the WebView last loaded. An unknown type loads nothing, and the back view finishes the
 * screen.
 */
package com.solvito.newer.tiku.test_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.solvito.hushi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class WebviewActivityXieYiTest {

    private WebviewActivityXieYi open(String type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebviewActivityXieYi.class)
                .putExtra("Type", type);
        // setup runs create, start and resume, so whatever onCreate loads is already recorded.
        return Robolectric.buildActivity(WebviewActivityXieYi.class, intent).setup().get();
    }

    private void assertPage(String type, String title, String url) {
        WebviewActivityXieYi activity = open(type);
        assertEquals(title, ((TextView) activity.findViewById(R.id.title)).getText().toString());
        // The shadow WebView renders nothing; it only records the last URL it was asked to load.
        assertEquals(url, shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void eachTypeLoadsItsPage() throws Exception {
        String site = "https://www.question-bank.example/";
        assertPage("user_xieyi", "用户协议", site + "xieyi/xieyi_hushi.html");
        assertPage("yinsi", "隐私政策", site + "xieyi/yinsi_hushi.html");
        assertPage("user_xieyi_huiyuan", "示例平台会员服务协议", site + "app/hyfwxy.html");
        // These two types load pages from the app's assets, not from the site.
        assertPage("FenXiao", "实名认证服务协议", "file:///android_asset/html/fx_yaoqing_shiming.html");
        assertPage("FenYong", "分佣协议", "file:///android_asset/html/fx_yaoqing_fenyong.html");

        // The shadow never reads those files, so both assets are opened here directly to show they
        // exist and contain the expected word.
        for (String page : new String[]{"fx_yaoqing_shiming", "fx_yaoqing_fenyong"}) {
            try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("html/" + page + ".html")) {
                assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("协议"));
            }
        }
    }

    @Test
    public void unknownTypeLoadsNothing() {
        WebviewActivityXieYi activity = open("other");
        // null means no URL was loaded for this type.
        assertNull(shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void backClosesTheScreen() {
        WebviewActivityXieYi activity = open("FenYong");
        activity.findViewById(R.id.back).performClick();
        // isFinishing is true once finish has been called.
        assertTrue(activity.isFinishing());
    }
}
