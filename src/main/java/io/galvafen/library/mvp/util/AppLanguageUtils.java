/*
 * Switches an Android app's locale using a language key looked up in a static table of supported
 * locales. Callers register that table first with putSupportLanguages. changeAppLanguage updates
 * the existing resources in place, while attachBaseContext and createConfigurationResources hand
 * back a context carrying the chosen locale. All three resolve the locale through
 * getLocaleByLanguage, which falls back to the device default locale or to traditional Chinese.
 */
package io.galvafen.library.mvp.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.Pair;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AppLanguageUtils {

    /**
     * Shared table mapping language key to Locale; it stays empty until putSupportLanguages runs,
     * so until then every lookup takes the fallback path.
     */
    private static HashMap<String, Locale> mAllLanguages =
            new HashMap<String, Locale>(7);

    public static void putSupportLanguages(Map<String, Locale> supportLanguage) {
        if (null == supportLanguage) {
            return;
        }

        // Replaces rather than merges, so keys from an earlier call are dropped; a null map leaves
        // the table untouched.
        mAllLanguages.clear();

        for (Map.Entry<String, Locale> entry : supportLanguage.entrySet()) {
            mAllLanguages.put(entry.getKey(), entry.getValue());
        }
    }

    public static Pair<String, String> getLocaleCountryAndLanguage() {
        // From API 24 the first entry of the default locale list is used; below that, the single
        // default locale is used.
        if (Build.VERSION.SDK_INT >= 24) {
            LocaleList localeList = LocaleList.getDefault();
            return Pair.create(localeList.get(0).getCountry(), localeList.get(0).getLanguage());
        } else {
            Locale locale = Locale.getDefault();
            return Pair.create(locale.getCountry(), locale.getLanguage());
        }
    }

    public static void changeAppLanguage(Context context, String language) {
        // Any exception during the update is swallowed, leaving the previous configuration in
        // place.
        try {
            // 本地语言设置
            // 设置应用语言类型
            Resources resources = context.getResources();
            Configuration config = resources.getConfiguration();
            Locale targetLocale = getLocaleByLanguage(language);
            config.setLocale(targetLocale);
            if (Build.VERSION.SDK_INT >= 24) {
                config.setLocales(new LocaleList(targetLocale));
            }

            resources.updateConfiguration(config, resources.getDisplayMetrics());
        } catch (Exception e) {
        }
    }

    /**
     * 是否支持该语言
     */
    private static boolean isSupportLanguage(String language) {
        return mAllLanguages.containsKey(language);
    }

    public static String getSupportLanguage(String language) {
        // Returns the key itself when registered, otherwise null.
        return isSupportLanguage(language) ? language : null;
    }

    /**
     * language get locale
     *
     * @param language 语言名称
     * @return Locale 根据语言名称获取到的Locale
     */
    private static Locale getLocaleByLanguage(String language) {
        if (isSupportLanguage(language)) {
            return mAllLanguages.get(language);
        }
        // For an unregistered key, the device default locale is kept if its language matches any
        // registered locale; for example, device fr-CA with a registered fr entry returns fr-CA
        // itself.
        Locale appLocale = Locale.getDefault();
        boolean isEqual;
        for (String key : mAllLanguages.keySet()) {
            isEqual = TextUtils.equals(mAllLanguages.get(key).getLanguage(), appLocale.getLanguage());
            if (isEqual) {
                return appLocale;
            }
        }
        // default set to Chinese Traditional
        return Locale.TRADITIONAL_CHINESE;
    }

    public static Context attachBaseContext(Context context, String language) {
        // From API 24 a new configuration context is returned; older versions update the given
        // context's resources and return that same object.
        if (Build.VERSION.SDK_INT >= 24) {
            return createConfigurationResources(context, language);
        } else {
            Configuration configuration = context.getResources().getConfiguration();
            configuration.locale = getLocaleByLanguage(language);
            context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
            return context;
        }
    }

    public static Context createConfigurationResources(Context context, String language) {
        Context resultContext = context;
        try {
            Resources resources = context.getResources();
            Locale targetLocale = getLocaleByLanguage(language);
            Configuration configuration = resources.getConfiguration();
            configuration.setLocale(targetLocale);
            if (Build.VERSION.SDK_INT >= 24) {
                configuration.setLocales(new LocaleList(targetLocale));
            }
            // If building the configuration context throws, the original context is returned.
            resultContext = context.createConfigurationContext(configuration);
        } catch (Exception e) {
        }

        return resultContext;
    }
}
