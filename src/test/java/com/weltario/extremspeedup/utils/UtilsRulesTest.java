/*
 * Checks the utility rules the app's jobs depend on: AESCrypt must round-trip, refuse a foreign
 * key and open the password the local test server sends; createNewRoutesConfig must merge the
 * route files kept at StaticStateUtils paths; DateUtil and TimeUtils must print the screens' fixed
 * formats. The sign-in check needs TestSupport.startServer before its request.
 */
package com.weltario.extremspeedup.utils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules the jobs rest on: decrypting what the server sends, the route-file merge, preferences and the dates screens show. */
@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {

    @Test
    public void aesRoundTripsRefusesAWrongKeyAndReadsWhatTheServerEncrypts() throws Exception {
        assertEquals("aes-256-cfb", AESCrypt.decrypt("k", AESCrypt.encrypt("k", "aes-256-cfb")));
        // A wrong key must end in GeneralSecurityException; returning any text, even garbage,
        // fails the test.
        try {
            AESCrypt.decrypt("other", AESCrypt.encrypt("k", "aes-256-cfb"));
            fail("a wrong key decrypted");
        } catch (GeneralSecurityException expected) {
        }
        TestSupport.startServer();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(StaticStateUtils.usebath
                    + "/api/client/v4/signin?username=13900000000&password=123456").openConnection();
            c.setRequestMethod("POST");
            JsonObject user = new JsonParser().parse(new InputStreamReader(c.getInputStream(), "UTF-8")).getAsJsonObject()
                    .getAsJsonObject("data").getAsJsonObject("user");
            // The data.user.password field holds ciphertext made with StaticStateUtils.key, so
            // decrypting it must give back the 123456 sent in the query.
            assertEquals("123456", AESCrypt.decrypt(StaticStateUtils.key, user.get("password").getAsString()));
        } finally {
            // Stopping in finally shuts the server down even when the request or an assertion
            // fails.
            TestSupport.stopServer();
        }
    }

    @Test
    public void routeFilesMergeBuiltInDownloadedAndUserLinesWithoutBlanksOrDuplicates() {
        // Downloaded lines hold a blank line, a padded example.cn and its bare repeat, so the
        // merge must trim, skip blanks and keep one copy.
        write(StaticStateUtils.usesFilePath_o2d, "qq.com\r\n\r\n  example.cn \r\nexample.cn\r\n");
        write(StaticStateUtils.targetFilePath_o2d, "user.cn\r\nbaidu.com\r\n");
        // user.cn exists only in the target file this call also writes, so the merge must read the
        // user lines before overwriting it; qq.com and baidu.com are missing from the expected
        // tail, so they must be dropped.
        StaticStateUtils.createNewRoutesConfig(StaticStateUtils.originalFilePath_o2d, StaticStateUtils.usesFilePath_o2d, R.raw.androido2d);

        assertEquals(StaticStateUtils.usesFilePath_o2d, StaticStateUtils.configName);
        List<String> builtIn = FileUtils.readFile2List(StaticStateUtils.originalFilePath_o2d, "utf-8");
        List<String> merged = FileUtils.readFile2List(StaticStateUtils.targetFilePath_o2d, "utf-8");
        assertEquals(builtIn, merged.subList(0, builtIn.size()));
        // After the unchanged built-in lines come the downloaded lines, then the user lines.
        assertEquals(Arrays.asList("example.cn", "user.cn"), merged.subList(builtIn.size(), merged.size()));
    }

    @Test
    public void datesShowInTheFormatsOfTheScreens() {
        // Month 2 is March because GregorianCalendar counts months from 0; the expected strings
        // hold only if the formatters use the calendar's default time zone.
        long ms = new GregorianCalendar(2024, 2, 5, 7, 8, 9).getTimeInMillis();
        assertEquals("2024-03-05", DateUtil.getDateToString(ms, 2));
        assertEquals("2024-03-05 07:08", DateUtil.getDateToString(ms, 10));
        assertEquals("2024-03-05 07:08:09", DateUtil.getDateToString(ms, 3));
        assertEquals("2024-03-05 07:08:09", DateUtil.getDateToString(ms, 0));
        assertEquals("2024-03-05 07:08", DateUtil.format(ms));
        // TimeUtils takes seconds, hence ms / 1000.
        assertEquals("2024-03-05 07:08:09", TimeUtils.unixTimeStampFormat(ms / 1000, "yyyy-MM-dd HH:mm:ss"));
        // Eight digits starting with 20, that is yyyyMMdd.
        assertTrue(DateUtil.getCurrentDate().matches("20\\d{6}"));
        assertTrue(DateUtil.getCurrentDateTime().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    private static void write(String path, String text) {
        // The text is ASCII, so encoding it with the platform charset reads back the same as
        // utf-8.
        FileUtils.writeFileFromIS(path, new ByteArrayInputStream(text.getBytes()), false);
    }
}
