/*
 * Tests seven storage classes that share one DatabaseHelper built on the Robolectric app context:
 * node types, settings, login records, favourite lines, allowed apps, proxy logs and share
 * templates. Each test writes through one class and reads back through the same class, checking
 * which rows replace others, which are filtered out and in what order they come back. The
 * favourites test also sets the static StaticStateUtils.regions_id, which the current-region and
 * other-region queries compare against. The helpers at the end build beans in which only the
 * fields the tests vary are arguments.
 */
package com.weltario.extremspeedup.config;

import com.weltario.extremspeedup.App;
import com.weltario.extremspeedup.entity.ProxyLogInfo;
import com.weltario.extremspeedup.http.model.AppInfoPassVPNResponse;
import com.weltario.extremspeedup.http.model.LoginRecordResponse;
import com.weltario.extremspeedup.http.model.SharePromotionTemplateResponse;
import com.weltario.extremspeedup.http.model.SigninResponseV2;
import com.weltario.extremspeedup.http.model.SpecifiesLineCollectionResponse;
import com.weltario.extremspeedup.utils.StaticStateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The tables the jobs rest on, through the DAOs as the screens call them. */
@RunWith(RobolectricTestRunner.class)
public class DaoRulesTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own helper, and every
     * DAO in that test goes through it.
     */
    private final DatabaseHelper helper = new DatabaseHelper(App.getContext());

    @Test
    public void nodeTypesReplaceByLevelAndSettingsAreReplaced() {
        UserNodeTypeDao types = new UserNodeTypeDao(helper);
        // Inserts a level-2 type and then a level-1 type, with expiry times 200 and 100.
        types.insertAll(Arrays.asList(new SigninResponseV2.UserNodeTypesBean(102, "高级线路", 2, "normal", 200, 0, 2),
                new SigninResponseV2.UserNodeTypesBean(101, "普通线路", 1, "expired", 100, 0, 1)));
        // This is a level-1 type with a new id and expiry 300. The asserts below show that it
        // takes the place of the stored level-1 row: the list still holds 2 rows, and the level-1
        // row's expiry is now 300.
        types.save(new SigninResponseV2.UserNodeTypesBean(201, "普通线路", 1, "normal", 300, 1, 1));
        List<SigninResponseV2.UserNodeTypesBean> all = types.queryAll();
        // The main screen shows the first as the common line and the second as the advanced one
        assertEquals(2, all.size());
        // The level-1 type comes back first even though it was inserted second, which gives the
        // common-line then advanced-line order the screen relies on.
        assertEquals(300, all.get(0).getExpired_at());
        assertEquals(2, all.get(1).getLevel());
        // The level is passed as a string, just as queryByLevel takes it.
        types.updateExpiredAt(400, "2");
        assertEquals(400, types.queryByLevel("2").getExpired_at());

        SettingsDao settings = new SettingsDao(helper);
        // Two inserts leave a single settings row holding the second one's notice, so each insert
        // replaces what was there before.
        settings.insert(new SigninResponseV2.SettingsBean("old", "u", "1.0", "0", "", ""));
        settings.insert(new SigninResponseV2.SettingsBean("new", "u", "1.1", "1", "", ""));
        assertEquals(1, settings.queryAll().size());
        assertEquals("new", settings.queryAll().get(0).getNOTICE_CONTENT());
    }

    @Test
    public void loginRecordsAreFoundByIdAndUpdated() {
        LoginRecordDao records = new LoginRecordDao(helper);
        // Record 7 is inserted with password "a". The update below finds it by id and changes the
        // password to "c", and record 8 is left as it was.
        records.insert(new LoginRecordResponse(7, 1, "13800000000", "a", "1"));
        records.insert(new LoginRecordResponse(8, 1, "13900000000", "b", "2"));
        records.update(new LoginRecordResponse(7, 1, "13800000000", "c", "3"));
        assertEquals("c", records.queryById("7").getPassword());
        assertEquals("13900000000", records.queryById("8").getUsername());
        // An id with no row gives null rather than an exception.
        assertNull(records.queryById("9"));
        // queryAll still lists record 7 first after it has been updated.
        assertEquals(7, records.queryAll().get(0).getId());
    }

    @Test
    public void favouritesAreSplitAndRemovedByCountryAndRegion() {
        LineCollectionDao favourites = new LineCollectionDao(helper);
        // Rows are (country, region, type): (11,101,1), (12,103,1), (11,102,1) and (11,101,2).
        favourites.insert(line(11, 101, 1));
        favourites.insert(line(12, 103, 1));
        favourites.insert(line(11, 102, 1));
        favourites.insert(line(11, 101, 2));
        // With the current region set to 101, type 1 has one current-region row (11/101) and two
        // in other regions (103 and 102). The type-2 row is counted in neither.
        StaticStateUtils.regions_id = 101;
        assertEquals(1, favourites.queryCurrentRegion(1).size());
        assertEquals(2, favourites.queryOtherRegions(1).size());
        // The return value is the number of rows removed: one for region 103 in type 1.
        assertEquals(1, favourites.deleteByRegion(103, 1));
        // Removing a country's star keeps the favourites of its regions.
        assertEquals(1, favourites.deleteByCountry(11, 1));
        // Type 1 keeps one row after the two deletes. The type-2 row for the same country and
        // region is untouched, so deletes only act within the type they are given.
        assertEquals(1, favourites.queryAllRegions(1).size());
        assertEquals(1, favourites.queryAllRegions(2).size());
    }

    @Test
    public void onlyAllowedAppsComeBack() {
        AppInfoManager apps = new AppInfoManager(helper);
        // Both apps are stored, but queryAll returns only the one whose isAllowed is 1.
        apps.saveAll(Arrays.asList(app("com.a", 1), app("com.b", 0)));
        List<AppInfoPassVPNResponse.BaseBean> allowed = apps.queryAll();
        assertEquals(1, allowed.size());
        assertEquals("com.a", allowed.get(0).getPackageName());
        apps.deleteAll();
        assertTrue(apps.queryAll().isEmpty());
    }

    @Test
    public void proxyLogReturnsWhatWasSavedUntilCleared() {
        LogRepository logs = new LogRepository(helper);
        // Arguments are (id, host, ip, port, proxy flag, timestamp). Both entries go in one
        // varargs call.
        logs.saveLogs(new ProxyLogInfo(0, "a.com", "1.1.1.1", 443, 1, 10), new ProxyLogInfo(0, "b.com", "2.2.2.2", 80, 0, 11));
        // Passing null returns every saved entry, in the order they were saved, with the host,
        // proxy flag and timestamp all read back.
        List<ProxyLogInfo> all = logs.queryLogs(null);
        assertEquals(2, all.size());
        assertEquals("b.com", all.get(1).host);
        assertEquals(0, all.get(1).proxy);
        assertEquals(11, all.get(1).timestamp);
        logs.clearLogs();
        assertTrue(logs.queryLogs(null).isEmpty());
    }

    @Test
    public void shareTemplatesAreStoredAndKeepTheirImageTime() {
        ShareTemplatesDataSource templates = new ShareTemplatesDataSource(helper);
        // Passed as ArrayList copies, so the data source gets resizable lists rather than the
        // fixed-size Arrays.asList views.
        templates.saveTemplates(new ArrayList<>(Arrays.asList(template(2, "B"), template(1, "A"))));
        templates.updateBackgroundImageUpdatedAt(1, 99);
        // Saving id 1 again with a new title replaces its text and keeps id 2. Id 1 comes first
        // after this, and the image time of 99 set just before survives the second save.
        templates.saveTemplates(new ArrayList<>(Arrays.asList(template(1, "A2"))));
        List<SharePromotionTemplateResponse.TemplatesBean> all = templates.getTemplates();
        assertEquals(2, all.size());
        assertEquals("A2", all.get(0).getText_title());
        assertEquals(99, templates.getBackgroundImageUpdatedAt(1));
    }

    /**
     * Only the country, region and type vary. Names are made from the numbers, for example "C11"
     * and "R101".
     */
    private static SpecifiesLineCollectionResponse line(int country, int region, int type) {
        return new SpecifiesLineCollectionResponse(1, "L", 1, "Asia", "", country, "C" + country, "", region, "R" + region, "", type, "", "", "");
    }

    private static AppInfoPassVPNResponse.BaseBean app(String packageName, int allowed) {
        // A FirstBean is used as the BaseBean that the manager stores. Its name and package are
        // set to the same string.
        AppInfoPassVPNResponse.BaseBean bean = new AppInfoPassVPNResponse.FirstBean();
        bean.setName(packageName);
        bean.setPackageName(packageName);
        bean.setIsAllowed(allowed);
        return bean;
    }

    private static SharePromotionTemplateResponse.TemplatesBean template(int id, String title) {
        // The id is also passed as the third constructor argument.
        return new SharePromotionTemplateResponse.TemplatesBean(id, "wechat", id, "copy", title, "text", "url", "img", "promo", "qr", "bg", 5, 0);
    }
}
