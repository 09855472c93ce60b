/*
 * Stores favourite lines in the SQLite table line_collection, one row per saved line with its
 * line, continent, country and region ids, names and abbreviations, a server type and three spare
 * text fields. Callers pass SpecifiesLineCollectionResponse models to insert, updateCountry and
 * updateRegion, which unpack them into ContentValues through private row helpers, and read them
 * back through three query methods, each filtered by server type. Several filters take the region
 * not from an argument but from the shared static StaticStateUtils.regions_id, so
 * queryCurrentRegion, queryOtherRegions, updateCountry and deleteByCountry depend on that value at
 * the moment of the call. The database handle used throughout is the database field inherited from
 * BaseDao.
 */
package com.weltario.extremspeedup.config;

import android.content.ContentValues;
import android.database.Cursor;

import com.weltario.extremspeedup.http.model.SpecifiesLineCollectionResponse;
import com.weltario.extremspeedup.utils.LogUtils;
import com.weltario.extremspeedup.utils.StaticStateUtils;

import java.util.ArrayList;
import java.util.List;

/**
 *收藏的线路表
 */
public class LineCollectionDao extends BaseDao<SpecifiesLineCollectionResponse> {


    /**
     * Only hands the helper to BaseDao; the database field every method here uses is not declared
     * in this class.
     */
    public LineCollectionDao(DatabaseHelper helper) {
        super(helper);

    }

    /**
     * 更新国家：按国家、当前区域和网络类型更新收藏的线路
     *
     * @return 更新的行数
     */

    private synchronized int updateCountryRow(int linesid, String linesname, int continentsid,
                                              String continentsname, String continentsabbr, int countriesid, String countriesname, String countriesabbr, int regionsid,
                                              String regionsname, String regionsabbr, int servertype, String field1, String field2, String field3 ) {
        // All fifteen columns are overwritten, countriesid and regionsid included, so a matched
        // row takes the model's region id even though the match used the current region.
        ContentValues values = new ContentValues();
        values.put("linesid", linesid);
        values.put("linesname", linesname);
        values.put("continentsid", continentsid);
        values.put("continentsname", continentsname);
        values.put("continentsabbr", continentsabbr);
        values.put("countriesid", countriesid);
        values.put("countriesname", countriesname);
        values.put("countriesabbr", countriesabbr);
        values.put("regionsid", regionsid);
        values.put("regionsname", regionsname);
        values.put("regionsabbr", regionsabbr);
        values.put("servertype", servertype);
        values.put("field1", field1);
        values.put("field2", field2);
        values.put("field3", field3);
        // Matches on country, current region and server type; the regionsid parameter is written
        // into the row but not used to find it. With countriesid 5, StaticStateUtils.regions_id 2
        // and servertype 1, only rows holding 5, 2 and 1 change, and if the model's regionsid is 7
        // those rows then hold 7.
        String whereClause = "countriesid"  + "=?"
                + " and regionsid" + "=?"
                + " and servertype" + "=?";
        // Ints are bound as strings because the whereArgs of SQLiteDatabase.update only take
        // String values.
        String[] whereArgs = new String[]{String.valueOf(countriesid),String.valueOf(StaticStateUtils.regions_id),String.valueOf(servertype)};
        // Returns the number of rows changed; 0 means nothing matched, and no row is inserted in
        // that case.
        return this.database.update("line_collection", values, whereClause, whereArgs);

    }

    /**
     * 更改区域：按区域和网络类型更新收藏的线路
     *
     * @return 更新的行数
     */
    private synchronized int updateRegionRow(int linesid,String linesname, int continentsid,
                                             String continentsname,String continentsabbr,int countriesid,String countriesname,String countriesabbr,  int regionsid,
                                             String regionsname,String regionsabbr,  int servertype,String field1,String field2,String field3) {
        // Builds the same fifteen-column update as updateCountryRow; only the filter differs.
        ContentValues values = new ContentValues();
        values.put("linesid", linesid);
        values.put("linesname", linesname);
        values.put("continentsid", continentsid);
        values.put("continentsname", continentsname);
        values.put("continentsabbr", continentsabbr);
        values.put("countriesid", countriesid);
        values.put("countriesname", countriesname);
        values.put("countriesabbr", countriesabbr);
        values.put("regionsid", regionsid);
        values.put("regionsname", regionsname);
        values.put("regionsabbr", regionsabbr);
        values.put("servertype", servertype);
        values.put("field1", field1);
        values.put("field2", field2);
        values.put("field3", field3);
        String whereClause = "regionsid"+"=?"
                + " and servertype" + "=?";
        String[] whereArgs = new String[]{String.valueOf(regionsid),String.valueOf(servertype)};
        // Returns the count of rows updated, 0 when the region and type match nothing.
        return database.update("line_collection", values, whereClause, whereArgs);

    }

