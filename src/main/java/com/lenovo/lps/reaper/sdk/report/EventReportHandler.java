/*
 * Turns analytics events into text lines and posts them over HTTP to a report server. postEvents
 * clears a shared buffer, filters the events by page-view mode, formats each one with formatEvent,
 * and passes the UTF-8 bytes to sendBytes. sendBytes chooses compression and the target URI,
 * reusing one lazily built HttpPost and parameter set but opening a fresh client for each send.
 * When a host cannot be resolved, processUnknownHostException may set withIP, and the next send
 * then targets the IP-based report URIs; any response clears it again.
 */
package com.lenovo.lps.reaper.sdk.report;

import com.lenovo.lps.reaper.sdk.AnalyticsTracker;
import com.lenovo.lps.reaper.sdk.api.AnalyticsEvent;
import com.lenovo.lps.reaper.sdk.config.ConfigManager;
import com.lenovo.lps.reaper.sdk.context.SdkContext;
import com.lenovo.lps.reaper.sdk.net.NetworkUtils;
import com.lenovo.lps.reaper.sdk.options.ReportOptions;
import com.lenovo.lps.reaper.sdk.util.CommonUtils;
import com.lenovo.lps.reaper.sdk.util.Logger;
import com.lenovo.lps.reaper.sdk.util.ReaperLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 发送遥测数据到服务器端
 */
public final class EventReportHandler {

	/**
	 * 数据buffer
	 */
	private final static StringBuilder eventBuffer = new StringBuilder(4096);

	/**
	 * Created once by initHttp and reused on every send, so its headers and URI carry over between
	 * calls.
	 */
	private HttpPost httpPost = null;
	
	/**
	 * Built on the first send, so the socket timeout is read from ConfigManager only once per
	 * instance.
	 */
	private HttpParams httpParams= null;

	// the retry handler object
	private final static DefaultHttpRequestRetryHandler retryHandler = new DefaultHttpRequestRetryHandler(
			0, false);
	
	/**
	 * When true, sendBytes targets the IP-based report URIs instead of the host-based ones.
	 */
	private boolean withIP = false;
	
	/**
	 * Time of the last domain-detect event, used to allow at most one every 60 seconds.
	 */
	private Long lastUpTime;
	/**
	 * Builds one report line from SDK context and event fields. A missing application token aborts
	 * with an exception, which makes postEvents fail the whole batch. Device identifiers are left
	 * blank unless detail IDs are enabled, and free-text fields are URL-encoded.
	 */
	private String formatEvent(AnalyticsEvent event, ReportOptions options)
			throws Exception {
		SdkContext ctx = SdkContext.getInstance();
		String appToken = ctx.getApplicationToken();
		if (appToken == null) {
			throw new Exception("applicationToken is error.");
		}
		String appKey = event.getAppKey();
		int groupId = event.getGroupId();

		String sdkName = event.getSdkName();
		String sdkVersion = ctx.getSdkVersion();

		// Report options override the token, app key and group. Game reports also append the game
		// SDK version and use the options' SDK name; otherwise the SDK name becomes the
		// application token.
		if (options != null) {
			appToken = options.getAppToken();
			appKey = options.getAppKey();
			groupId = options.getGroupId();
			if (options.isGame()) {
				sdkVersion = sdkVersion + "_" + options.getGameSdkVersion();
				sdkName = options.getSdkName();
			} else {
				sdkName = ctx.getApplicationToken();
			}
		}

		int uploadEventSeq = event.getUploadEventSeq();
		int uploadFirstEventSeq = event.getUploadFirstEventSeq();
		boolean isDetailID = ConfigManager.getInstance().isDetailIdEnabled();
		return String.format(
				Locale.CHINA,
				"",
				"KLog",
				sdkVersion,
				ctx.getPackageName(),
				ctx.getAppVersion(),
				appToken,

				appKey,
				groupId,
				sdkName,
				ctx.getDeviceModel(),
				isDetailID ? ctx.getDeviceId() : "",
				isDetailID ? ctx.getSubscriberId() : "",

				ctx.getOsVersion(),
				ctx.getNetworkOperator(),
				ctx.getSessionId(),
				uploadEventSeq,
				event.getSessionIndex(),
				event.getTimestamp(),
				event.getEventType(),
				CommonUtils.urlEncode(event.getPageName()),
				CommonUtils.urlEncode(event.getPrevPageName()),
				CommonUtils.urlEncode(event.getCategory()),
				CommonUtils.urlEncode(event.getAction()),
				CommonUtils.urlEncode(event.getLabel()),
				
				event.getValue(),
				CommonUtils.urlEncode(event.getParamName(1)),
				CommonUtils.urlEncode(event.getParamValue(1)),
				CommonUtils.urlEncode(event.getParamName(2)),
				CommonUtils.urlEncode(event.getParamValue(2)),

				CommonUtils.urlEncode(event.getParamName(3)),
				CommonUtils.urlEncode(event.getParamValue(3)),
				CommonUtils.urlEncode(event.getParamName(4)),
				CommonUtils.urlEncode(event.getParamValue(4)),
				CommonUtils.urlEncode(event.getParamName(5)),
				CommonUtils.urlEncode(event.getParamValue(5)),

				uploadFirstEventSeq,
				event.getUploadEventCount(),
				uploadEventSeq ^ uploadFirstEventSeq ^ 0x132df79,

				isDetailID ? ctx.getMacAddress() : "",
				isDetailID ? ctx.getAndroidId() : "",
				isDetailID ? ctx.getSerialNumber() : "",
				isDetailID ? ctx.getSimSerialNumber() : "",

				event.getPriority(),
				isDetailID ? ctx.getUserId() : "", event.getExtra());
	}
	
