/*
 * Turns a batch of events into a line-based text report, posts it over HTTP, and records the
 * outcome through AnalysisManager and SdkState. postEvents filters the events and groups their
 * array indexes in eventGroups by account, version and channel. buildPayload then writes into the
 * shared builder a header line and, for each group, a group line followed by that group's event
 * lines. sendPayload may compress the bytes; for non-game reports it may also DES-encrypt them and
 * adds a CRC32 header. It picks the target URI and sends once with no retries. The static builder,
 * checksum and retry handler are shared by all instances, and eventGroups and the HttpPost are
 * reused, so each call resets them before use.
 */
package com.lenovo.lps.reaper.sdk.report;

import com.lenovo.lps.reaper.sdk.AnalyticsTracker;
import com.lenovo.lps.reaper.sdk.config.ConfigManager;
import com.lenovo.lps.reaper.sdk.db.Event;
import com.lenovo.lps.reaper.sdk.net.NetworkUtils;
import com.lenovo.lps.reaper.sdk.options.ReportOptions;
import com.lenovo.lps.reaper.sdk.stats.AnalysisManager;
import com.lenovo.lps.reaper.sdk.stats.SdkState;
import com.lenovo.lps.reaper.sdk.util.CommonUtils;
import com.lenovo.lps.reaper.sdk.util.DesCrypto;
import com.lenovo.lps.reaper.sdk.util.Logger;
import com.lenovo.lps.reaper.sdk.util.ReaperIOException;
import com.lenovo.lps.reaper.sdk.util.ReaperLogger;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class EventReporter {
	
	//报错相关
	private Long lastUnknownHostReport;
	/**
	 * Set after an unknown-host failure is handled, so the next send goes to the IP-based report
	 * URI; cleared as soon as any request gets a response.
	 */
	private boolean useFallbackIp;
	
	/**
	 * Created once by prepareRequest and reused. Headers are removed before being added again so
	 * their values do not pile up, but a header set on one path stays on later sends that do not
	 * touch it.
	 */
	private HttpPost httpPost = null;//服务器请求类
	/**
	 * Built on first use with the socket timeout configured at that moment; later changes to that
	 * setting are not picked up.
	 */
	private HttpParams httpParams = null;
	
	//事件分组
	private static final DefaultHttpRequestRetryHandler retryHandler = new DefaultHttpRequestRetryHandler(0, false);
	/**
	 * Static and reset before each use, so one checksum object serves every instance.
	 */
	private static final CRC32 crc32 = new CRC32();
	/**
	 * Maps each group key to indexes into the array given to postEvents, not to the event objects
	 * themselves.
	 */
	private HashMap<String, List<Integer>> eventGroups;//事件组
	
	/**
	 * One buffer shared by all instances, cleared at the start of each payload build.
	 */
	private static final StringBuilder sharedBuilder = new StringBuilder(4096);
	
	//构造方法
	public EventReporter(){
		this.eventGroups = new HashMap<String, List<Integer>>();
		this.useFallbackIp = false;
	}
	
	/**
	 * The configured token is checked before any options override it, so a missing token fails
	 * even when options supply an app key. With options, the token becomes the options' app key,
	 * and for a game the key gets "_" plus the game id, so key K with game id 7 gives K_7. Device
	 * identifiers are sent as empty strings unless detail ids are enabled.
	 */
	private String buildHeader(ReportOptions options) throws Exception{
		
		ConfigManager config = ConfigManager.getInstance();//获取配置
		String appKey = config.getAppKey();
		String token = config.getApplicationToken();
		if (token == null) {
			throw new Exception("applicationToken is error.");
		}
		
		//根据options的内容修改token和key
		if (options != null) {
			token = options.getAppKey();
			if (options.isGame()) {
				appKey += "_" + options.getGameId();
			}
		}
		
		boolean detailReport = ConfigManager.getInstance().isDetailIdEnabled();
		
		return String
				.format(Locale.CHINA, "",
						"HLog",
						appKey,
						config.getOsVersion(),
						config.getDeviceModel(),
						token,
						config.getClientId(),
						detailReport ? config.getDeviceId() : "",
						detailReport ? config.getDeviceSerial() : "",
						config.getSdkVersion(),
						config.getPackageName(),
						config.getLanguage(),
						detailReport ? config.getMacAddress() : "",
						detailReport ? config.getSubscriberId() : "",
						detailReport ? config.getOperator() : "",
						detailReport ? config.getResolution() : "",
						detailReport ? config.getManufacturer() : "",
						config.getTimezone(),
						config.getDeviceType());
	}
	
	/**
	 * Builds one line per event with URL-encoded text fields and five parameter name/value pairs.
	 * It also includes a check field computed as the XOR of the random value, the session id and a
	 * fixed constant, so when both values are 0 the field equals the constant.
	 */
	private String buildEventLine(Event le){
		int randomVal = le.getRandomVal();
		int sessionId = le.getSessionId();
		
		return String.format(Locale.CHINA, "",
				randomVal,
				le.getLogType(),
				le.getTimestampEvent(),
				le.getNetworkStatus(),
				CommonUtils.urlEncode(le.getUserIdClass()),
				CommonUtils.urlEncode(le.getUserId()),
				CommonUtils.urlEncode(le.getCategory()),
				CommonUtils.urlEncode(le.getAction()),
				CommonUtils.urlEncode(le.getLabel()),
				le.getValue(),
				CommonUtils.urlEncode(le.getParamName(1)),
				CommonUtils.urlEncode(le.getParamValue(1)),
				CommonUtils.urlEncode(le.getParamName(2)),
				CommonUtils.urlEncode(le.getParamValue(2)),
				CommonUtils.urlEncode(le.getParamName(3)),
				CommonUtils.urlEncode(le.getParamValue(3)),
				CommonUtils.urlEncode(le.getParamName(4)),
				CommonUtils.urlEncode(le.getParamValue(4)),
				CommonUtils.urlEncode(le.getParamName(5)),
				CommonUtils.urlEncode(le.getParamValue(5)),
				sessionId,
				le.getVisits(),
				randomVal ^ sessionId ^ 0x132df79,
				le.getNetSubType(),
				le.getExtraParamsWithString(),
				le.getAccount());
	}
	
	/**
	 * Throws on a null or empty group. Version and channel come from the group's first event, and
	 * every member shares them because they are part of the group key. With options they come from
	 * the options instead, and a non-game report then uses the application token as its channel.
	 */
	private String buildGroupLine(Map.Entry<String, List<Integer>> eventGroup, ReportOptions options, Event[] events) throws Exception{
		
		ConfigManager config = ConfigManager.getInstance();//获取配置
		
		if (eventGroup == null) {
			throw new Exception("event group error.");
		}
		
		List<Integer> eventIDs = eventGroup.getValue();
		if (eventIDs == null || eventIDs.isEmpty()) {
			throw new Exception("event group error too.");
		}
		
		//取其中一个event
		Event exampleEvent = events[eventIDs.get(0)];
		
		String appVersionName = exampleEvent.getAppVersionName();
		int appVersionCode = exampleEvent.getAppVersionCode();
		String appChannel = exampleEvent.getAppChannel();
		
		if (options != null) {
			appVersionName = options.getAppVersionName();
			appVersionCode = options.getAppVersionCode();
			appChannel = options.isGame() ? options.getChannel() : config.getApplicationToken();
		}
		
		return String.format(Locale.CHINA, "", appVersionName, appVersionCode, appChannel);
	}
	
	/**
	 * 设置http请求
	 */
	private void prepareRequest() {
		if (httpParams == null) {
			httpParams = new BasicHttpParams();
			//设置等待返回数据的时间
			HttpConnectionParams.setSoTimeout(httpParams,
					ConfigManager.getInstance().getSoTimeout());
			//设置连接服务器超时时长，设置为5分钟
			HttpConnectionParams.setConnectionTimeout(httpParams, 5 * 60 * 1000);
		}
		
		//设置http请求类信息
		if (httpPost == null) {
			httpPost = new HttpPost();
			// Asks the server to close the connection after each response, which fits the client
			// being shut down after every send.
			httpPost.addHeader("Connection", "close");
		}
	}
	
	
	/**
	 * 按照账户、版本和渠道分组事件
	 * @param index
	 * @param event
	 */
	private void groupEvent(int index, Event event) {
		
		// For example, account acc, version 1.2, code 12 and channel ch give the key
		// acc|1.2|12|ch; a null part appears as the text null.
		String groupKey = event.getAccount() + "|" + event.getAppVersionName() + "|" + event.getAppVersionCode() + "|" + event.getAppChannel();
		List<Integer> group = null;
		// A key that is present but mapped to null gets a fresh list.
		if (eventGroups.containsKey(groupKey)) {
			group = eventGroups.get(groupKey);
			if (group == null) {
				group = new ArrayList<Integer>();
				eventGroups.put(groupKey, group);
			}
		} else {
			group = new ArrayList<Integer>();
			eventGroups.put(groupKey, group);
		}
		
		group.add(index);
	}
	
	
	/**
	 * 处理 事件主机存在异常的情况
	 * @param eventHost
	 */
	private void handleUnknownHost(String eventHost){
		if (eventHost == null || eventHost.length() == 0) {
			return;
		}
		Logger.debug("EventReportHandler", "processUnknownHostException.");
		try {
			if (NetworkUtils.isNetworkAvailable()) {
				InetAddress.getByName("");
				//一分钟内最多上报一次域名探测事件
				if (!(lastUnknownHostReport == null || System
						.currentTimeMillis() - lastUnknownHostReport > 60000L))
					return;
				AnalyticsTracker.getInstance().trackDomainDetectEvent(eventHost);
				lastUnknownHostReport = System
						.currentTimeMillis();
				// Reached only when the network is up and the one-minute limit allows, so the
				// switch to the IP URI is rate-limited as well.
				useFallbackIp = true;
			}
		} catch (IOException e) {
			Logger.error("EventReportHandler",
					"Exception when processUnknownHostException", e);
		}
	}
	
	
	/**
	 * Game reports go to a fixed URI built from the app key, carrying the raw or compressed bytes
	 * with no checksum or token header. Other reports may be DES-encrypted, carry the CRC32 of the
	 * final body, and use the normal or IP URI according to useFallbackIp. Each failure is
	 * recorded with a numeric result code and then rethrown for postEvents to catch.
	 */
	private void sendPayload(byte[] payload, boolean bCompressEvents, ReportOptions options) throws Exception {
		//发送的内容为空，不做处理
		if (payload == null || payload.length == 0) {
			return;
		}

		Logger.debug("EventReportHandler",
				"reportWithIP: " + useFallbackIp);

		//设置http请求
		prepareRequest();

		ConfigManager config = ConfigManager.getInstance();

		//设置post的内容
		ByteArrayEntity entity;
		if (bCompressEvents) {
			//压缩发送信息
			byte[] compressEvents = CommonUtils.compress(payload);
		    if (options != null && options.isGame()) {
		    	httpPost.setURI(URI.create("https://report.example/reaper/server/gameCompress?appKey=" + options.getAppKey()));
		    	entity = new ByteArrayEntity(compressEvents);
		    } else {
		    	if (config.isEncryptEnabled()) {
		    		 // signKeys[0] is the DES key for the body, and signKeys[1] is sent in the
		    		 // keypreHead header.
		    		 String[] signKeys = DesCrypto.createSignKeys();
		    		 byte[] desEvents = DesCrypto.encryptDes(compressEvents, signKeys[0].getBytes("UTF-8"));
		    		 httpPost.removeHeaders("keypreHead");
		    		 httpPost.addHeader("keypreHead", signKeys[1]);
		    		 compressEvents = desEvents;
		    	}
		    	// The checksum covers the exact bytes that are sent, after compression and any
		    	// encryption.
		    	crc32.reset();
				crc32.update(compressEvents);
				httpPost.removeHeaders("");
				httpPost.addHeader("", String.valueOf(crc32.getValue()));
				entity = new ByteArrayEntity(compressEvents);
				httpPost.setURI(useFallbackIp?config.getCompressReportIpUri():config.getCompressReportUri());
				httpPost.removeHeaders("APPTOKEN");
				// Added only on the compressed non-game path; because httpPost is reused, the
				// header then stays on later sends of every kind.
				httpPost.addHeader("APPTOKEN", ConfigManager.getInstance().getApplicationToken());
				
		    }
		    
		} else {
			Logger.debug("EventReportHandler",
					"no compress: " + payload.length);
			byte[] body = payload;
			if (options != null && options.isGame()) {
				httpPost.setURI(URI.create("https://report.example/reaper/server/game?appKey=" + options.getAppKey()));
				entity = new ByteArrayEntity(body);
			} else {
				if (config.isEncryptEnabled()) {
		    		 String[] signKeys = DesCrypto.createSignKeys();
		    		 byte[] desEvents = DesCrypto.encryptDes(body, signKeys[0].getBytes("UTF-8"));
		    		 httpPost.removeHeaders("keypreHead");
		    		 httpPost.addHeader("keypreHead", signKeys[1]);
		    		 body = desEvents;
		    	}
				crc32.reset();
				crc32.update(body);
				httpPost.removeHeaders("");
				httpPost.addHeader("", String.valueOf(crc32.getValue()));
				httpPost.setURI(useFallbackIp?config.getReportIpUri():config.getReportUri());
				entity = new ByteArrayEntity(body);
				
			}
		}
		entity.setContentType("binary/octet-stream");
		httpPost.setEntity(entity);
		
	    //创建http请求的客户端
	    DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
	    //捕获event发送过程中的所有异常
	    try {
	    	Logger.debug("EventReportHandler", httpPost.getURI().toString());
	    	//设置重试策略，0次，就是不需要重试
	    	httpClient.setHttpRequestRetryHandler(retryHandler);
	    	//发送event事件到服务器
	    	HttpResponse response = httpClient.execute(httpPost);
	    	// Any response, even one that is not 200, shows the host resolved, so the fallback is
	    	// cleared.
	    	useFallbackIp = false;
	    	//如果服务器返回信息的状态为200，即成功，否则抛出异常
			int nCode = response.getStatusLine().getStatusCode();
			// The status is recorded before it is checked, so results that are not 200 are logged
			// too.
			AnalysisManager.getInstance().finishAnalysis(nCode);
			if (nCode != HttpStatus.SC_OK) {
				// Rethrown by its own clause below, without recording a second result code.
				throw new ReaperIOException("response is not ok!");
			}
		} catch (ClientProtocolException e) {
			//post请求异常
			AnalysisManager.getInstance().finishAnalysis(600);
			throw e;
		} catch (ConnectTimeoutException e) {
			//连接超时异常
			AnalysisManager.getInstance().finishAnalysis(601);
			throw e;
		} catch (SocketTimeoutException e){
			//socket链接网络异常
			AnalysisManager.getInstance().finishAnalysis(602);
			throw e;
		} catch (UnknownHostException e) {
			//事件主机异常
			if (!useFallbackIp) {
				// Probes only when the primary host was in use, so a failure on the IP URI does
				// not start another probe.
				handleUnknownHost(httpPost.getURI().getHost());
			}
			AnalysisManager.getInstance().finishAnalysis(603);
			throw e;
		} catch (ReaperIOException e) {
			throw e;
		} catch (InterruptedIOException e) {
			// Reached only for interruptions other than the connect and socket timeouts, which
			// extend InterruptedIOException and are caught above.
			AnalysisManager.getInstance().finishAnalysis(606);
			throw e;
		} catch (NoHttpResponseException e) {
			AnalysisManager.getInstance().finishAnalysis(605);
			throw e;
		} catch (IOException e) {
			//IO流处理异常
			AnalysisManager.getInstance().setTag(e.getClass().getName());
			AnalysisManager.getInstance().finishAnalysis(604);
			AnalysisManager.getInstance().clearTag();
			throw e;
		}
		finally {
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * 由头部、各事件组的分组行和事件行构建http report字符串，每行以换行符结尾
	 * @param events
	 * @param options
	 * @return
	 * @throws Exception
	 */
	private String buildPayload(Event[] events, ReportOptions options) throws Exception {
		sharedBuilder.delete(0, sharedBuilder.length());
		sharedBuilder.append(buildHeader(options));
		sharedBuilder.append("\n");
		
		// Groups come out in HashMap order, which is not fixed; within a group, events keep their
		// array order.
		for (Map.Entry<String, List<Integer>> eventGroup : eventGroups.entrySet()) {
			sharedBuilder.append(buildGroupLine(eventGroup, options, events));
			sharedBuilder.append("\n");
			for (Integer eventId : eventGroup.getValue()) {
				sharedBuilder.append(buildEventLine(events[eventId]));
				sharedBuilder.append("\n");
			}
		}
		
		return sharedBuilder.toString();
	}
	
	
	/**
	 * 清除事件组group
	 */
	private void clearGroups() {
		// Clears each index list before dropping the map entries.
		for (Map.Entry<String, List<Integer>> eventGroup : eventGroups.entrySet()) {
			List<Integer> el = eventGroup.getValue();
			if (el != null) {
				el.clear();
			}
		}
		eventGroups.clear();
	}
	
	/**
	 * 发送事件到服务器
	 * @param events
	 * @return
	 */
	public int postEvents(Event[] events) {
		// Passes null options, so no event is filtered out and the configured compression rule
		// applies.
		return postEvents(events, null);
	}
	
	/**
	 * 发送事件到服务器
	 * @param events 所有的事件列表
	 * @param options 
	 * @return 成功时返回事件总数，失败返回0，events为null时返回-1
	 */
	public int postEvents(Event[] events, ReportOptions options) {
		
		// Returns events.length on success even when the filter skipped some events, so the result
		// is the input size, not the number actually sent.
		Logger.info("EventReportHandler", "in postEvents");
		//如果没有events，退出
		if (events == null) {
			return -1;
		}
		
		try {
			ReaperLogger.logStatus(events.length + " event(s) is(are) reporting");
			
			clearGroups();
			
			sharedBuilder.delete(0, sharedBuilder.length());
			
			// Decided from the full input length, before any filtering.
			final boolean isToCompress = ConfigManager.getInstance().shouldCompress(events.length);
			
			//遍历事件
			int sendCount = 0;
			// One timestamp id ties this batch's event tags to its analysis record.
			final String reportId = String.valueOf(System.currentTimeMillis());
			for (int index = 0; index < events.length; index++) {
				Event e = events[index];
				
				//根据options的过滤方式跳过或只保留__PAGEVIEW__事件
				if (options != null) {
					// Filter 0 drops page-view events, 1 keeps only them, and any other value
					// keeps everything. A null category throws here, and the catch below turns
					// that into a failed report.
					if (options.getEventFilter() == 0 && e.getCategory().equals("__PAGEVIEW__")) {
						continue;
					} else if (options.getEventFilter() == 1 && !e.getCategory().equals("__PAGEVIEW__")) {
						continue;
					}
				}
				
				//按照账户分组事件
				groupEvent(index, e);
				
				AnalysisManager.getInstance().addTagToEvent(e, reportId);
				sendCount++;
			}
			
			String payload = buildPayload(events, options);
			
			Logger.debug("EventReportHandler", "events length: " + sharedBuilder.length());
			
			//设置了options且发送多于一条事件时强制压缩
			boolean needCompress = (options != null && sendCount > 1) ? true : isToCompress;
			AnalysisManager.getInstance().startAnalysis(sendCount, NetworkUtils.getNetworkType(), reportId);
			sendPayload(payload.getBytes("UTF-8"), needCompress, options);
			
			Logger.debug("EventReportHandler", "post finished.");
			
			ReaperLogger.logStatus(events.length + " event(s) report success");
			
			SdkState.getInstance().onReportSuccess();
			
			return events.length;
		} catch (Exception e) {
			// Exception发生后认定为发送失败
			Logger.error("EventReportHandler", "Exception when post events. " + e.getMessage(), e);
			ReaperLogger.logWarning(events.length + " event(s) report fail: " + e.getMessage());
			// Any failure, whether from building or from sending, yields 0 and marks the SDK state
			// as failed.
			SdkState.getInstance().onReportFailure();
			return 0;
		} 
	}
}