    /**
     * 根据国家代码删除对应网络类型下收藏的线路信息
     *
     * @param countries_id 国家号码
     */
    public int deleteByCountry(int countries_id, int server_type) {
        // Like updateCountryRow, only the whole-country row (regionsid = the sentinel) is removed;
        // the country's region favourites stay. The return value is the number of rows deleted.
        String whereClause = "countriesid =?"+" and regionsid =?"+" and servertype =?";
        // countries_id and server_type come from the arguments, but the region is always read from
        // StaticStateUtils.regions_id, so the same call removes different rows depending on that
        // shared value at call time.
        String[] whereArgs = new String[]{String.valueOf(countries_id ),String.valueOf(StaticStateUtils.regions_id),String.valueOf(server_type)};
        // SQLiteDatabase.delete returns the number of rows removed, 0 when none matched.
        return this.database.delete("line_collection", whereClause, whereArgs);
    }

    /**
     * Writes a new row without looking for an existing one, so calling it twice with the same
     * values stores two identical favourites. Like the two update helpers it is synchronized on
     * this DAO instance.
     */
    public synchronized long insertRow(int linesid, String linesname, int continentsid,
                                       String continentsname, String continentsabbr, int countriesid, String countriesname, String countriesabbr, int regionsid,
                                       String regionsname, String regionsabbr, int servertype, String field1, String field2, String field3) {
        ContentValues values = new ContentValues();
        values.put("linesid", linesid);
        values.put("linesname", linesname);
        values.put("continentsid", continentsid);
        values.put("continentsname", continentsname);
        values.put("continentsabbr", continentsabbr);
        values.put("countriesid", countriesid);
        values.put("countriesname", countriesname);
        values.put("countriesabbr", countriesabbr);
        values.put("regionsid", regionsid);
        values.put("regionsname", regionsname);
        values.put("regionsabbr", regionsabbr);
        values.put("servertype", servertype);
        values.put("field1", field1);
        values.put("field2", field2);
        values.put("field3", field3);
        // A null nullColumnHack is fine because values is never empty; the result is the new row
        // id, or -1 if SQLiteDatabase.insert fails.
        return database.insert("line_collection", null, values);
    }

    /**
     * Maps each model getter to its column in insertRow's parameter order; the three reserve
     * fields land in field1 to field3.
     */
    @Override
    public long insert(SpecifiesLineCollectionResponse model) {
        return insertRow(model.getLines_id(),model.getLines_name(),model.getContinents_id(),model.getContinents_name(),
                model.getContinents_abbr(),model.getCountries_id(),model.getCountries_name(),model.getCountries_abbr(),
                model.getRegions_id(),model.getRegions_name(),model.getRegions_abbr(),model.getServer_type(),
                model.getReserve_field1(),model.getReserve_field2(),model.getReserve_field3());
    }

