/*
 * Drives the library end to end as a host app would. It starts a local licence server and pack
 * server on free ports and points pack downloads at the pack server through the mylibrary.url
 * system property. It then runs an online verification, waits for its answer, downloads the
 * "resource" pack and lists what was unpacked. Nothing is asserted; every outcome is only printed.
 */
package com.app.translation.mylibrary;

import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import server.LicenceServer;
import server.PackServer;

/**
 * The README's example, run by: mvn -q test -Dtest=HostAppExample
 * It calls the library as a host app does, against the licence-server and pack-server stand-ins in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

    @Test
    public void run() throws Exception {
        // Port 0 lets the OS choose a free port, so the URLs below must be built from port()
        // rather than a fixed number.
        LicenceServer licenceServer = LicenceServer.start(0);
        PackServer packServer = PackServer.start(0, new File("stubs/packs"));
        System.setProperty("mylibrary.url", "http://127.0.0.1:" + packServer.port() + "/packs/");
        Context context = RuntimeEnvironment.getApplication();
        OfflineTranslation translation = OfflineTranslation.getInstance();

        // The online check answers through the listener, so the latch lets the main thread wait
        // for whichever of success or fail comes first.
        CountDownLatch answered = new CountDownLatch(1);
        translation.verification(context, "ABC-123", new VerificationListener() {
            @Override
            public void success(String time) {
                System.out.println("verification: success, licensed until " + time);
                answered.countDown();
            }

            @Override
            public void fail(String msg) {
                System.out.println("verification: fail, " + msg);
                answered.countDown();
            }
        }, true, "http://127.0.0.1:" + licenceServer.port() + "/manager/offline_verify/");
        // At most 20 seconds, and the boolean result is ignored, so a missing answer just lets the
        // example go on to the download.
        answered.await(20, TimeUnit.SECONDS);

        translation.download("resource", new DownLoadListener() {
            @Override
            public void success() {
                System.out.println("download resource: success");
            }

            @Override
            public void failure(int code) {
                System.out.println("download resource: failure " + code);
            }
        });
        // This reads the folder straight after download returns, with no latch, which relies on
        // download calling its listener before returning, as the test class also assumes.
        File[] files = new File(Environment.getExternalStorageDirectory(), "ctnmt/resource").listFiles();
        // listFiles gives null when ctnmt/resource does not exist, for example after a failed
        // download, so an empty array stands in and nothing is printed.
        for (File file : files == null ? new File[0] : files) {
            System.out.println("unpacked: ctnmt/resource/" + file.getName() + " (" + file.length() + " bytes)");
        }
        licenceServer.stop();
        packServer.stop();
    }
}
