/*
 * Displays a web page inside the app, with a progress bar and a title taken either from the
 * launching intent or from the loaded page. start packs the URL and optional title into the
 * intent; onCreate inflates the layout from getLayoutId, configures the WebView and loads the URL,
 * finishing with a toast when none is given. Back presses and the toolbar's up arrow walk back
 * through the page history before leaving.
 */
package com.garrolix.libs.android.common.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import app.resources.ResId;
import app.resources.ResLayout;
import app.resources.ResString;

import logging.Logger;

import utils.StringUtils;

public class WebViewActivity extends BaseActivity
{
    private static final Logger LOG = Logger.getLogger(WebViewActivity.class);

    private String title = null;

    private ProgressBar progressBar = null;
    protected WebView webView = null;
    protected ViewGroup rootLayout = null;

    public static void start(Context context, String url, String title)
    {
        Intent intent = new Intent(context, WebViewActivity.class);
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity))
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("KEY_URL", url);
        intent.putExtra("KEY_TITLE", title);
        context.startActivity(intent);
    }

    private void initWebView()
    {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setSupportMultipleWindows(false);

        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);

                // The page's own title is used only when the caller passed none.
                if (StringUtils.isEmpty(title))
                    setTitle(view.getTitle());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Every non-null URL is loaded in this same WebView and reported as handled, so
                // links stay inside the app.
                if (url == null)
                    return false;
                else
                {
                    view.loadUrl(url);
                    return true;
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                super.onProgressChanged(view, newProgress);
                progressBar.setProgress(newProgress);
                // The bar hides at 100 percent and shows again when a new load reports lower
                // progress.
                progressBar.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
            }
        });
    }

    /**
     * Subclasses may supply another layout, which must still contain the root_layout,
     * progress_bar, web_view and toolbar ids used here.
     */
    protected int getLayoutId()
    {
        return ResLayout.activity_web_view;
    }

    /**
     * Also reached from the toolbar's up arrow through BaseActivity.onNavigationBackClick.
     */
    @Override
    public void onBackPressed()
    {
        if (webView.canGoBack())
        {
            webView.goBack();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(getLayoutId());

        initToolbar();

        rootLayout = getView(ResId.root_layout);
        progressBar = getView(ResId.progress_bar);
        webView = getView(ResId.web_view);

        String url = getIntent().getStringExtra("KEY_URL");
        title = getIntent().getStringExtra("KEY_TITLE");

        if (StringUtils.isNotEmpty(title))
            setTitle(title);

        initWebView();

        if (StringUtils.isNotEmpty(url))
        {
            webView.loadUrl(url);
        }
        else
        {
            toast(ResString.invalid_params);
            finish();
        }

        // Stays visible until onProgressChanged reports 100.
        progressBar.setVisibility(View.VISIBLE);
    }
}