    /**
     * 查询当前区域下对应网络类型的所有收藏信息
     *
     * @param server_type
     * @return
     */
    public List<SpecifiesLineCollectionResponse> queryCurrentRegion(int server_type) {
        // Starts empty, so the caller gets an empty list, not null, when nothing matches or the
        // query throws.
        List<SpecifiesLineCollectionResponse> results = new ArrayList<SpecifiesLineCollectionResponse>();
        Cursor cursor = null;
        String[] columns = new String[]{"linesid","linesname","continentsid","continentsname","continentsabbr","countriesid","countriesname",
                                        "countriesabbr","regionsid","regionsname","regionsabbr","servertype","field1","field2","field3"};
        String selection = "regionsid=? and servertype=?";
        // The region is read from the shared static at call time rather than passed in, so the
        // same server_type can yield different lists after that value changes.
        String[] selectionArgs = new String[]{String.valueOf(StaticStateUtils.regions_id), String.valueOf(server_type)};
        try {
            cursor = database.query("line_collection", columns, selection, selectionArgs, null, null,null);
            if (cursor != null) {
                // moveToNext starts before the first row, so the loop visits each row once and
                // does nothing on an empty result.
                while (cursor.moveToNext()) {
                    // Every name given to getColumnIndex is in the columns array above, so each
                    // lookup finds its column; values are read in the order the model constructor
                    // expects.
                    int linesid=cursor.getInt(cursor.getColumnIndex("linesid"));
                    String linesname=cursor.getString(cursor.getColumnIndex("linesname"));
                    int continentsid=cursor.getInt(cursor.getColumnIndex("continentsid"));
                    String continentsname=cursor.getString(cursor.getColumnIndex("continentsname"));
                    String continentsabbr=cursor.getString(cursor.getColumnIndex("continentsabbr"));
                    int countriesid=cursor.getInt(cursor.getColumnIndex("countriesid"));
                    String countriesname=cursor.getString(cursor.getColumnIndex("countriesname"));
                    String countriesabbr=cursor.getString(cursor.getColumnIndex("countriesabbr"));
                    int regionsid=cursor.getInt(cursor.getColumnIndex("regionsid"));
                    String regionsname=cursor.getString(cursor.getColumnIndex("regionsname"));
                    String regionsabbr=cursor.getString(cursor.getColumnIndex("regionsabbr"));
                    int servertype=cursor.getInt(cursor.getColumnIndex("servertype"));
                    String field1=cursor.getString(cursor.getColumnIndex("field1"));
                    String field2=cursor.getString(cursor.getColumnIndex("field2"));
                    String field3=cursor.getString(cursor.getColumnIndex("field3"));
                    results.add(new SpecifiesLineCollectionResponse(linesid,linesname,continentsid,continentsname,continentsabbr,countriesid,countriesname,countriesabbr,
                            regionsid,regionsname,regionsabbr,servertype,field1,field2,field3));
                }
            }
        } catch (Exception e) {
            // Any failure during the query or the reads is logged and swallowed; rows already
            // added stay in results, so the list can be partial rather than empty.
            e.printStackTrace();
            LogUtils.e(e.getMessage());
        } finally {
            // Closing in finally releases the cursor on both the normal and the failing path; the
            // models already hold the values read from it.
            if (cursor != null) {
                cursor.close();
            }
        }
        return results;
    }

    /**
     * 根据区域号码删除对应网络类型下收藏的线路信息
     *
     * @param regions_id 区域号码
     */
    public int deleteByRegion(int regions_id, int server_type) {
        // Unlike deleteByCountry, the region comes from the argument, so any region can be
        // cleared, not just the current one; every row of that region and server type is removed,
        // whatever its country.
        String whereClause = "regionsid =?"+" and servertype =?";
        String[] whereArgs = new String[]{String.valueOf(regions_id ),String.valueOf(server_type)};
        // Returns the number of rows deleted.
        return this.database.delete("line_collection", whereClause, whereArgs);
    }

    /**
     * Delegates to updateCountryRow, whose filter uses the current static region rather than
     * model.getRegions_id().
     */
    @Override
    public int updateCountry(SpecifiesLineCollectionResponse model) {
        return updateCountryRow(model.getLines_id(),model.getLines_name(),model.getContinents_id(),model.getContinents_name(),
                model.getContinents_abbr(),model.getCountries_id(),model.getCountries_name(),model.getCountries_abbr(),
                model.getRegions_id(),model.getRegions_name(),model.getRegions_abbr(),model.getServer_type(),
                model.getReserve_field1(),model.getReserve_field2(),model.getReserve_field3());
    }


