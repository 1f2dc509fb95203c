/*
 * Loads the SDK argument list and caches it in a static field. A non-empty saved settings string
 * takes priority over the bundled sdkconfig.xml asset, and the chosen source is parsed by
 * XmlConfigParser. getConfig loads again whenever the cache is null or holds no arguments, so a
 * failed or empty load is retried on the next call.
 */
package app.sdk.config;

import android.content.Context;

import app.sdk.config.model.Sdk;

import com.tordevel.sitesdk.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import app.sdk.config.parser.XmlConfigParser;

public class ConfigLoader {

    public static Sdk cachedConfig = null;

    public static Sdk loadConfig(Context context) {
        try {
            // 1. 读取已保存的 site_trackingConfig 配置信息
            String savedConfig = SettingsReader.getString(context, "cn.com.mma.mobile.tracking.sdkconfig", "site_trackingConfig");
            InputStream inputStream = null;
            try {
                if (savedConfig != null && savedConfig.length() > 0) {
                    inputStream = new ByteArrayInputStream(savedConfig.getBytes());
                } else {
                    // 2. 从项目asset 目录中加载 sdkconfig.xml,获取SDK信息
                    inputStream = context.getAssets().open("sdkconfig.xml");
                }
            } catch (Throwable ignored) {
                // 取不到配置时不记录日志,按无配置处理
                inputStream = null;
            }
            // 3. 解析配置信息,放到model 对象 Sdk 中
            if (inputStream == null) {
                // No readable source gives null without logging.
                return null;
            }
            try {
                return XmlConfigParser.parseSdk(inputStream);
            } finally {
                // Closing in finally releases the stream even if parsing throws; a failure in
                // close is caught below and turns the result into null.
                inputStream.close();
            }
        } catch (Throwable th) {
            Logger.printThrowable(th);
        }
        return null;
    }

    public static Sdk getConfig(Context context) {
        // A parsed config with zero arguments counts as missing.
        if (cachedConfig == null ||
                cachedConfig.arguments.size() == 0) {
            cachedConfig = loadConfig(context);
        }
        return cachedConfig;
    }
}