	/**
	 * Builds the shared parameters and request only when they are null, so calls after the first
	 * reuse them.
	 */
	private void initHttp(){
		if(httpParams==null){
			httpParams=new BasicHttpParams();
         	HttpConnectionParams.setSoTimeout(httpParams, ConfigManager.getInstance().getSoTimeout());
		}
		if(httpPost==null){
			httpPost = new HttpPost();        	         	
			// Asks the server to close the connection after each request, which suits the
			// one-client-per-send pattern below.
			httpPost.addHeader("Connection", "close");
		}
	}
	/**
	 * Ignores a null or empty host. On a network that is available, this sends a domain-detect
	 * event and switches to IP reporting, at most once per 60 seconds. A lookup IOException is
	 * logged, not thrown.
	 */
	private void processUnknownHostException(String host){
		if(host==null ||host.length()==0) return;
		Logger.debug("EventReportHandler", "processUnknownHostException.");
		try{
			if (NetworkUtils.isNetworkAvailable()) {// 可能是异常网络，尝试ip地址(且有网络)
				InetAddress.getByName("");// 尝试dns一下
				// A null lastUpTime means no detect event has been sent yet, so the first failure
				// always triggers one.
				if (lastUpTime == null
						|| (System.currentTimeMillis() - lastUpTime) > 60 * 1000) {
					AnalyticsTracker.getInstance().trackDomainDetectEvent(
							host);
					lastUpTime = System.currentTimeMillis();
					withIP = true;
				}
			}
		}catch (IOException e1) {
			Logger.error("EventReportHandler", "Exception when processUnknownHostException", e1);
		}
	}
	