    /**
     * 查询当前区域以外对应网络类型的所有收藏信息
     *
     * @param server_type
     * @return
     */
    public List<SpecifiesLineCollectionResponse> queryOtherRegions( int server_type) {
        // Same column list, row mapping and error handling as queryCurrentRegion; only the region
        // test is inverted.
        List<SpecifiesLineCollectionResponse> results = new ArrayList<SpecifiesLineCollectionResponse>();
        Cursor cursor = null;
        String[] columns = new String[]{"linesid","linesname","continentsid","continentsname","continentsabbr","countriesid","countriesname",
                "countriesabbr","regionsid","regionsname","regionsabbr","servertype","field1","field2","field3"};
        // Keeps rows from every region except the current one: with regions_id 2, rows in regions
        // 1 and 3 come back and those in 2 do not. Under SQL comparison rules a row whose
        // regionsid is NULL matches neither this filter nor queryCurrentRegion's.
        String selection = "regionsid!=? and servertype=?";
        String[] selectionArgs = new String[]{String.valueOf(StaticStateUtils.regions_id), String.valueOf(server_type)};
        try {
            cursor = database.query("line_collection", columns, selection, selectionArgs, null, null,null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int linesid=cursor.getInt(cursor.getColumnIndex("linesid"));
                    String linesname=cursor.getString(cursor.getColumnIndex("linesname"));
                    int continentsid=cursor.getInt(cursor.getColumnIndex("continentsid"));
                    String continentsname=cursor.getString(cursor.getColumnIndex("continentsname"));
                    String continentsabbr=cursor.getString(cursor.getColumnIndex("continentsabbr"));
                    int countriesid=cursor.getInt(cursor.getColumnIndex("countriesid"));
                    String countriesname=cursor.getString(cursor.getColumnIndex("countriesname"));
                    String countriesabbr=cursor.getString(cursor.getColumnIndex("countriesabbr"));
                    int regionsid=cursor.getInt(cursor.getColumnIndex("regionsid"));
                    String regionsname=cursor.getString(cursor.getColumnIndex("regionsname"));
                    String regionsabbr=cursor.getString(cursor.getColumnIndex("regionsabbr"));
                    int servertype=cursor.getInt(cursor.getColumnIndex("servertype"));
                    String field1=cursor.getString(cursor.getColumnIndex("field1"));
                    String field2=cursor.getString(cursor.getColumnIndex("field2"));
                    String field3=cursor.getString(cursor.getColumnIndex("field3"));
                    results.add(new SpecifiesLineCollectionResponse(linesid,linesname,continentsid,continentsname,continentsabbr,countriesid,countriesname,countriesabbr,
                            regionsid,regionsname,regionsabbr,servertype,field1,field2,field3));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e(e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Empty when every favourite of this type lies in the current region, or when the query
        // fails.
        return results;

    }

    /**
     * Delegates to updateRegionRow, which matches on model.getRegions_id() itself, not on the
     * static current region.
     */
    @Override
    public int updateRegion(SpecifiesLineCollectionResponse model) {
        return updateRegionRow(model.getLines_id(),model.getLines_name(),model.getContinents_id(),model.getContinents_name(),
                model.getContinents_abbr(),model.getCountries_id(),model.getCountries_name(),model.getCountries_abbr(),
                model.getRegions_id(),model.getRegions_name(),model.getRegions_abbr(),model.getServer_type(),
                model.getReserve_field1(),model.getReserve_field2(),model.getReserve_field3());

    }


    /**
     * 查询对应网络类型的所有收藏信息
     *
     * @param server_type
     * @return
     */
    public List<SpecifiesLineCollectionResponse> queryAllRegions(int server_type) {
        // Same row mapping, partial-result behaviour on failure and cursor closing as the other
        // two queries.
        List<SpecifiesLineCollectionResponse> results = new ArrayList<SpecifiesLineCollectionResponse>();
        Cursor cursor = null;
        String[] columns = new String[]{"linesid","linesname","continentsid","continentsname","continentsabbr","countriesid","countriesname",
                "countriesabbr","regionsid","regionsname","regionsabbr","servertype","field1","field2","field3"};
        // Filters only by server type, so current-region and other-region favourites come back
        // together; for rows with a non-null regionsid this equals queryCurrentRegion plus
        // queryOtherRegions for the same type.
        String selection = "servertype = ?";
        String[] selectionArgs = new String[]{String.valueOf(server_type)};
        try {
            // No orderBy is passed, so the list follows whatever order SQLite returns the rows in.
            cursor = database.query("line_collection", columns, selection, selectionArgs, null, null,null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int linesid=cursor.getInt(cursor.getColumnIndex("linesid"));
                    String linesname=cursor.getString(cursor.getColumnIndex("linesname"));
                    int continentsid=cursor.getInt(cursor.getColumnIndex("continentsid"));
                    String continentsname=cursor.getString(cursor.getColumnIndex("continentsname"));
                    String continentsabbr=cursor.getString(cursor.getColumnIndex("continentsabbr"));
                    int countriesid=cursor.getInt(cursor.getColumnIndex("countriesid"));
                    String countriesname=cursor.getString(cursor.getColumnIndex("countriesname"));
                    String countriesabbr=cursor.getString(cursor.getColumnIndex("countriesabbr"));
                    int regionsid=cursor.getInt(cursor.getColumnIndex("regionsid"));
                    String regionsname=cursor.getString(cursor.getColumnIndex("regionsname"));
                    String regionsabbr=cursor.getString(cursor.getColumnIndex("regionsabbr"));
                    int servertype=cursor.getInt(cursor.getColumnIndex("servertype"));
                    String field1=cursor.getString(cursor.getColumnIndex("field1"));
                    String field2=cursor.getString(cursor.getColumnIndex("field2"));
                    String field3=cursor.getString(cursor.getColumnIndex("field3"));
                    results.add(new SpecifiesLineCollectionResponse(linesid,linesname,continentsid,continentsname,continentsabbr,countriesid,countriesname,countriesabbr,
                            regionsid,regionsname,regionsabbr,servertype,field1,field2,field3));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e(e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Never null; empty on no match or on a failure before the first row is read.
        return results;
    }
}
