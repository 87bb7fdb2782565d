/*
 * Sends the SDK version, the device id and its type, the app's identity and a description of the
 * device as a UTF-8 form POST to the sync URL held by SdkContext. On HTTP 200 it replaces the
 * context's device id with the "did" field of the JSON reply. A flag on the instance turns later
 * calls into no-ops once a 200 has been seen. Other status codes and thrown exceptions leave the
 * flag unset, so the next call tries again. Each call builds its own client and shuts down that
 * client's connection manager before returning.
 */
package com.lenovo.lps.reaper.sdk.task;

import com.lenovo.lps.reaper.sdk.config.ConfigManager;
import com.lenovo.lps.reaper.sdk.context.SdkContext;
import com.lenovo.lps.reaper.sdk.util.Logger;

import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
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

public final class DeviceIdSyncTask extends BaseTask {

    /**
     * Set only after a 200 response, and set even when the body then fails to parse, because
     * processResponse handles its own errors.
     */
    private boolean synced;
    /**
     * Zero retries and no resending of requests already sent, so each execute call makes exactly
     * one attempt.
     */
    private DefaultHttpRequestRetryHandler retryHandler = new DefaultHttpRequestRetryHandler(0, false);

    @Override
    public void syncDeviceId() {
        if (!synced) {
            SdkContext ctx = SdkContext.getInstance();
            Logger.debug("DeviceIdSyncWithServerTask", "add device id sync task.");
            Logger.debug("DeviceIdSyncWithServerTask", ctx.getDeviceIdSyncUrl());
            DefaultHttpClient client = null;
            try {
                // 初始化HttpClient
                HttpParams httpParameters = new BasicHttpParams();
                // The read timeout and the connect timeout both take the configured network
                // timeout, which HttpClient reads as milliseconds.
                HttpConnectionParams.setSoTimeout(httpParameters, ConfigManager.getInstance().getNetworkTimeout());
                HttpConnectionParams.setConnectionTimeout(httpParameters, ConfigManager.getInstance().getNetworkTimeout());
                client = new DefaultHttpClient(httpParameters);
                client.setHttpRequestRetryHandler(retryHandler);
                HttpPost post = new HttpPost();
                List<NameValuePair> postData = new ArrayList<NameValuePair>();
                postData.add(new BasicNameValuePair("sv", ctx.getSdkVersion()));
                postData.add(new BasicNameValuePair("did", ctx.getDeviceId()));// 设备ID
                postData.add(new BasicNameValuePair("didt", ctx.getDeviceIdType()));// 设备ID类型
                postData.add(new BasicNameValuePair("appkey", ctx.getAppKey()));
                postData.add(new BasicNameValuePair("vname", ctx.getVersionName()));
                postData.add(new BasicNameValuePair("vcode", String.valueOf(ctx.getVersionCode())));
                postData.add(new BasicNameValuePair("channel", ctx.getChannel()));
                postData.add(new BasicNameValuePair("osv", ctx.getOsVersion()));// 系统版本号
                postData.add(new BasicNameValuePair("lang", ctx.getLanguage()));
                postData.add(new BasicNameValuePair("country", ctx.getCountry()));
                postData.add(new BasicNameValuePair("dm", ctx.getDeviceModel()));
                postData.add(new BasicNameValuePair("manu", ctx.getManufacturer()));
                postData.add(new BasicNameValuePair("reso", ctx.getResolution()));
                // The fields are URL-encoded in UTF-8, in the order they were added.
                post.setEntity(new UrlEncodedFormEntity(postData, "UTF-8"));
                String url = ctx.getDeviceIdSyncUrl();
                // URI.create throws IllegalArgumentException for a malformed URL; the generic
                // catch below logs it and the task stays unsynced.
                post.setURI(URI.create(url));
                // Asks for the connection to be closed after the reply, which matches the one-shot
                // client built above.
                post.addHeader("Connection", "close");
                HttpResponse response = client.execute(post);
                int statusCode = response.getStatusLine().getStatusCode();
                // Only exactly 200 counts as success; any other status, including other 2xx codes,
                // is logged and retried on a later call.
                if (statusCode == HttpStatus.SC_OK) {
                    String resp = EntityUtils.toString(response.getEntity());
                    processResponse(resp);
                    synced = true;
                    Logger.info("DeviceIdSyncWithServerTask", "DeviceIdSyncWithServerTask Success: " + resp);
                } else {
                    Logger.warn("DeviceIdSyncWithServerTask", "DeviceIdSyncWithServerTask fail, status code: " + statusCode);
                }
            } catch (UnknownHostException e) {
                // An unresolvable host is recorded in the shared context instead of being logged,
                // and the task stays unsynced.
                SdkContext.getInstance().setHostUnreachable(true);
            } catch (Exception e) {
                Logger.exception("DeviceIdSyncWithServerTask", "DeviceIdSyncWithServerTask fail.", e);
            } finally {
                if (client != null) {
                    // The client is still null when setup failed before it was built; otherwise
                    // shutting down its connection manager closes the connection this call opened.
                    client.getConnectionManager().shutdown();
                }
            }
        }

    }

    private void processResponse(String resp) {
        try {
            JSONObject data = new JSONObject(resp);
            // getString throws when "did" is missing or null, so such a reply is logged and the
            // device id keeps its old value.
            SdkContext.getInstance().setDeviceId(data.getString("did"));
        } catch (Exception e) {
            Logger.error("DeviceIdSyncWithServerTask", "process response fail. " + e.getMessage());
        }
    }
    
}
