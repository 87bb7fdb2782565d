/*
 * Each run makes a single attempt with a new HTTP client. The timeouts come from ConfigManager,
 * and ConfigManager also receives every key of the reply. Any failure (network, non-200 status,
 * bad JSON) is logged and never thrown, so the thread that runs the task carries on. The client's
 * connection manager is shut down in finally on every path. Each ConfigManager getter is read
 * again on every run, so a key applied by an earlier run can change this run's timeout or URL.
 */
package com.lenovo.lps.reaper.sdk.task;

import com.lenovo.lps.reaper.sdk.config.ConfigManager;
import com.lenovo.lps.reaper.sdk.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Fetches the server config: posts the app key, channel, versions and SDK version to the config
 * URL and, on HTTP 200, applies each key of the JSON object through ConfigManager and notes the
 * fetch time.
 */
public final class UpdateTask implements Runnable {

    private static final String TAG = "UpdateTask";

    @Override
    public void run() {
        ConfigManager config = ConfigManager.getInstance();
        DefaultHttpClient client = null;
        try {
            HttpParams httpParameters = new BasicHttpParams();
            // The same network timeout bounds both the wait for data on the socket and the
            // connect, so one run can block for about twice that value.
            HttpConnectionParams.setSoTimeout(httpParameters, config.getNetworkTimeout());
            HttpConnectionParams.setConnectionTimeout(httpParameters, config.getNetworkTimeout());
            client = new DefaultHttpClient(httpParameters);
            // A retry count of 0 means a failed request is not sent again; the next attempt is the
            // next run.
            client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
            List<NameValuePair> postData = new ArrayList<NameValuePair>();
            postData.add(new BasicNameValuePair("appkey", config.getAppKey()));
            postData.add(new BasicNameValuePair("channel", config.getAppChannel()));
            postData.add(new BasicNameValuePair("vname", config.getAppVersionName()));
            postData.add(new BasicNameValuePair("vcode", String.valueOf(config.getAppVersionCode())));
            postData.add(new BasicNameValuePair("sv", config.getSdkVersion()));
            HttpPost post = new HttpPost(config.getConfigUrl());
            // The fields go as a UTF-8 form body, e.g. appkey=…&channel=store-7&…, which is what
            // the config endpoint parses.
            post.setEntity(new UrlEncodedFormEntity(postData, "UTF-8"));
            post.addHeader("Connection", "close");
            HttpResponse response = client.execute(post);
            int statusCode = response.getStatusLine().getStatusCode();
            // Only exactly 200 counts. Any other status leaves the config and the fetch time as
            // they were, so a later run will fetch again.
            if (statusCode == HttpStatus.SC_OK) {
                // The body is parsed before anything is applied, so malformed JSON or a non-object
                // body changes nothing and goes to the catch.
                JSONObject data = new JSONObject(EntityUtils.toString(response.getEntity()));
                Iterator<String> keys = data.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // getString turns non-string values into text, e.g. {"BatteryCtrl": 35} is
                    // applied as "35". Keys ConfigManager does not know are passed on as well. If
                    // a key fails partway, the earlier keys stay applied and no fetch time is
                    // saved.
                    config.applyConfig(key, data.getString(key));
                }
                // The fetch time is written only after every key has been applied; saving it is
                // what stops further fetches.
                config.saveConfigFetchTime();
                Logger.info(TAG, "config updated: " + data);
            } else {
                Logger.warn(TAG, "config update fail, status code: " + statusCode);
            }
        } catch (Exception e) {
            Logger.exception(TAG, "config update fail.", e);
        } finally {
            // client is still null if building the parameters or the client threw, so there is
            // nothing to shut down.
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }
    }
}
