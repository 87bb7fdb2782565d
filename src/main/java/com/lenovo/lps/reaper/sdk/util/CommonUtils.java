/*
 * Static helpers used across the SDK: shell command capture, file copy, external-storage read and
 * write, zlib compression, a one-shot HTTP probe, DNS resolution to dotted strings, URL encoding,
 * character sanitizing, a background-data property check and a fixed event-key to log-level
 * lookup. The methods do not depend on each other except that readFileBytes serves readSdcardFile
 * and getBackgroundDataProperty serves isBackgroundDataEnabled. Most of them log failures through
 * Logger and return a fallback instead of throwing: false, -1, null, an empty string or the
 * exception message.
 */
package com.lenovo.lps.reaper.sdk.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.util.zip.Deflater;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class CommonUtils {

    private static final String TAG = CommonUtils.class.getName();

    /**
     * The private constructor keeps this holder of static methods from being instantiated.
     */
    private CommonUtils() {
    }

    public static String runCommand(String cmd) {
        // Every string contains the empty string, so an empty filter keeps every output line.
        return runCommandFiltered(cmd, "");
    }

    public static boolean isBackgroundDataEnabled() {
        boolean enabled = false;
        try {
            // parseBoolean gives true only for "true" in any letter case, so the "false" fallback
            // and any other property value both yield false.
            enabled = Boolean.parseBoolean(getBackgroundDataProperty());
        } catch (Exception e) {
            // Do nothing.
        }

        return enabled;
    }

    /**
     * Checks the permission for this app's own package name and treats anything other than
     * PERMISSION_GRANTED as not held.
     */
    public static boolean hasPermission(Context context, String permission) {
        PackageManager pm = context.getPackageManager();
        return (PackageManager.PERMISSION_GRANTED == pm.checkPermission(permission, context.getPackageName()));
    }

    public static boolean copyFile(String fromFile, String toFile) {
        FileChannel inChannel = null, outChannel = null;
        try {
            inChannel = new FileInputStream(fromFile).getChannel();
            outChannel = new FileOutputStream(toFile).getChannel();
            // Copies inChannel.size() bytes into the destination starting at position 0; opening
            // the FileOutputStream has already truncated any existing target file.
            outChannel.transferFrom(inChannel, 0, inChannel.size());

            return true;
        } catch (IOException e) {
            Logger.logThrowable(TAG, "", e);
            return false;
        } finally {
            // Each channel is closed in its own try, so a failure closing the input does not keep
            // the output from being closed.
            try {
                if (inChannel != null) {
                    inChannel.close();
                }
            } catch (IOException e) {
            }

            try {
                if (outChannel != null) {
                    outChannel.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Reads a whole file into an array sized from file.length() cast to int. The loop advances the
     * offset by each read until a read returns 0 or less.
     */
    private static byte[] readFileBytes(File file) throws IOException {
        byte[] bytes = new byte[(int) file.length()];
        InputStream in = null;
        int offset = 0;
        int numRead = 0;
        try {
            in = new FileInputStream(file);
            do {
                numRead = in.read(bytes, offset, bytes.length - offset);
                offset += numRead;
            } while (numRead > 0);

            // A read that stops short of the reported length is reported as an IOException rather
            // than returning a partly filled array.
            if (offset < bytes.length) {
                throw new IOException("Could not completely read file "
                        + file.getName());
            }
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ex) {
            }
        }
        return bytes;
    }

    public static byte[] compress(byte[] data) {
        // A null input returns null and an empty input returns a new empty array, so the Deflater
        // is only created for real data.
        if (data == null) {
            return null;
        }
        if (data.length == 0) {
            return new byte[0];
        }
        // Best-compression zlib output. Calling finish() before the loop marks the input as
        // complete, so deflate keeps emitting data until finished() turns true.
        Deflater deflater = new Deflater();
        deflater.setLevel(Deflater.BEST_COMPRESSION);
        deflater.setInput(data);
        deflater.finish();
        // The output buffer starts at the input length and grows if needed, while the 1 KB tmp
        // array is reused for each chunk.
        ByteArrayOutputStream bao = new ByteArrayOutputStream(data.length);
        byte[] tmp = new byte[1024];
        while (!deflater.finished()) {
            int cnt = deflater.deflate(tmp);
            bao.write(tmp, 0, cnt);
        }
        try {
            bao.close();
        } catch (IOException e) {
            Logger.error(TAG, "exception when close output stream. " + e.getMessage());
        }

        // end() frees the native zlib memory that the Deflater holds.
        deflater.end();
        return bao.toByteArray();
    }

    /**
     * Returns the HTTP status code of a GET to host, or -1 when host is null or the request
     * throws.
     */
    public static int pingHost(String host) {
        int result = -1;
        if (host == null || host.length() == -1) {
            return result;
        }
        if (!host.startsWith("http")) {
            host = "http://" + host;
        }
        DefaultHttpClient httpClient = null;
        try {
            HttpParams httpParameters = new BasicHttpParams();
            // 5 * 60 * 1000 = 300000 ms, which is five minutes, applied to both the connect and
            // the socket read timeouts.
            int timeout = 5 * 60 * 1000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeout);
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
            httpClient = new DefaultHttpClient(httpParameters);
            // Zero retries, so a single failed attempt goes straight to the catch and leaves the
            // result at -1.
            httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
            HttpGet httpGet = new HttpGet(host);
            httpGet.addHeader("Connection", "close");
            HttpResponse response = httpClient.execute(httpGet);
            result = response.getStatusLine().getStatusCode();
        } catch (Exception e) {
            Logger.logThrowable(TAG, "", e);
        } finally {
            if (httpClient != null) {
                // Shutting down the connection manager releases the connection whether the request
                // succeeded or not.
                httpClient.getConnectionManager().shutdown();
            }
        }
        return result;
    }

    /**
     * Reads the "Background data" system property.
     *
     * @return the property value, or "false" if it is not set
     */
    private static String getBackgroundDataProperty() {
        String curPropValue = SystemPropertyReader.get("persist.sys.backgrounddata", null);
        // TextUtils.isEmpty treats both null, which is the default passed here, and an empty value
        // as unset, so the second key is consulted in either case.
        if (TextUtils.isEmpty(curPropValue)) {
            curPropValue = SystemPropertyReader.get("persist.backgrounddata.enable", null);
        }

        if (TextUtils.isEmpty(curPropValue)) {
            curPropValue = "false";
        }

        return curPropValue;
    }

    /**
     * Runs cmd and returns the lines of its standard output that contain filter, joined with
     * newlines and with no trailing newline.
     */
    public static String runCommandFiltered(String cmd, String filter) {
        StringBuilder builder = new StringBuilder();
        LineNumberReader reader = null;
        InputStream inStream = null;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(cmd);

            inStream = process.getInputStream();
            reader = new LineNumberReader(new InputStreamReader(inStream, "UTF-8"));
            String line;
            int i = 0;
            while ((line = reader.readLine()) != null) {
                // Each line is lower-cased before the substring test, so filter is matched against
                // the lower-case form of the output.
                if (line.toLowerCase().indexOf(filter) != -1) {
                    // i counts the lines kept so far, so a newline goes only between kept lines.
                    if (i > 0) {
                        builder.append("\n");
                    }
                    builder.append(line);
                    i++;
                }
            }
        } catch (Exception e) {
            Logger.logThrowable(TAG, "", e);
            // On failure the exception's message is returned in place of the command output.
            return e.getMessage();
        } finally {
            try {
                reader.close();
                inStream.close();
                process.destroy();
            } catch (Exception e) {
            }
        }

        return builder.toString();
    }

    /**
     * Resolves host to all of its addresses. Each address is written as decimal octets joined by
     * dots, and the addresses are separated by commas.
     */
    public static String resolveIpAddresses(String host) {
        StringBuilder sb = new StringBuilder();
        try {
            InetAddress[] addresses = InetAddress.getAllByName(host);
            int j = 0;
            for (int i = 0; i < addresses.length; i++) {
                if (j > 0) {
                    sb.append(",");
                }

                InetAddress inetAddress = addresses[i];
                byte[] ipAddressOctets = inetAddress.getAddress();
                int k = 0;

                for (int m = 0; m < ipAddressOctets.length; m++) {
                    if (k > 0) {
                        sb.append(".");
                    }
                    // Masking with 0xFF turns the signed byte into 0 to 255; for example, byte -64
                    // is written as 192.
                    sb.append(ipAddressOctets[m] & 0xFF);
                    k++;
                }
                j++;
            }
        } catch (Exception e) {
            // getAllByName is the only call here that throws, so a failed lookup returns an empty
            // string.
            Logger.logThrowable(TAG, "", e);
        }
        return sb.toString();
    }

    /**
     * Writes value as UTF-8 to fileName under the external storage root, replacing any previous
     * contents. Nothing is written for a null or empty value or when storage is not mounted.
     */
    public static void writeSdcardFile(String fileName, String value) {
        if (value == null || value.length() == 0) {
            return;
        }

        FileOutputStream outputStream = null;
        String sDStateString = Environment.getExternalStorageState();
        Logger.debug(TAG, "sDStateString: " + sDStateString);
        if (sDStateString.equals(Environment.MEDIA_MOUNTED)) {
            try {
                // fileName is appended straight onto the root path with no separator added, so
                // "/dir/f" becomes "<root>/dir/f".
                File sdFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                        + fileName);
                Logger.debug(TAG, "sdcard file path: " + sdFile.getAbsolutePath());
                // Missing parent directories are created first. If creating them fails, the method
                // returns without writing.
                if (!sdFile.getParentFile().exists()) {
                    if (!sdFile.getParentFile().mkdirs()) {
                        Logger.error(TAG, "fail to create directory on sd card.");
                        return;
                    }
                }
                if (!sdFile.exists()) {
                    if (!sdFile.createNewFile()) {
                        Logger.error(TAG, "fail to create file on sd card.");
                        return;
                    }
                }
                // Opened without append, so the stream truncates the file before writing.
                outputStream = new FileOutputStream(sdFile);
                outputStream.write(value.getBytes("UTF-8"));
                outputStream.flush();
            } catch (Exception e) {
                Logger.logThrowable(TAG, "", e);
            } finally {
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * A null input returns "". URLEncoder writes spaces as "+", and these are rewritten as "%20",
     * so "a b" becomes "a%20b".
     */
    public static String urlEncode(String str) {
        if (str == null) {
            return "";
        }
        try {
            str = URLEncoder.encode(str, "UTF-8");
            str = str.replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // If encoding fails, the input string is returned unchanged.
            Logger.error(TAG, "exception when encode, str is: " + str);
        }
        return str;
    }

    public static String sanitizeString(String str) {
        if (str == null || str.length() == 0) {
            return "";
        }
        try {
            // Any character outside digits, ASCII letters and the listed punctuation becomes "?",
            // including every non-ASCII character; for example, "Ab#1" becomes "Ab?1".
            str = str.replaceAll("[^0-9a-zA-Z /():,;*+=_.-]", "?");
        } catch (Exception e) {
            Logger.error(TAG, "exception when replace, str is: " + str);
        }
        return str;
    }

    /**
     * Returns the file's bytes, or null when storage is not mounted, the file does not exist or
     * the read fails.
     */
    public static byte[] readSdcardFile(String fileName) {
        byte[] bytes = null;
        String sDStateString = Environment.getExternalStorageState();
        Logger.debug(TAG, "sDStateString: " + sDStateString);
        if (sDStateString.equals(Environment.MEDIA_MOUNTED)) {
            try {
                File sdFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                        + fileName);
                if (sdFile.exists()) {
                    bytes = readFileBytes(sdFile);
                }
            } catch (Exception e) {
                Logger.logThrowable(TAG, "", e);
            }
        }
        return bytes;
    }

    /**
     * A fixed set of reserved keys maps to LV0. Any other key, including null, returns null, and
     * calling equals on the constants keeps a null key from throwing.
     */
    public static LogLevel getLogLevelForKey(String key) {
        LogLevel level = null;
        if ("__APPINFO__".equals(key)) {
            level = LogLevel.LV0;
        } else if ("__DETECT__".equals(key)) {
            level = LogLevel.LV0;
        } else if ("__DURA__".equals(key)) {
            level = LogLevel.LV0;
        } else if ("__FEEDBACK__".equals(key)) {
            level = LogLevel.LV0;
        } else if ("__INITIAL__".equals(key)) {
            level = LogLevel.LV0;
        } else if ("__SDKTHROWABLE__".equals(key)) {
            level = LogLevel.LV0;
        } else if ("__THROWABLE__".equals(key)) {
            level = LogLevel.LV0;
        } else if ("__USERACTION__".equals(key)) {
            level = LogLevel.LV0;
        } else if ("__NEWUA__".equals(key)) {
            level = LogLevel.LV0;
        } else if ("__PAGEVIEW__".equals(key)) {
            level = LogLevel.LV0;
        }
        return level;
    }

}
