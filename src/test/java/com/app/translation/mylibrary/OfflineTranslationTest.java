/*
 * Tests OfflineTranslation under Robolectric: licences stored on the device or refused by a local
 * licence server, loading language packs, translating and releasing them, and downloading packs
 * over HTTP. setUp hands each test a fresh singleton, and tearDown releases every language and
 * clears mylibrary.url. Licences are planted through CallNative the way a granted check stores
 * them; verify() then makes the library read them back, and most tests call it first so init and
 * download find a licence. Packs either come from writePack, which copies a dict.txt out of
 * stubs/packs, or are downloaded from a server the library is pointed at through mylibrary.url.
 */
package com.app.translation.mylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import server.LicenceServer;
import server.PackServer;

@RunWith(RobolectricTestRunner.class)
public class OfflineTranslationTest {
    /**
     * Seconds, not milliseconds: stored expiries are epoch seconds, so System.currentTimeMillis()
     * / 1000 ± DAY gives a licence valid for one more day or expired by one.
     */
    private static final long DAY = 24 * 60 * 60;

    private Context context;
    private OfflineTranslation translation;

    /** Records what a listener is told. */
    static class Heard implements DownLoadListener, VerificationListener {
        /**
         * Counted down on the first answer. Tests that expect an answer from another thread await
         * it; the others read result straight away.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Written by whichever thread calls the listener and read by the test thread.
         */
        volatile String result;

        /**
         * In downloadWithoutLanguageOrAddressFails one Heard is reused. Each call overwrites
         * result, while the latch simply stays at zero after the first.
         */
        private void hear(String s) {
            result = s;
            done.countDown();
        }

        /**
         * Every callback becomes one string, e.g. failure(-9) gives "failure -9", so one
         * assertEquals checks both the kind of outcome and its detail.
         */
        @Override public void success() { hear("success"); }
        @Override public void failure(int code) { hear("failure " + code); }
        @Override public void success(String time) { hear("success " + time); }
        @Override public void fail(String msg) { hear("fail " + msg); }
    }

    @Before
    public void setUp() throws Exception {
        // OfflineTranslation keeps the CallNative of the first context; each test has a new application.
        Field instance = OfflineTranslation.class.getDeclaredField("mInstance");
        // If mInstance is renamed, getDeclaredField throws NoSuchFieldException and every test
        // fails here in setUp.
        instance.setAccessible(true);
        instance.set(null, null);
        context = RuntimeEnvironment.getApplication();
        translation = OfflineTranslation.getInstance();
    }

    @After
    public void tearDown() {
        // mylibrary.url is a JVM-wide property, so it is cleared to keep one test's server address
        // from leaking into the next test.
        translation.releaseAll();
        System.clearProperty("mylibrary.url");
    }

    /** Saves a licence as getData does after a granted check. */
    private long storeLicence(long expiry, String capKey) {
        CallNative callNative = new CallNative(context);
        // The expiry is stored as a decimal string of epoch seconds; the success message later
        // shows it through stampToDate, which takes milliseconds.
        String time = String.valueOf(expiry);
        callNative.saveTime(time);
        callNative.saveCapKey(capKey);
        // The value saved joins the unique id, time and cap key in that order.
        // expiredOrAlteredLicenceIsRefused shows that changing the cap key after this makes
        // offlineInit refuse.
        callNative.saveMd5(callNative.getUniqueId() + time + capKey);
        return expiry;
    }

    private String verify() {
        Heard heard = new Heard();
        // This uses the three-argument form and reads result without waiting, so it relies on
        // verification answering before it returns; result is null if nothing was heard.
        translation.verification(context, "ABC-123", heard);
        return heard.result;
    }

    private static void writePack(String language) throws Exception {
        // Packs live under ctnmt/<pair> in external storage with the hyphenated name, e.g.
        // ctnmt/en-zh/dict.txt.
        File pack = new File(Environment.getExternalStorageDirectory(), "ctnmt/" + language);
        pack.mkdirs();
        // Files.copy throws FileAlreadyExistsException if this pair's dict.txt was already written
        // in the same test.
        Files.copy(new File("stubs/packs/" + language + "/dict.txt").toPath(), new File(pack, "dict.txt").toPath());
    }

