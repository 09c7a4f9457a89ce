/*
 * Runs an HTTP file server over a chosen root directory while this screen is open and shows the
 * http address built from the Wi-Fi IP and port. onCreate reads the root path and port from the
 * intent and starts the server at once; the server reports back through ServerStateListener, and
 * those callbacks are moved to the UI thread to switch the screen between a running state
 * (address, hint, stop button) and an error state (message, start button). The stop button
 * finishes the activity, and onDestroy then stops the server.
 */
package com.garrolix.libs.android.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.resources.ResColor;
import app.resources.ResId;
import app.resources.ResLayout;
import app.resources.ResString;

import java.io.File;

import server.FileServer;

import httpserver.FileServerImpl;

import callbacks.ServerStateListener;

import utils.StringUtils;

public class WebFileServerActivity extends BaseActivity implements ServerStateListener
{
    protected ViewGroup rootLayout;
    protected ViewGroup contentLayout = null;

    private ImageView qrImageView = null;
    private TextView addressText = null;
    private TextView hintText = null;
    private Button startButton = null;
    private Button stopButton = null;

    private FileServer server = null;
    private WifiManager wifiManager = null;

    private String rootPath = null;
    /**
     * Default port, replaced by the PORT extra when present.
     */
    private int port = 8888;

    /**
     * A positive requestCode starts the screen for a result; zero or negative starts it plainly.
     */
    public static void start(Activity activity, String rootPath, int port, int requestCode)
    {
        Intent intent = new Intent(activity, WebFileServerActivity.class);
        intent.putExtra("ROOT_PATH", rootPath);
        intent.putExtra("PORT", port);
        if (requestCode > 0)
            activity.startActivityForResult(intent, requestCode);
        else
            activity.startActivity(intent);
    }

    /**
     * Converts the packed IPv4 int from WifiInfo lowest byte first, e.g. 0x0101A8C0 gives
     * 192.168.1.1. The last term parses as (i >> 24) & 0xFF, and the mask removes the sign bits an
     * arithmetic shift copies in for negative values.
     */
    private static String intToIp(int i) {

        return ( i & 0xFF)+ "." +
                ((i >> 8 ) & 0xFF) + "." +
                ((i >> 16 ) & 0xFF) + "." +
                ( i >> 24 & 0xFF) ;
    }

    /**
     * Returns null when Wi-Fi is off or the manager is missing, when there is no connection info,
     * when the address is 0, or when the dotted text starts with "0"; otherwise the dotted
     * address.
     */
    public String getLocalIp()
    {
        if (isWifiDisabled())
        {
            return null;
        }
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null)
        {
            return null;
        }
        int ipAddress = info.getIpAddress();
        if (ipAddress == 0)
        {
            return null;
        }
        String ip = intToIp(ipAddress);
        if (ip.startsWith("0"))
        {
            return null;
        }
        return ip;
    }

    private boolean isWifiDisabled()
    {
        return wifiManager == null || !wifiManager.isWifiEnabled();
    }

    private void onCancelClick(View view)
    {
        finish();
    }

    /**
     * With no local IP the screen shows the error state even though the server reported a port;
     * otherwise the address uses the port from the callback, not the field.
     */
    private void updateStatus(int port)
    {
        if (StringUtils.isEmpty(getLocalIp()))
        {
            toastError(ResString.wifi_not_connected);

            addressText.setTextColor(getResources().getColor(ResColor.error_text));
            addressText.setText(ResString.wifi_not_connected);
            hintText.setVisibility(View.GONE);
            startButton.setVisibility(View.VISIBLE);
            stopButton.setVisibility(View.GONE);
            qrImageView.setColorFilter(getResources().getColor(ResColor.icon_inactive));
        }
        else
        {
            addressText.setTextColor(getResources().getColor(ResColor.highlight));
            addressText.setText("http://" + getLocalIp() + ":" + port);
            hintText.setVisibility(View.VISIBLE);
            startButton.setVisibility(View.GONE);
            stopButton.setVisibility(View.VISIBLE);
            qrImageView.setColorFilter(getResources().getColor(ResColor.highlight));
        }
    }

    @Override
    public void onServerStateChanged(int port)
    {
        // Posted through runOnSafeUiThread so view updates run on the UI thread and are skipped
        // once the activity is destroyed.
        runOnSafeUiThread(() -> updateStatus(port));
    }

    @Override
    public void onServerStopped()
    {
        runOnSafeUiThread(this::showWifiError);
    }

    /**
     * Wi-Fi being off is reported first; otherwise the failure is shown as a server start failure.
     */
    private void showWifiError()
    {
        int resId;
        if (isWifiDisabled())
        {
            resId = ResString.wifi_not_connected;
            addressText.setText(ResString.wifi_not_connected);
        }
        else
        {
            resId = ResString.server_start_failed;
            addressText.setText(ResString.server_start_failed);
        }

        toastError(resId);

        addressText.setTextColor(getResources().getColor(ResColor.error_text));
        hintText.setVisibility(View.GONE);
        startButton.setVisibility(View.VISIBLE);
        stopButton.setVisibility(View.GONE);
        qrImageView.setColorFilter(getResources().getColor(ResColor.icon_inactive));
    }

    private void startServer(View v)
    {
        // The View parameter only lets this serve as the start button's click handler; onCreate
        // also calls it directly for the first start.
        server.start(new File(rootPath), port);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Keeps the screen on while this activity is showing.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);

        setContentView(ResLayout.activity_web_file_server);

        initToolbar();
        setTitle(ResString.web_file_server);

        rootLayout = getView(ResId.root_layout);
        qrImageView = getView(ResId.status_icon);
        addressText = getView(ResId.address_text);
        hintText = getView(ResId.message_text);
        startButton = getView(ResId.start_button);
        stopButton = getView(ResId.stop_button);
        contentLayout = getView(ResId.content_layout);

        // The stop button only finishes the activity; the server itself is stopped in onDestroy.
        stopButton.setOnClickListener(this::onCancelClick);
        startButton.setOnClickListener(this::startServer);

        server = new FileServerImpl(getApp(), this);
        wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

        rootPath = getIntent().getStringExtra("ROOT_PATH");
        port = getIntent().getIntExtra("PORT", port);

        // An empty root path ends with RESULT_CANCELED before any server start; otherwise the
        // server starts right away.
        if (StringUtils.isEmpty(rootPath))
        {
            toastError(ResString.invalid_params);
            setResult(RESULT_CANCELED);
            finish();
        }
        else
        {
            startServer(startButton);
        }
    }

    @Override
    protected void onDestroy()
    {
        // super.onDestroy sets isFinished first, so any state callback raised while stopping is
        // dropped by runOnSafeUiThread.
        super.onDestroy();
        server.stop();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }
}