	/**
	 * Does nothing for null or empty data. Compression selects the compressed endpoints, and game
	 * options select fixed game URIs with the options' token in the query. Throws IOException for
	 * any status other than 200.
	 */
	private void sendBytes(byte[] data, boolean compress,ReportOptions options) throws IOException{
		if (data == null || data.length == 0) {
			return;
		}
		Logger.debug("EventReportHandler", "reportWithIP: " + withIP);

		initHttp();
		// The request object is reused, so the previous APPTOKEN header is cleared first. Only the
		// compressed non-game path adds it back.
		httpPost.removeHeaders("APPTOKEN");

		SdkContext ctx = SdkContext.getInstance();
		ByteArrayEntity hreq;
		if (compress) {
			byte[] compressedBytes = CommonUtils.compress(data);
			Logger.debug("EventReportHandler", "bytes length after compress: " + compressedBytes.length);
			hreq = new ByteArrayEntity(compressedBytes);
			if(options!=null && options.isGame()){
				httpPost.setURI(URI.create("https://gr.reports.example/reaper/server/gameCompress?appKey="+options.getAppToken()));
			}else{
				httpPost.setURI(withIP ? ctx.getCompressReportIpUri()
						: ctx.getCompressReportUri());
				httpPost.addHeader("APPTOKEN", SdkContext.getInstance().getApplicationToken());
			}
		} else {
			Logger.debug("EventReportHandler", "no compress: " + data.length);
			hreq = new ByteArrayEntity(data);
			if(options!=null && options.isGame()){
				httpPost.setURI(URI.create("https://gr.reports.example/reaper/server/game?appKey="+options.getAppToken()));
			}else{
				httpPost.setURI(withIP ? ctx.getReportIpUri()
						: ctx.getReportUri());
			}
		}
		hreq.setContentType("binary/octet-stream");
		httpPost.setEntity(hreq);
		
		// A new client is made for each send and shut down in finally, while the reused request
		// keeps its state.
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
        try {
        	Logger.debug("EventReportHandler", httpPost.getURI().toString());
			httpClient.setHttpRequestRetryHandler(retryHandler);
			HttpResponse response = httpClient.execute(httpPost);
			// Cleared after any response, even one that is not 200, so IP reporting covers a
			// single attempt.
			withIP=false;
			// 3. 处理结果
			int status = response.getStatusLine().getStatusCode();
			if (status != HttpStatus.SC_OK) {
				throw new IOException("response is not ok!");
			}
		} catch (UnknownHostException e) {
			// Detection runs only when the failed host was not already the IP target, and the
			// exception is always rethrown to the caller.
			if(!withIP){
				processUnknownHostException(httpPost.getURI().getHost());
				
			}
			throw e;
		} finally {
			// NOTE: any request made from this client will most likely be failed
			// from now on.
			httpClient.getConnectionManager().shutdown();
		}
	}


	/**
	 * @return 成功发送的事件个数
	 */
	public int postEvents(AnalyticsEvent[] events, ReportOptions options) {
		Logger.info("EventReportHandler", "in postEvents");
		// A null array counts as zero events sent.
		if(events==null)return 0;
		try {
			ReaperLogger.logStatus(events.length + " event(s) is(are) reporting");

			// The buffer is static, so it is shared by every instance and must be cleared before
			// each batch.
			eventBuffer.delete(0, eventBuffer.length());
			boolean useGzip=ConfigManager.getInstance().shouldCompress(events.length);
			int validEventCnt = 0;
			for (AnalyticsEvent event : events) {
				// Page-view mode 0 skips "__PAGEVIEW__" events and mode 1 keeps only them. Without
				// options, every event is sent.
				if(options!=null
						&&((options.getPageViewMode()==0&&event.getCategory().equals("__PAGEVIEW__"))
								||(options.getPageViewMode()==1&&!event.getCategory().equals("__PAGEVIEW__"))))continue;
				validEventCnt++;
				eventBuffer.append(formatEvent(event, options));
				eventBuffer.append("\n");
			}

			// 如果有多条event,则压缩
			String eventString = eventBuffer.toString();
			Logger.debug("EventReportHandler", eventString);
			Logger.debug("EventReportHandler", "events length: " + eventBuffer.length());
			// With options and more than one kept event, compression is forced whatever the
			// configured threshold says.
			if((options!=null && validEventCnt>1)){
				useGzip=true;
			}
			
			sendBytes(eventString.getBytes("UTF-8"), useGzip,options);
			Logger.debug("EventReportHandler", "post finished.");
			ReaperLogger.logStatus(events.length + " event(s) report success");

		} catch (Exception e) {
			Logger.error("EventReportHandler", "Exception when post events. " + e.getMessage(), e);
			ReaperLogger.logWarning(events.length + " event(s) report fail: " + e.getMessage());
			// Any failure, from formatting or sending, reports zero events for the whole batch.
			return 0;
		}
		// Returns the count passed in, including events skipped by the page-view filter.
		return events.length;
	}

}