    @Test
    public void storedLicenceGivesExpiryAndItsPermissions() throws Exception {
        // Nothing is stored yet, so offlineInit must refuse.
        assertFalse(translation.offlineInit(context));
        long expiry = storeLicence(System.currentTimeMillis() / 1000 + DAY, "en-zh");

        // The expected message carries the expiry formatted by stampToDate; expiry is in seconds,
        // hence the * 1000.
        assertEquals("success " + OfflineTranslation.stampToDate(String.valueOf(expiry * 1000)), verify());
        assertTrue(translation.offlineInit(context));
        writePack("zh-en");
        // Only en-zh is licensed, so loading zh-en is expected to give -8 even though its pack is
        // on disk.
        assertEquals(-8, translation.init("zh-en"));
    }

    @Test
    public void expiredOrAlteredLicenceIsRefused() {
        // An expiry a day in the past: verification and offlineInit both refuse.
        storeLicence(System.currentTimeMillis() / 1000 - DAY, "en-zh");
        assertEquals("fail key已经过期", verify());
        assertFalse(translation.offlineInit(context));

        storeLicence(System.currentTimeMillis() / 1000 + DAY, "en-zh");
        // The cap key is widened after its md5 value was saved for "en-zh", so the stored values
        // no longer agree and offlineInit must refuse.
        new CallNative(context).saveCapKey("en-zh,zh-en");
        assertFalse(translation.offlineInit(context));
    }

    @Test
    public void onlineVerificationIsRefusedAndStoresNothing() throws Exception {
        LicenceServer server = LicenceServer.start(0);
        try {
            Heard heard = new Heard();
            // The form with true and a URL asks the server, and its answer is awaited on the
            // latch, unlike the stored-licence checks.
            translation.verification(context, "ABC-123", heard, true,
                    "http://127.0.0.1:" + server.port() + "/manager/offline_verify/");
            assertTrue(heard.done.await(20, TimeUnit.SECONDS));
            // The local server refuses every key and names it in the message, hence ABC-123 in the
            // expected text.
            assertEquals("fail key ABC-123 is not licensed", heard.result);
            // A refusal must store nothing, so offlineInit still finds no licence.
            assertFalse(translation.offlineInit(context));
        } finally {
            server.stop();
        }
    }

    @Test
    public void initLoadsPackAndBuiltInRulesThenTranslates() throws Exception {
        // The cap key lists licensed pairs, comma-separated and hyphenated.
        storeLicence(System.currentTimeMillis() / 1000 + DAY, "en-zh,zh-en,fr-en");
        verify();
        writePack("en-zh");
        writePack("zh-en");

        // init accepts en_zh here and zh-en below, while translation accepts only the underscore
        // form.
        assertEquals(0, translation.init("en_zh"));
        assertTrue(translation.getIsInit());
        // The expected strings depend on the dict.txt files under stubs/packs, so editing those
        // files changes these assertions.
        assertEquals("它是 好 先生 习先生", translation.translation("It’s fine Mr Xi", "en_zh"));
        assertEquals("主席 习", translation.translation("President Xi", "en_zh"));
        assertEquals(0, translation.init("zh-en"));
        assertEquals("hello ZhongLu built in Henan", translation.translation("你好 众禄 在豫建成", "zh_en"));
        // fr-en is licensed but no pack was written for it; the expected -2 differs from the -8
        // given for an unlicensed pair.
        assertEquals(-2, translation.init("fr-en"));
    }

    @Test
    public void translationRejectsEmptyTextOrLanguageWithoutUnderscore() {
        // An empty text and a hyphenated language both return this error text rather than
        // throwing.
        assertEquals("Text or language error.", translation.translation("", "en_zh"));
        assertEquals("Text or language error.", translation.translation("hello", "en-zh"));
    }

    @Test
    public void releasedLanguageTranslatesNothingUntilLoadedAgain() throws Exception {
        storeLicence(System.currentTimeMillis() / 1000 + DAY, "en-zh,zh-en");
        verify();
        writePack("en-zh");
        writePack("zh-en");
        translation.init("en-zh");

        translation.release("en-zh");
        // A released language translates to an empty string, not an error.
        assertEquals("", translation.translation("hello", "en_zh"));
        assertFalse(translation.getIsInit());
        // Loading again after release needs no new verification.
        assertEquals(0, translation.init("en-zh"));
        assertEquals("你好", translation.translation("hello", "en_zh"));

        translation.init("zh-en");
        // Both loaded pairs are unloaded at once.
        translation.releaseAll();
        assertFalse(translation.getIsInit());
        assertEquals("", translation.translation("你好", "zh_en"));
    }

