/*
 * Downloads a file over HTTP GET into an "apk" folder on external storage and names it after the
 * last path segment of its URL. downloadFile opens the connection, checks the status and the
 * content length, streams the body to disk in 1 KB chunks and reports the outcome through a
 * DownloadCallback. Every failure path in the shown code ends in onError, and onFailure is never
 * called here. A single instance is created on first use and returned afterwards.
 */
package com.app.translation.mylibrary;

import android.os.Environment;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloader{
    private static FileDownloader instance;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static FileDownloader getInstance() {
        if(instance==null) {
            instance = new FileDownloader();
        }
        return instance;
    }

    private FileDownloader(){
    }

    private String getDownloadDir() throws IOException {
        String downloadDir = Environment.getExternalStorageDirectory().getAbsolutePath()+"/apk/";
        File file = new File(downloadDir);
        if (!file.mkdirs()) {
             file.createNewFile();
        }
        Log.e("your_path", downloadDir);
        return downloadDir;
    }

    public static HttpURLConnection openConnection(String urlStr) throws IOException {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Content-Type",
                "application/octet-stream");
        //设置数据流的参数
        conn.setDoOutput(false);
        conn.setDoInput(true);
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.connect();//链接
        return conn;
    }

    @NonNull
    public String getFileName(String url){
        // Takes everything after the last slash, so ".../packs/en-zh.zip" gives "en-zh.zip"; a URL
        // with no slash is returned whole because lastIndexOf gives -1 and the substring starts at
        // 0.
        return url.substring(url.lastIndexOf("/") + 1);
    }

    public interface DownloadCallback {
        void onSuccess();
        void onFailure(int code);
        void onError(String msg);
    }

    public void downloadFile(String url, DownloadCallback callback) {
        Log.e("url_1212",url);
        // An empty URL is reported as not initialized before any connection is made; a null URL
        // throws NullPointerException at this call.
        if(url.equals("")){
            callback.onError("Not initialized");
            return;
        }

        BufferedInputStream inputStream=null;
        BufferedOutputStream outputStream=null;
        try {
            HttpURLConnection conn = openConnection(url);
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                int len = conn.getContentLength();
                System.out.println("文件的大小是:" + len);
                // Accepts bodies longer than 32 bytes or of unknown length, which getContentLength
                // reports as -1; a body of 32 bytes or fewer goes to onError with its length, e.g.
                // "Content-Length:12".
                if(len>32 || len==-1) {
                    inputStream = new BufferedInputStream(conn.getInputStream());
                    //文件的保存路径和文件名
                    String downloadDir = getDownloadDir();
                    File data = new File(downloadDir, getFileName(url));
                    outputStream = new BufferedOutputStream(new FileOutputStream(data.getAbsolutePath()));
                    // Reads 1024 bytes at a time until read returns -1 at end of stream, and
                    // writes only the numRead bytes actually filled.
                    byte[] b = new byte[1024];
                    int numRead;
                    while ((numRead = inputStream.read(b)) != -1) {
                        outputStream.write(b, 0, numRead);
                    }
                    outputStream.flush();
                    // Success is reported after the flush but before the streams are closed in
                    // finally.
                    callback.onSuccess();
                    System.out.println("下载的文件的大小是----------------------------------------------:" + len);
                } else {
                    callback.onError("Content-Length:" + len);
                }
            }
            else {
                callback.onError("responseCode"+code);
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError(e.getMessage());
        }finally{
            // Both streams are closed here whatever the outcome, whichever of them was opened.
            try {
                if(inputStream!=null){
                    inputStream.close();
                }
                if(outputStream!=null){
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
