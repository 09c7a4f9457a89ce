/*
 * Two paths feed UrlPresenter. detect submits the link itself at once. For an http or https link,
 * scanPage also runs on a background thread and submits each distinct link in the page. Media
 * found comes back through onMediaSourceFound on whatever thread the presenter uses and is moved
 * to the UI thread, so the sources list is read and written only there. The list only grows while
 * the screen lives, and openExtract sends it in the order found.
 */
package com.garrolix.vcompress.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.garrolix.media.MediaInfo;
import com.garrolix.vcompress.entity.Format;
import com.garrolix.vcompress.kit.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.http.HttpClients;
import app.presenter.UrlPresenter;
import app.transcode.MediaSource;
import contract.UrlController;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import ui.UrlView;
import utils.StringUtils;
import utils.ThreadUtils;

/**
 * Online detect: checks a link (extra KVUL, or typed in) for media through UrlPresenter. The link
 * itself is checked, and when it is a web page, every src and href in it too. What is found is
 * listed; OK hands it to CVideoExtractActivity as KEIJ, a JSON array of MediaSource JSON strings.
 */
public class COnlineDetectActivity extends CBaseActivity implements UrlView {
    /**
     * Case-insensitive src= or href= with a single- or double-quoted value; group 1 is the value.
     * A value that holds a # anywhere, a bare anchor included, does not match at all:
     * href="clip.mp4" gives clip.mp4, href="#top" gives nothing.
     */
    private static final Pattern LINK = Pattern.compile("(?i)\\b(?:src|href)\\s*=\\s*[\"']([^\"'#]+)[\"']");

    private EditText urlInput = null;
    private TextView foundText = null;
    private UrlController presenter = null;
    private final List<MediaSource> sources = new ArrayList<>();

    @Override
    protected void onActivityCreated(Bundle savedInstanceState) {
        setContentView(R.layout.c_activity_online_detect);
        initToolbar();
        setTitle(R.string.online_detect);

        urlInput = getView(R.id.et_url);
        foundText = getView(R.id.tv_found);
        getView(R.id.btn_detect).setOnClickListener(v -> detect());
        getView(R.id.btn_ok).setOnClickListener(v -> openExtract());

        // Must exist before the KVUL extra below is handled, since detect calls it.
        presenter = new UrlPresenter(getApp(), this);

        String link = getIntent().getStringExtra("KVUL");
        if (StringUtils.isNotEmpty(link)) {
            urlInput.setText(link);
            detect();
        }
    }

    private void detect() {
        String link = urlInput.getText().toString().trim();
        HttpUrl page = HttpUrl.parse(link);
        if (page == null && !link.toLowerCase().matches("(rtmp[a-z]*|rtsps?)://.+")) {
            toastWarning(R.string.online_detect_bad_link);
            return;
        }
        // The link itself is checked whatever the page scan later finds.
        presenter.addUrl(link, null, null, null);
        if (page != null) {
            // The page fetch is blocking network I/O, so it stays off the UI thread.
            ThreadUtils.runInBackground(() -> scanPage(page));
        }
    }

    /**
     * Reads the link as a page; only an HTML answer is searched for links.
     */
    private void scanPage(HttpUrl page) {
        Request request = new Request.Builder().url(page).build();
        try (Response response = HttpClients.getDefaultClient().newCall(request).execute()) {
            String type = response.header("Content-Type");
            // "text/html; charset=utf-8" passes; a direct "video/mp4" answer stops here, as the
            // link was already submitted.
            if (!response.isSuccessful() || type == null || !type.toLowerCase().contains("html")) {
                return;
            }
            // Drops repeats of the same resolved URL while keeping page order.
            Set<String> links = new LinkedHashSet<>();
            Matcher m = LINK.matcher(response.body().string());
            while (m.find()) {
                HttpUrl url = page.resolve(m.group(1).trim());
                if (url != null) {
                    links.add(url.toString());
                }
            }
            for (String url : links) {
                presenter.addUrl(url, null, null, null);
            }
        } catch (IOException e) {
            // A failed fetch only loses the extra links.
            e.printStackTrace();
        }
    }

    @Override
    public void onMediaSourceFound(MediaSource mediaSource) {
        // addSource touches views and the list, so it must run on the UI thread.
        runOnSafeUiThread(() -> addSource(mediaSource));
    }

    private void addSource(MediaSource mediaSource) {
        // Duplicates are judged by MediaSource.equals.
        if (sources.contains(mediaSource)) {
            return;
        }
        sources.add(mediaSource);
        // The whole text is rebuilt each time: the count line, then one URL per line.
        StringBuilder sb = new StringBuilder(getString(R.string.online_detect_found, sources.size()));
        for (MediaSource s : sources) {
            sb.append("\n").append(s.getUrl());
        }
        foundText.setText(sb);
    }

    private void openExtract() {
        if (sources.isEmpty()) {
            toast(R.string.swxzspwj);
            return;
        }
        JSONArray array = new JSONArray();
        for (MediaSource s : sources) {
            array.add(s.toJson());
        }
        Intent it = new Intent(this, CVideoExtractActivity.class);
        it.putExtra("KEIJ", array.toJSONString());
        startActivity(it);
    }

    /**
     * Only found media sources matter on this screen.
     */
    @Override
    public void onMediaInfoLoaded(MediaInfo mediaInfo) {
    }

    @Override
    public void onMediaInfosLoaded(List<MediaInfo> mediaInfos) {
    }

    @Override
    public void onFormatsLoaded(List<Format> formats) {
    }
}
