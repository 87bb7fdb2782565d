/*
 * Produces a network diagnostic event, either domain or HTTP depending on detectType, and saves it
 * through EventSaveTask. No event is produced while the network is unavailable, which
 * EventSaveTask treats as an invalid event. For a non-empty host, the domain event records ping
 * output and resolved IP lists for the host and for a fixed reference host. The HTTP event records
 * ping round-trip values for the same two hosts. When data reporting is not permitted, no probe
 * runs and each result is the string TRAFFIC_NOT_PERMITTED.
 */
package com.lenovo.lps.reaper.sdk.task;

import com.lenovo.lps.reaper.sdk.AnalyticsTracker;
import com.lenovo.lps.reaper.sdk.api.ParamMap;
import com.lenovo.lps.reaper.sdk.config.ConfigManager;
import com.lenovo.lps.reaper.sdk.context.SdkContext;
import com.lenovo.lps.reaper.sdk.db.Event;
import com.lenovo.lps.reaper.sdk.net.NetworkUtils;
import com.lenovo.lps.reaper.sdk.util.CommonUtils;
import com.lenovo.lps.reaper.sdk.util.DetectType;

/**
 * 继承自EventSaveTask，作用是执行网络质量检测事件的保存
 */
public final class NetworkDetectTask extends EventSaveTask {
    private String host;
    private DetectType detectType;

    public NetworkDetectTask() {
        this(false);
    }

    public NetworkDetectTask(boolean isImmediate) {
        super(isImmediate);
    }

    /**
     * 生成一个域名检测事件.
     * 
     * @param host
     * @return 域名诊断检测事件
     */
    private Event buildDomainEvent(String host) {
        SdkContext ctx = SdkContext.getInstance();
        // The label is the output of getprop filtered by "dns" and the value is fixed at 1.0. The
        // priority comes from config for the __DETECT__ category and this detect type.
        return new Event(ctx.getContext().getPackageName(),
                ctx.getAccount(), "__DETECT__",
                DetectType.Domain.toString(),
                CommonUtils.runCommandFiltered("getprop",
                        "dns"), 1.0d, ctx.getUserId(),
                ctx.getUserIdClass(),
                ConfigManager.getInstance().getEventPriority("__DETECT__",
                        DetectType.Domain.toString()), buildDomainParams(host));
    }

    private ParamMap buildDomainParams(String host) {
        ParamMap mapBuilder = new ParamMap();
        // A null or empty host yields an empty parameter map, so the event carries no probe
        // results.
        if (host != null && host.length() > 0) {
            String hostPingResult = "TRAFFIC_NOT_PERMITTED";
            String baiduPingResult = "TRAFFIC_NOT_PERMITTED";
            String hostIpList = "TRAFFIC_NOT_PERMITTED";
            String baiduIpList = "TRAFFIC_NOT_PERMITTED";
            
            if (AnalyticsTracker.getInstance().isPermitReportData()) {
                // A host that fails isPingableHost is not pinged and gets an empty result, but its
                // IP addresses are still resolved below.
                hostPingResult = isPingableHost(host) ? CommonUtils.runCommand(String.format(
                        "ping -c 3 %s", host)) : "";
                baiduPingResult = CommonUtils.runCommand(String.format(
                        "ping -c 3 %s", "www.baidu.com"));
                hostIpList = CommonUtils.resolveIpAddresses(host);
                baiduIpList = CommonUtils.resolveIpAddresses("www.baidu.com");
            }

            // Keys 1 and 3 pair the target host with its ping output and IP list; keys 2 and 4
            // hold the same for the reference host.
            mapBuilder.put(1, host, hostPingResult);
            mapBuilder.put(2,
                    "www.baidu.com", baiduPingResult);
            mapBuilder.put(3, host, hostIpList);
            mapBuilder.put(4,
                    "www.baidu.com", baiduIpList);
        }
        return mapBuilder;
    }

    /**
     * 检查host是否仅由主机名或IP地址字符组成，可作为ping命令的参数
     */
    private static boolean isPingableHost(String host) {
        // Rejects a leading '-' and any character other than letters, digits, '.', '-', ':' and
        // '_'. For example, "host.example" and "fe80::1" pass, while "a b" and "-c" fail. An empty
        // string passes because the loop never runs, but the caller passes only non-empty hosts.
        if (host.startsWith("-")) {
            return false;
        }
        for (int i = 0; i < host.length(); i++) {
            char c = host.charAt(i);
            if (!(Character.isLetterOrDigit(c) || c == '.' || c == '-'
                    || c == ':' || c == '_')) {
                return false;
            }
        }
        return true;
    }

    /**
     * 生成一个Http检测事件.
     * 
     * @param host
     * @return Http诊断检测事件
     */
    private Event buildHttpEvent(String host) {
        SdkContext ctx = SdkContext
                .getInstance();
        return new Event(ctx.getContext().getPackageName(),
                ctx.getAccount(), "__DETECT__",
                DetectType.Http.toString(), "", 1.0d, ctx.getUserId(),
                ctx.getUserIdClass(),
                ConfigManager.getInstance().getEventPriority("__DETECT__",
                        DetectType.Http.toString()), buildHttpParams(host));
    }

    private ParamMap buildHttpParams(String host) {
        ParamMap mapBuilder = new ParamMap();
        if (host != null && host.length() > 0) {
            String hostRtt = "TRAFFIC_NOT_PERMITTED";
            String baiduRtt = "TRAFFIC_NOT_PERMITTED";

            if (AnalyticsTracker.getInstance().isPermitReportData()) {
                hostRtt = String.valueOf(CommonUtils.pingHost(host));
                baiduRtt = String.valueOf(CommonUtils.pingHost("www.baidu.com"));
            }

            // The HTTP map uses only keys 1 and 2, again target host first and reference host
            // second.
            mapBuilder.put(1, host, hostRtt);
            mapBuilder.put(2,
                    "www.baidu.com", baiduRtt);
        }
        return mapBuilder;
    }

    /**
     * 从配置中获取一个 检测事件
     * 
     * @see com.lenovo.lps.reaper.sdk.task.EventSaveTask#getEvent()
     */
    @Override
    protected Event getEvent() {
        if (!NetworkUtils.isNetworkAvailable()) {
            return null;
        }
        // Any detectType other than Domain, including Http, builds the HTTP event; detectType must
        // be set before run.
        return detectType.equals(DetectType.Domain) ? buildDomainEvent(host)
                : buildHttpEvent(host);
    }

    /**
     * 设置检测类型
     * @param detectType 检测类型为 域名检测还是 Http检测
     */
    public void setDetectType(DetectType detectType) {
        this.detectType = detectType;
    }

    /**
     * 设置域的地址
     * @param host 检测的host地址
     */
    public void setHost(String host) {
        this.host = host;
    }

}
