package com.solvito.newer.tiku.test_activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvito.hushi.R;
import com.solvito.newer.tiku.ExamApplication;
import com.solvito.tiku.view.MyDialog;

public class WebviewActivityXieYi extends Activity {
    private WebView mWebView;
    private TextView title;
    private ImageView back;
    /**
     * Both come from the launching intent and may be null; the type comparisons below are written
     * as "literal".equals(type), so a null type simply matches no branch.
     */
    private String url,type;
    private MyDialog mMyDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_xieyi);
        type = getIntent().getStringExtra("Type");
        url = getIntent().getStringExtra("Url");
        // The dialog only gets its tip text here; no call in this class shows it.
        mMyDialog=new MyDialog(this, R.style.dialog, true);
        mMyDialog.setTextTip(getString(R.string.tip_areaexam_loading));

        initView();
    }
    /**
     * Must run after setContentView, because every findViewById here needs the inflated layout.
     */
    private void initView() {
        back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebviewActivityXieYi.this.finish();
            }
        });

        title = findViewById(R.id.title);
        mWebView = findViewById(R.id.webview);

        // Renders the WebView in software rather than on a hardware layer.
        mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // A fully transparent WebView background lets the layout behind it show through until the
        // page paints.
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportZoom(true);
        // Together with the wide viewport, overview mode and single-column layout set below, this
        // makes the page start zoomed out to fit the screen width, while built-in zoom still lets
        // the user enlarge it.
        mWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        mWebView.getSettings().setNeedInitialFocus(false);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.getSettings().setSavePassword(true);
        mWebView.getSettings().setSaveFormData(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // Focus is requested first and then changed twice: setFocusable(false) clears it, and
        // setFocusableInTouchMode(true) makes the view focusable again, so the final state is
        // focusable, including by touch.
        mWebView.requestFocus();
        mWebView.setFocusable(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.getSettings().setDefaultFontSize(12);
        mWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Lets an HTTPS page pull in plain HTTP sub-resources instead of having them blocked.
        mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        mWebView.setFocusableInTouchMode(true);
        mWebView.setScrollbarFadingEnabled(true);
        mWebView.setSaveEnabled(true);
        // Only the link override below changes default behaviour; the other overrides just call
        // through to the base class.
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true after loading the link in this same view keeps navigation inside
                // the activity instead of handing the link to another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
            }
        });
        mWebView.setVisibility(View.VISIBLE);
        // An unrecognised type falls through every branch, so nothing is loaded and the title
        // keeps whatever text the layout gives it.
        if("user_xieyi".equals(type)){
            title.setText("用户协议");
            String packageName= ExamApplication.getInstance().getPackageName();
            // replace removes every occurrence of the prefix, not only a leading one; for example
            // "com.solvito.hushi" becomes "hushi", which selects the branch loading
            // xieyi_hushi.html.
            String pkname = packageName.replace("com.solvito.","");
            // Matching is exact and case-sensitive, so "CJkuaijizc" and "kuaijizc" reach different
            // pages, and each chain stops at its first hit.
            if("wantiku".equals(pkname)){
                mWebView.loadUrl("https://www.question-bank.example/xieyi/xieyi_wtk_huawei.html");
            }else if("twojian".equals(pkname)){
                mWebView.loadUrl("https://www.question-bank.example/xieyi/xieyi_erjian_huawei.html");
            }else if("yijian".equals(pkname)){
                mWebView.loadUrl("https://www.question-bank.example/xieyi/xieyi_yijian_huawei.html");
            }else if("mideconomist".equals(pkname)){
                mWebView.loadUrl("https://www.question-bank.example/xieyi/xieyi_jingjishi_huawei.html");
            }else if("zikao".equals(pkname)){
                mWebView.loadUrl("https://www.question-bank.example/xieyi/xieyi_zikao_huawei.html");
            }else if("zyyaoshi".equals(pkname)){
                mWebView.loadUrl("https://www.question-bank.example/xieyi/xieyi_yaoshi_huawei.html");
            }else if("chengrenGK".equals(pkname)){
                mWebView.loadUrl("https://www.question-bank.example/xieyi/xieyi_chengkao_huawei.html");
            }else if("yixue".equals(pkname)){
                mWebView.loadUrl("https://www.question-bank.example/xieyi/xieyi_yixue.html");
            }else if("wshushi".equals(pkname)){
                mWebView.loadUrl("https://www.question-bank.example/xieyi/xieyi_wshushi.html");
            }else if("hushi".equals(pkname)){
                mWebView.loadUrl("https://www.question-bank.example/xieyi/xieyi_hushi.html");
            }else if("CJkuaijizc".equals(pkname)){
                mWebView.loadUrl("https://www.question-bank.example/xieyi/xieyi_CJkuaijizc.html");
            }else if("kuaijizc".equals(pkname)){
                mWebView.loadUrl("https://www.question-bank.example/xieyi/xieyi_kuaijizc.html");
            }else if("zhukuai".equals(pkname)){
                mWebView.loadUrl("https://www.question-bank.example/xieyi/xieyi_zhukuai.html");
            }else if("gongcheng".equals(pkname)){
                mWebView.loadUrl("https://www.question-bank.example/xieyi/xieyi_gongcheng.html");
            }else if("WTKjianzao".equals(pkname)){
                mWebView.loadUrl("https://www.question-bank.example/xieyi/xieyi_WTKjianzao.html");
            }else if("zaojia".equals(pkname)){
                mWebView.loadUrl("https://www.question-bank.example/xieyi/xieyi_zaojia.html");
            }else if("anquan".equals(pkname)){
                mWebView.loadUrl("https://www.question-bank.example/xieyi/xieyi_anquan.html");
            }else if("ccbp".equals(pkname)){
                mWebView.loadUrl("https://www.question-bank.example/xieyi/xieyi_ccbp.html");
            }else if("zhengquan".equals(pkname)){
                mWebView.loadUrl("https://www.question-bank.example/xieyi/xieyi_zhengquan.html");
            }else if("jiazhao".equals(pkname)){
                // From here on, the pages are read from the APK's bundled assets rather than
                // fetched over the network.
                mWebView.loadUrl("file:///android_asset/html/xieyi_jiazhao.html");
            }else if("putonghua".equals(pkname)){
                mWebView.loadUrl("file:///android_asset/html/xieyi_putonghua.html");
            }else if("shehuiGZ".equals(pkname)){
                mWebView.loadUrl("file:///android_asset/html/xieyi_shgzz.html");
            }else if("newhushi".equals(pkname)){
                mWebView.loadUrl("file:///android_asset/html/xieyi_newhushi.html");
            }else {
                mWebView.loadUrl("file:///android_asset/html/xieyi.html");
            }
        }else if("yinsi".equals(type)){
            title.setText("隐私政策");
            String packageName= ExamApplication.getInstance().getPackageName();
            String pkname = packageName.replace("com.solvito.","");
            if("wantiku".equals(pkname)){
                mWebView.loadUrl("https://www.question-bank.example/xieyi/yinsi_wtk_huawei.html");
            }else if("twojian".equals(pkname)){
                mWebView.loadUrl("https://www.question-bank.example/xieyi/yinsi_erjian_huawei.html");
            }else if("yijian".equals(pkname)){
                mWebView.loadUrl("https://www.question-bank.example/xieyi/yinsi_yijian_huawei.html");
            }else if("mideconomist".equals(pkname)){
                mWebView.loadUrl("https://www.question-bank.example/xieyi/yinsi_jinjishi_huawei.html");
            }else if("zikao".equals(pkname)){
                mWebView.loadUrl("https://www.question-bank.example/xieyi/yinsi_zikao_huawei.html");
            }else if("zyyaoshi".equals(pkname)){
                mWebView.loadUrl("https://www.question-bank.example/xieyi/yinsi_yaoshi_huawei.html");
            }else if("chengrenGK".equals(pkname)){
                mWebView.loadUrl("https://www.question-bank.example/xieyi/yinsi_chengkao_huawei.html");
            }else if("yixue".equals(pkname)){
                mWebView.loadUrl("https://www.question-bank.example/xieyi/yinsi_yixue.html");
            }else if("wshushi".equals(pkname)){
                mWebView.loadUrl("https://www.question-bank.example/xieyi/yinsi_wshushi.html");
            }else if("ccbp".equals(pkname)){
                mWebView.loadUrl("https://www.question-bank.example/xieyi/yinsi_ccbp.html");
            }else if("zaojia".equals(pkname)){
                mWebView.loadUrl("https://www.question-bank.example/xieyi/yinsi_zaojia.html");
            }else if("hushi".equals(pkname)){
                mWebView.loadUrl("https://www.question-bank.example/xieyi/yinsi_hushi.html");
            }else if("CJkuaijizc".equals(pkname)){
                mWebView.loadUrl("https://www.question-bank.example/xieyi/yinsi_CJkuaijizc.html");
            }else if("kuaijizc".equals(pkname)){
                mWebView.loadUrl("https://www.question-bank.example/xieyi/yinsi_kuaijizc.html");
            }else if("zhukuai".equals(pkname)){
                mWebView.loadUrl("https://www.question-bank.example/xieyi/yinsi_zhukuai.html");
            }else if("gongcheng".equals(pkname)){
                mWebView.loadUrl("https://www.question-bank.example/xieyi/yinsi_gongcheng.html");
            }else if("WTKjianzao".equals(pkname)){
                mWebView.loadUrl("https://www.question-bank.example/xieyi/yinsi_WTKjianzao.html");
            }else if("anquan".equals(pkname)){
                mWebView.loadUrl("https://www.question-bank.example/xieyi/yinsi_anquan.html");
            }else if("zhengquan".equals(pkname)){
                mWebView.loadUrl("https://www.question-bank.example/xieyi/yinsi_zhengquan.html");
            }
        }else if("user_xieyi_huiyuan".equals(type)){
            title.setText("示例平台会员服务协议");
            mWebView.loadUrl("https://www.question-bank.example/app/hyfwxy.html");
        }else if("FenXiao".equals(type)){
            title.setText("实名认证服务协议");
            mWebView.loadUrl("file:///android_asset/html/fx_yaoqing_shiming.html");
        }else if("FenYong".equals(type)){
            title.setText("分佣协议");
            mWebView.loadUrl("file:///android_asset/html/fx_yaoqing_fenyong.html");
        }
    }

    @Override
    protected void onDestroy() {
        try {
            if(mWebView != null){
                ViewGroup parent = (ViewGroup)mWebView.getParent();
                if (parent != null) {
                    parent.removeView(mWebView);
                }
                mWebView.removeAllViews();
                mWebView.destroy();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Calls imgReset when a page finishes loading so its images are re-sized; it takes effect only
     * on a WebView whose client has been set to it.
     */
    public class MyWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Runs after loading ends, because the script can only reach img elements that are
            // already in the document.
            imgReset();

        }

        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

        }
    }
    // 限制页面图片宽度，按比例缩放
    private void imgReset() {
        // A javascript: URL runs the script in the current page without navigating away. It caps
        // each image at 100% of its container's width and sets height to auto so the aspect ratio
        // is kept; for example, a 1200x600 image in a 400-pixel-wide column is shown at 400x200.
        mWebView.loadUrl("javascript:(function(){" +
                "var objs = document.getElementsByTagName('img'); " +
                "for(var i=0;i<objs.length;i++) " +
                "{var img = objs[i];  " +
                "   img.style.maxWidth = '100%'; img.style.height = 'auto'; " +
                "}" +
                "})()");
    }

}
