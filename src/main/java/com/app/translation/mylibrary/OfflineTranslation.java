/*
 * Coordinates offline translation on top of CallNative: license verification, either from the
 * native store or from a server, language-pack downloads, engine setup and release, and
 * translation. Verification has to run first, because it creates callNative and, on the local
 * path, fills permissions, which download and init read to allow only licensed languages. init
 * records a language in initializedLanguages only when the native engine returns 0, and releaseAll
 * walks that list. Server verification runs on a new thread and reports through the stored
 * VerificationListener, which error also uses.
 */
package com.app.translation.mylibrary;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineTranslation {
    private CallNative callNative;
    private static OfflineTranslation mInstance;
    /**
     * Languages whose native init returned 0; init checks it to skip repeat work, and releaseAll
     * frees each entry.
     */
    private List<String> initializedLanguages = new ArrayList<String>();
    private VerificationListener verificationListener;
    private String verificationUrl = "http://verify.example:53400/manager/offline_verify/";
    /**
     * Set true when a verification starts and false when it completes or fails.
     */
    private boolean verifying = false;
    private HashMap<String, String> presetTranslations;
    /**
     * Licensed language codes split from the stored capability string; only the local verification
     * path assigns it, so before then isHavePermission throws NullPointerException.
     */
    private String[] permissions;

    /**
     * Creates the shared instance once, under the class lock, after a null check made without the
     * lock.
     */
    public static OfflineTranslation getInstance() {
        if (mInstance == null) {
            synchronized (OfflineTranslation.class) {
                if (mInstance == null) {
                    mInstance = new OfflineTranslation();
                }
            }
        }
        return mInstance;
    }

    private OfflineTranslation() {
    }

    /**
     * Exact, case-sensitive match, so the code must be normalized the same way as the stored
     * capability entries.
     */
    private boolean isHavePermission(String lang) {
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equals(lang)) {
                return true;
            }
        }
        return false;
    }

    public void download(String language, DownLoadListener downLoadListener) {
        // The listener is stored in a static field of ApkDownloader before any check, so every
        // failure code below is reported through it.
        ApkDownloader.listener = downLoadListener;
        //判断语言是否为空
        if (language.equals("")) {
            ApkDownloader.listener.failure(-6);
            return;
        }
        language = LanguageCodeNormalizer.normalizeLanguageCode(language);
        language = language.trim();
        String url = CallNative.url();
        if (url.equals("")) {
            ApkDownloader.listener.failure(-7);
            return;
        }
        // The "resource" pack skips the permission check. For every pack the URL is the native
        // base, then the code, then ".zip", e.g. base + "en-zh" + ".zip".
        if (language.equals("resource")) {
            url = url + language;
            url = url + ".zip";
            Log.e("url", url);
            ApkDownloader.download(url);
            return;
        }
        //判断key权限是否匹配
        if (!isHavePermission(language)) {
            ApkDownloader.listener.failure(-8);
            return;
        }
        url = url + language;
        url = url + ".zip";
        Log.e("url", url);
        ApkDownloader.download(url);
    }

    /**
     * Replaces the verification URL for this check and for every later server check, then
     * delegates.
     */
    public void verification(final Context context, final String key, VerificationListener verificationListener, boolean useCheck, String url) {
        this.verificationUrl = url;
        verification(context, key, verificationListener, useCheck);
    }

    /**
     * The local path is taken only when the native store says the key is authorized and useCheck
     * is false; otherwise the device id and the key are posted from a background thread.
     */
    public void verification(final Context context, final String key, VerificationListener verificationListener, boolean useCheck) {
        verifying = true;
        if (callNative == null) {
            callNative = new CallNative(context);
        }
        final boolean isAuthorized = callNative.getIsAuthorized(key);
        this.verificationListener = verificationListener;
        if (isAuthorized && !useCheck) {
            // The expiry is stored in seconds, and times becomes now in seconds minus expiry, so 0
            // or less means still valid. Example: expiry 1700000000 and now 1699999000000 ms give
            // -1000, which is valid. A non-numeric stored value throws NumberFormatException.
            Long time = Long.valueOf(callNative.getExpirationDate());
            Long times = System.currentTimeMillis();
            times = times / 1000 - time;
            if (times <= 0) {
                verificationListener.success(stampToDate(String.valueOf(time * 1000)));
                //解析权限
                String str = callNative.getCapKey();
                // The comma-separated capability string becomes the permission list, e.g.
                // "zh-en,en-zh" gives two entries.
                permissions = str.split(",");
                verifying = false;
            } else {
                verificationListener.fail("key已经过期");
                verifying = false;
            }
        } else {
            String uuid = callNative.getUniqueId();
            final String uniqueId = uuid;
            Log.e("md5", uniqueId);
            // The network call runs off the calling thread, so on this path the method returns
            // before the listener is called, and the listener then runs on that background thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    getData(uniqueId, key);
                }
            }).start();
        }
    }

    /**
     * Delegates with useCheck false, so a key that is authorized in the native store and not yet
     * expired never reaches the server.
     */
    public void verification(final Context context, final String key, VerificationListener verificationListener) {
        verification(context, key, verificationListener, false);
    }

    /**
     * Posts form fields key and user_id with 10 s connect and read timeouts, reads the whole body,
     * URL-decodes it and parses it as JSON. Each string in "content" is decrypted with the native
     * key and the results are joined in order; that text is parsed as a second JSON object whose
     * msg selects success or error. Returns the decoded body, or "" when the request fails or the
     * status is not 200.
     */
    protected String getData(String uniqueId, String serverKey) {
        String data = "";
        BufferedReader bufferedReader = null;
        HttpURLConnection urlConnection = null;
        String finalTgtText = "";
        try {
            URL url = new URL(verificationUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setUseCaches(false);
            urlConnection.setDoOutput(true);
            urlConnection.connect();

            DataOutputStream out = new DataOutputStream(urlConnection.getOutputStream());
            String content = "key=" + URLEncoder.encode(serverKey, "utf-8");
            content += "&user_id=" + URLEncoder.encode(uniqueId, "utf-8");
            out.writeBytes(content);

            out.flush();
            out.close();

            int status = urlConnection.getResponseCode();
            Log.d("ContentValues", "Response code: " + status);
            if (status == HttpURLConnection.HTTP_OK) {
                Log.d("ContentValues", "LicenseServer response");
                bufferedReader = new BufferedReader(new InputStreamReader(
                        urlConnection.getInputStream(), "utf-8"));
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    data += line;
                }
                finalTgtText = java.net.URLDecoder.decode(data, "utf-8");

                Log.e("finalTgtText", finalTgtText);
                try {
                    JSONObject jsonObjData = new JSONObject(finalTgtText);
                    JSONArray contentData = jsonObjData.getJSONArray("content");
                    String str = "";
                    for (int i = 0; i < contentData.length(); i++) {
                        String s = (String) contentData.get(i);
                        // URL decoding turned every "+" of the Base64 text into a space, so the
                        // spaces are changed back before decoding.
                        s = s.replace(" ", "+");
                        String res = decrypt(s, callNative.getKey());
                        str += res;
                    }
                    Log.e("content的长度", contentData.length() + "");
                    Log.e("str", str);
                    JSONObject jsonObject = new JSONObject(str);
                    String msg = jsonObject.getString("msg");
                    if ("success".equals(msg)) {
                        String expire_time = jsonObject.getString("expire_time");
                        String user_id = jsonObject.getString("user_id");
                        String system_time = jsonObject.getString("system_time");
                        String capkey = jsonObject.getString("capkey");

                        // Both times are parsed in the device's default time zone and cut to whole
                        // seconds; only the expiry seconds are stored natively.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date d = format.parse(expire_time);
                        Date system_time_d = format.parse(system_time);
                        long system_time_long = system_time_d.getTime() / 1000;
                        long time = d.getTime() / 1000;
                        String timeStr = String.valueOf(time);
                        Log.e("timeStr", timeStr);
                        Log.e("system_time_long", String.valueOf(system_time_long));
                        callNative.saveTime(timeStr);
                        callNative.saveCapKey(capkey);
                        // The saved value joins user_id, the expiry seconds and capkey in that
                        // order.
                        callNative.saveMd5(user_id + timeStr + capkey);
                        Log.e("user_id + timeStr", user_id + timeStr);
                        if (verificationListener != null) {
                            verificationListener.success(expire_time);
                        }
                    } else if ("error".equals(msg)) {
                        // A msg other than success or error notifies no one but still clears
                        // verifying.
                        error(jsonObject.getString("error_msg"));
                    }
                    verifying = false;
                } catch (JSONException e) {
                    e.printStackTrace();
                    error(e.getMessage());
                } catch (ParseException e) {
                    e.printStackTrace();
                    error(e.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                    error(e.getMessage());
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            Log.d("ContentValues", "Connection to LicenseServer closed");
        }
        return finalTgtText;
    }

    /**
     * 释放所有语言
     */
    public void releaseAll() {
        // Calls native release for each recorded language, then empties the list so a later init
        // loads them again.
        for (int i = 0; i < initializedLanguages.size(); i++) {
            callNative.release(initializedLanguages.get(i));
        }
        initializedLanguages.clear();
    }

    private void error(String msg) {
        if (verificationListener != null) {
            verificationListener.fail(msg);
        }
        verifying = false;
    }

    private void deleteFile(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++) {
                deleteFile(files[i]);
            }
        } else if (file.exists()) {
            file.delete();
        }
    }

    /**
     * 初始化某一个语种
     *
     * @param language 语种2位代码例如：zh-en
     * @return 0正常，-1未初始化CallNative，-5代表语言为空，-8代表未授权语言，其余为底层初始化返回的错误码
     */
    public int init(String language) {
        // Normalizes first, so the repeat check, the permission check and the native call all use
        // the same code; a language that is already loaded returns 0 with no native call.
        language = LanguageCodeNormalizer.normalizeLanguageCode(language);
        for (int i = 0; i < initializedLanguages.size(); i++) {
            if (initializedLanguages.get(i).equals(language))
                return 0;
        }
        //判断key权限是否匹配
        if (!isHavePermission(language)) {
            return -8;
        }
        int flag = 0;
        if (language.equals("") || language == null) {
            return -5;
        }
        if (callNative == null) {
            return -1;
        }
        // A nonzero native code is returned unchanged and the language is not recorded.
        flag = callNative.init(language);
        if (flag != 0) {
            Log.e("init12345678", "code:" + flag);
            return flag;
        } else {
            //zh-en内部给定添加一些规则
            if (language.equals("zh-en")) {
                callNative.addRule("胡厚崑", "Hu Houkun", "zh-en");
                callNative.addRule("众禄", "ZhongLu", "zh-en");
                callNative.addRule("在豫建成", "在河南建成", "zh-en");
            }
            //en-zh内部给定添加一些规则
            if (language.equals("en-zh")) {
                //符号的转换
                callNative.addRule("’", "'", "en-zh");
                callNative.addRule("”", "\"", "en-zh");
                callNative.addRule("“", "\"", "en-zh");
                callNative.addRule("。", ".", "en-zh");
                callNative.addRule("！", "!", "en-zh");
                callNative.addRule("（", "(", "en-zh");
                callNative.addRule("）", ")", "en-zh");
                callNative.addRule("：", ":", "en-zh");
                callNative.addRule("；", ";", "en-zh");
                callNative.addRule("【", "[", "en-zh");
                callNative.addRule("】", "]", "en-zh");
                callNative.addRule("？", "?", "en-zh");
                callNative.addRule("“", "\"", "en-zh");
                callNative.addRule("”", "\"", "en-zh");
                callNative.addRule("‘", "'", "en-zh");
                callNative.addRule("’", "'", "en-zh");
            }
        }
        // Reached only when native init returned 0, so the map is rebuilt on each first-time init
        // of any language.
        presetTranslations = new HashMap<>();
        presetTranslations.put("what day is today?", "今天是星期几？");
        presetTranslations.put("what day was yesterday?", "昨天是星期几？");
        presetTranslations.put("what day is tomorrow? ", "明天是星期几？");
        if (flag == 0)
            initializedLanguages.add(language);

        return flag;
    }

    /**
     * 释放某一个语种
     *
     * @param language 语种2位代码例如：zh-en
     */
    public void release(String language) {
        // Removes the first equal entry from the list; a language that is not in the list is still
        // passed to native release.
        callNative.release(language);
        initializedLanguages.remove(language);
    }

    /**
     * 离线翻译
     *
     * @param text     需要将要翻译文本
     * @param language 语种代码，需包含下划线，例如：zh_en
     * @return 翻译结果
     */
    public String translation(String text, String language) {
        Log.e("translation", language + (language.indexOf("_") == -1));
        // Each failed check returns the same message instead of throwing, and a code without "_"
        // is rejected.
        if (text.equals("")) {
            return "Text or language error.";
        }
        if (language.equals("")) {
            return "Text or language error.";
        }
        if (language.indexOf("_") == -1) {
            return "Text or language error.";
        }
        if (text == null || language == null) {
            return "Text or language error.";
        }

        String lang = LanguageCodeNormalizer.normalizeLanguageCode(language);
        // The part before the first "-" of the normalized code is the source language, e.g.
        // "zh-en" gives "zh".
        String sourceLanguage = lang.split("-")[0];
        //按源语言预处理
        text = TranslationTextProcessor.normalizeAndSegment(text, sourceLanguage);
        // The engine receives the preprocessed text, and post-processing gets that text trimmed,
        // the raw output and the pair code.
        String rawTranslation = callNative.translation(text, lang);

        //后处理
        String finalTgtText = TranslationTextProcessor.censorPoliticianNames(text.trim(), rawTranslation, lang);

        // Joining with "" turns a null result into the string "null".
        return "" + finalTgtText;
    }

    public boolean getIsInit() {
        // Throws NullPointerException if neither verification nor offlineInit has created
        // callNative yet.
        return callNative.getIsInit();
    }

    /**
     * Creates callNative if needed and returns the native check result without contacting the
     * server or filling permissions.
     */
    public boolean offlineInit(Context context) {
        if (callNative == null) {
            callNative = new CallNative(context);
        }
        return callNative.verification();
    }

    /**
     * Parses a millisecond count and formats it in the default time zone as yyyy-MM-dd HH:mm:ss;
     * the local verification path passes expiry seconds times 1000.
     */
    public static String stampToDate(String s) {
        String res;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Long lt = new Long(s);
        Date date = new Date(lt);
        res = simpleDateFormat.format(date);
        return res;
    }

    /**
     * Base64-decodes both arguments, builds an RSA private key from the PKCS#8 bytes and decrypts
     * a single PKCS#1-padded block; the bytes become text in the platform charset, and any failure
     * is rethrown unchanged.
     */
    public static String decrypt(String dataStr, String keyStr) {
        try {
            byte[] data100 = Base64.decode(dataStr.getBytes(), Base64.DEFAULT);
            byte[] key100 = Base64.decode(keyStr.getBytes(), Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(key100);
            RSAPrivateKey rsaPrivateKey = (RSAPrivateKey) keyFactory.generatePrivate(pkcs8KeySpec);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, rsaPrivateKey);
            byte[] result = cipher.doFinal(data100);
            return new String(result);
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    //原样抛出受检异常，无需声明 throws
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The unchecked cast lets the original exception be thrown as it is; the RuntimeException
        // return type only lets callers write throw.
        throw (T) throwable;
    }
}
