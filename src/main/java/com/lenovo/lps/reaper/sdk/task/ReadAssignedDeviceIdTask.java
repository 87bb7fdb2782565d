/*
 * Looks for an assigned device ID in the system settings and in a file on external storage, and
 * stores whatever it finds in SdkContext. run does this only while SdkContext reports that an
 * assigned ID is still needed. The device-ID check is marked done whether or not anything was
 * found.
 */
package com.lenovo.lps.reaper.sdk.task;

import android.provider.Settings;

import com.lenovo.lps.reaper.sdk.context.SdkContext;
import com.lenovo.lps.reaper.sdk.util.CommonUtils;
import com.lenovo.lps.reaper.sdk.util.DidPathProvider;
import com.lenovo.lps.reaper.sdk.util.Logger;

import java.io.UnsupportedEncodingException;

public final class ReadAssignedDeviceIdTask implements Runnable {

    private boolean readAndStore() {
        boolean changed = false;

        // Both sources are always read; when only one has a value, the other is passed to
        // saveAssignedDeviceId as null.
        String deviceIdFromSettings = readSettingsDeviceId();
        String deviceIdFromSdCard = readSdCardDeviceId();

        // 没有读取到Settings或者SD卡上的设置值
        if (deviceIdFromSettings == null && deviceIdFromSdCard == null) {
            SdkContext.getInstance().markDeviceIdChecked();
            changed = false;
        } else {
            // 保存读取到的ID
            SdkContext.getInstance().saveAssignedDeviceId(
                    deviceIdFromSettings, deviceIdFromSdCard);

            SdkContext.getInstance().markDeviceIdChecked();
            changed = true;
        }

        return changed;
    }

    private String readSettingsDeviceId() {
        // Returns null when the settings key is absent.
        String deviceId = Settings.System.getString(SdkContext
                .getInstance().getContext().getContentResolver(),
                "ReaperAssignedDeviceId");
        Logger.info("ReadAssignedDeviceIdTask",
                "read device id from system settings: " + deviceId);
        return deviceId;
    }

    private String readSdCardDeviceId() {
        String sdCardDeviceId = null;
        // The result stays null without external-storage permission or when the file can't be read
        // and the content comes back null.
        if (!SdkContext.getInstance()
                .hasSdCardPermission()) {
            Logger.info("ReadAssignedDeviceIdTask",
                    "have no external storage permission.");
        } else {
            String filePath = DidPathProvider.getDidPath();
            byte[] content = CommonUtils.readSdcardFile(filePath);
            if (content != null) {
                try {
                    // The file bytes are decoded as UTF-8 and used exactly as read, without
                    // trimming.
                    String sdCardContent = new String(content, "UTF-8");
                    Logger.info("ReadAssignedDeviceIdTask",
                            "read device id from sd card: " + sdCardContent);
                    sdCardDeviceId = sdCardContent;
                } catch (UnsupportedEncodingException e) {
                    // NEVER OCCUR ANYTIME
                }
            }
        }
        return sdCardDeviceId;
    }

    @Override
    public void run() {
        if (SdkContext.getInstance()
                .needsAssignedDeviceId()) {
            readAndStore();
        }
    }

}