    @Test
    public void downloadedPackIsUnpackedLoadedAndUsed() throws Exception {
        // Zips are built from the folders under stubs/packs, so only pairs with a folder there can
        // be downloaded.
        PackServer server = PackServer.start(0, new File("stubs/packs"));
        try {
            System.setProperty("mylibrary.url", "http://127.0.0.1:" + server.port() + "/packs/");
            storeLicence(System.currentTimeMillis() / 1000 + DAY, "en-zh,fr-en");
            verify();
            File storage = Environment.getExternalStorageDirectory();

            Heard heard = new Heard();
            // Download takes the underscore name but unpacks under the hyphenated one; the zip is
            // fetched into apk/ and must be gone afterwards.
            translation.download("en_zh", heard);
            assertEquals("success", heard.result);
            assertTrue(new File(storage, "ctnmt/en-zh/dict.txt").isFile());
            assertFalse(new File(storage, "apk/en-zh.zip").exists());
            assertEquals(0, translation.init("en-zh"));
            assertEquals("你好 世界", translation.translation("Hello world", "en_zh"));

            heard = new Heard();
            translation.download("fr_en", heard);
            // fr_en is licensed, yet -10 is expected; the next test gets -10 too, from a 9-byte
            // body.
            assertEquals("failure -10", heard.result);
            heard = new Heard();
            translation.download("zh_en", heard);
            // zh_en is not in this cap key, so it is refused with -8, the same code init gives for
            // an unlicensed pair.
            assertEquals("failure -8", heard.result);
        } finally {
            server.stop();
        }
    }

    @Test
    public void packOfUnknownLengthIsUnpackedWhileCutOrTinyOnesFail() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // The entry layout matches the pack server's, <pair>/dict.txt.
            out.putNextEntry(new ZipEntry("zh-en/dict.txt"));
            out.write(Files.readAllBytes(new File("stubs/packs/zh-en/dict.txt").toPath()));
        }
        byte[] pack = zip.toByteArray();
        // /chunked/ sends the pack with no Content-Length, /cut/ its first 50 bytes, anything else 9 bytes.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.startsWith("/chunked/") ? pack
                    : path.startsWith("/cut/") ? Arrays.copyOf(pack, 50) : "not found".getBytes();
            // A length of 0 makes HttpServer send the body chunked with no Content-Length, which
            // is the case the library must still unpack.
            exchange.sendResponseHeaders(200, path.startsWith("/chunked/") ? 0 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            storeLicence(System.currentTimeMillis() / 1000 + DAY, "zh-en");
            verify();
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // The cases run in order and only the last succeeds, so the init below loads the
            // chunked download. A zip cut to 50 bytes is expected to give -9, and a 9-byte body
            // -10.
            String[][] cases = {{"/cut/", "failure -9"}, {"/tiny/", "failure -10"}, {"/chunked/", "success"}};
            for (String[] c : cases) {
                System.setProperty("mylibrary.url", base + c[0]);
                Heard heard = new Heard();
                translation.download("zh_en", heard);
                // The path is the assertion message, naming the case that failed.
                assertEquals(c[0], c[1], heard.result);
            }
            assertEquals(0, translation.init("zh-en"));
            assertEquals("hello", translation.translation("你好", "zh_en"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void resourcePackNeedsNoLicence() throws Exception {
        PackServer server = PackServer.start(0, new File("stubs/packs"));
        try {
            System.setProperty("mylibrary.url", "http://127.0.0.1:" + server.port() + "/packs/");
            Heard heard = new Heard();
            // No licence is stored in this test, yet the resource pack downloads and unpacks into
            // ctnmt/resource.
            translation.download("resource", heard);
            assertEquals("success", heard.result);
            File readme = new File(Environment.getExternalStorageDirectory(), "ctnmt/resource/readme.txt");
            // The readme's bytes are compared exactly as UTF-8, so the file under
            // stubs/packs/resource must keep this text.
            assertEquals("Shared resources of the offline translation packs.\n",
                    new String(Files.readAllBytes(readme.toPath()), StandardCharsets.UTF_8));
        } finally {
            server.stop();
        }
    }

    @Test
    public void downloadWithoutLanguageOrAddressFails() {
        Heard heard = new Heard();
        // An empty language is expected to give -6.
        translation.download("", heard);
        assertEquals("failure -6", heard.result);
        // Here no licence is stored and mylibrary.url is unset, and -7 is expected.
        translation.download("en_zh", heard);
        assertEquals("failure -7", heard.result);
    }
}
