/*
 * Downloads a zip archive by URL. Once the download succeeds, it extracts the archive into a ctnmt
 * folder on external storage, deletes the archive and reports to the static listener. The listener
 * must be set before download is called, because every outcome goes through it: -9 means
 * extraction or deletion threw, and -10 means the downloader reported an error.
 */
package com.app.translation.mylibrary;

import android.os.Environment;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.File;

public class ApkDownloader {

    /**
     * Replaced with the shared FileDownloader instance on every download call.
     */
    private static FileDownloader downloader;
    public static DownLoadListener listener;
    public static void download(String url) {
        downloader = FileDownloader.getInstance();
        // The last path part of the URL, e.g. "a/b/pack.zip" gives "pack.zip"; a URL without "/"
        // is used whole.
        String fullFileName = fileNameOf(url);
        downloader.downloadFile(url, new FileDownloader.DownloadCallback() {
            @Override
            public void onSuccess() {
                try {
                    ZipExtractor.unzip(Environment.getExternalStorageDirectory().getAbsolutePath()+"/apk/"+fullFileName,Environment.getExternalStorageDirectory().getAbsolutePath()+"/ctnmt");
                    deleteRecursively(new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/apk/"+fullFileName));
                    listener.success();
                }catch (Exception e){
                    e.printStackTrace();
                    Log.e(e.toString(),String.valueOf(e.getMessage()));
                    listener.failure(-9);
                }

            }

            @Override
            public void onFailure(int statusCode) {

            }
            @Override
            public void onError(String e) {
                Log.e("failure",String.valueOf(e));
                listener.failure(-10);
            }
        });
    }

    /**
     * @param filename 带后缀的文件名
     * @return 返回去除后缀的文件名
     */
    public static String stripExtension(String filename) {
        if (filename == null || filename.length() <= 0)
            return filename;
        // Uses the last dot, so "a.b.txt" gives "a.b" and ".cfg" gives an empty string.
        int extensionPosition = filename.lastIndexOf('.');
        if (extensionPosition <= -1 || extensionPosition >= filename.length())
            return filename;
        else
            return filename.substring(0, extensionPosition);
    }

    @NonNull
    public static  String fileNameOf(String url) {
        int slash = url.lastIndexOf("/");
        return url.substring(slash + 1);
    }


    private static void deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            for (int i=0; i<files.length; i++)
               deleteRecursively(files[i]);
        }
        else if(fileOrDirectory.exists())
            fileOrDirectory.delete();
    }

}
