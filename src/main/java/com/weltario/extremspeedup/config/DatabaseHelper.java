/*
 * Defines the schema of the local SQLite file nuts.db and its upgrade path. SQLiteOpenHelper calls
 * onCreate when the file does not yet exist, and calls onUpgrade when an existing file carries a
 * lower version than DATABASE_VERSION. Either happens on the first getWritableDatabase or
 * getReadableDatabase call, such as the one in BaseDao's constructor. The table names and columns
 * created here are what the DAO classes, such as DynamicServerFailedDao, read and write.
 */
package com.weltario.extremspeedup.config;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.facebook.stetho.common.LogUtil;

/**
 * 数据表创建
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Raising this number makes the helper run onUpgrade on devices whose file has an older
     * version. New installs skip onUpgrade, so any table added there must also be created in
     * onCreate.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "nuts.db";

    public DatabaseHelper(Context context) {
        // Passing a null cursor factory makes queries return the default cursor type.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs once, on a fresh file, so the CREATE TABLE statements without "if not exists" cannot
     * meet an existing table. Most tables use an autoincrement primaryid as key and keep the
     * server's id in a plain column, so the same server id can be stored twice.
     * server_vaild_period instead keys on level, and share_templates on id, so inserting a second
     * row with the same value there fails with a constraint error. dynamic_server_failed includes
     * a userid column that DynamicServerFailedDao reads back.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        //服务器到期时间表
        db.execSQL("CREATE TABLE server_vaild_period(_id INTEGER, name VARCHAR(60) NOT NULL, level INTEGER PRIMARY KEY, status VARCHAR(30), " +
                "expired_at INTEGER, node_type_id INTEGER, used_count INTEGER);");
        //服务器区域表
        db.execSQL("CREATE TABLE server_regions( primaryid integer primary key autoincrement, id INTEGER, name VARCHAR(60), abbr VARCHAR(30), nodetypesid INTEGER); ");
        //服务器结点表
        db.execSQL("CREATE TABLE server_nodes( primaryid integer primary key autoincrement, id INTEGER, name VARCHAR(60) NOT NULL, url VARCHAR(50), " +
                "port INTEGER, password VARCHAR(50), encrypt_method VARCHAR(50), connections_count INTEGER, regionsid INTEGER) ");
        //登录记录表
        db.execSQL("CREATE TABLE login_record( primaryid integer primary key autoincrement, id INTEGER, createdtime INTEGER, username VARCHAR(50), password VARCHAR(50), logintime varchar(50))");
        //操作记录表
        db.execSQL("CREATE TABLE operation_log( primaryid integer primary key autoincrement, operationid INTEGER, operationtime INTEGER, operationusename varchar(50), operationuserid INTEGER)");
        //服务器类型（线路等级表)
        db.execSQL("CREATE TABLE server_nodetypes( primaryid integer primary key autoincrement, id INTEGER, name VARCHAR(60) NOT NULL, level INTEGER, expense_coins INTEGER, user_group_id INTEGER, user_group_level INTEGER) ");
        //登录失败记录表
        db.execSQL("CREATE TABLE loginfailed_log( primaryid integer primary key autoincrement, failedid INTEGER, username varchar(50), logintime INTEGER, uuid varchar(50))");
        //无操作记录表
        db.execSQL("CREATE TABLE nooperation_log( primaryid integer primary key autoincrement, username varchar(50), creattime INTEGER) ");
        //线路连接失败(错误日志) 统计表
        db.execSQL("CREATE TABLE connectionfailed_log( primaryid integer primary key autoincrement, failedid varchar(50), username varchar(50), createtime INTEGER, servertypename varchar(50), serverareaname varchar(50), servername varchar(50)) ");
        //套餐列表
        db.execSQL("CREATE TABLE plans_list( primaryid integer primary key autoincrement, _id INTEGER, name varchar(50), price varchar(50), coins INTEGER, present_coins INTEGER, description varchar(50))");
        //配置表
        db.execSQL("CREATE TABLE settings( primaryid integer primary key autoincrement, notice_content VARCHAR(500), share_url VARCHAR(300), android_version VARCHAR(50), is_update varchar(50), update_content varchar(500), share_img varchar(300))");
        //动态服务器表
        db.execSQL("CREATE TABLE dynamic_servers( primaryid integer primary key autoincrement, id INTEGER, url VARCHAR(50), region VARCHAR(50), priority INTEGER)");
        //代理记录表
        db.execSQL("CREATE TABLE proxy_log(_id INTEGER PRIMARY KEY AUTOINCREMENT, host VARCHAR, ip VARCHAR, port INTEGER, is_proxy INTEGER(1), time INTEGER);");
        // 动态服务器失败表
        db.execSQL("CREATE TABLE dynamic_server_failed( primaryid integer primary key autoincrement, username varchar(50), url varchar(50), createtime INTEGER, userid INTEGER)");

        //代理IP表
        db.execSQL("CREATE TABLE if not exists proxy_ip( primaryid integer primary key autoincrement, userid INTEGER, creattime INTEGER, sourceaddress VARCHAR(100), targetaddress VARCHAR(100), nodeid INTEGER, targetip VARCHAR(100), port INTEGER, isProxy INTEGER) ");
        //抢救动态服务器表
        db.execSQL("CREATE TABLE if not exists rescue_ip( primaryid integer primary key autoincrement, id INTEGER, url VARCHAR(50), region VARCHAR(50), priority INTEGER)");

        //用户设备信息表
        db.execSQL("create table if not exists user_httphead( primaryid integer primary key autoincrement, uid VARCHAR(100), unm VARCHAR(100), uip VARCHAR(100), cnty VARCHAR(100), pvc VARCHAR(100), city VARCHAR(100), longitude VARCHAR(100), latitude VARCHAR(100), type VARCHAR(100), uuid VARCHAR(100), sim1 VARCHAR(100), sim2 VARCHAR(100), imei1 VARCHAR(100), imei2 VARCHAR(100), cc VARCHAR(100), cvn VARCHAR(100), cv VARCHAR(100), nte VARCHAR(100), nto VARCHAR(100), ntb VARCHAR(100), ct VARCHAR(100), cd VARCHAR(100), sd VARCHAR(100), ttp VARCHAR(100), tta VARCHAR(100), ttpot VARCHAR(100), ttu VARCHAR(3000), prni VARCHAR(100), pri VARCHAR(100), dn VARCHAR(100), dm VARCHAR(100), dr VARCHAR(100), dos VARCHAR(100), dosv VARCHAR(100), bt VARCHAR(100), bv VARCHAR(100), bk VARCHAR(100), bkv VARCHAR(100)) ");

        //白名单
        db.execSQL("create table if not exists vpn_allowed( primaryid integer primary key autoincrement, name VARCHAR(100), packagename VARCHAR(100), packagepath VARCHAR(200), versionname VARCHAR(100), versioncode VARCHAR(100), issystem INTEGER, isallowed INTEGER) ");
        //收藏表
        db.execSQL("create table if not exists line_collection( primaryid integer primary key autoincrement, linesid INTEGER, linesname VARCHAR(100), continentsid INTEGER, continentsname VARCHAR(100), continentsabbr VARCHAR(100), countriesid INTEGER, countriesname VARCHAR(100), countriesabbr VARCHAR(100), regionsid INTEGER, regionsname VARCHAR(100), regionsabbr VARCHAR(100), servertype INTEGER, field1 VARCHAR(100), field2 VARCHAR(100), field3 VARCHAR(100)) ");
        //分享模板表
        db.execSQL("create table if not exists share_templates( id INTEGER PRIMARY KEY, platform_name VARCHAR(100), priority INTEGER, copy_link_text VARCHAR(500), text_title VARCHAR(200), text_content VARCHAR(1000), text_url VARCHAR(300), image_text_content VARCHAR(1000), image_promo_text VARCHAR(200), landing_page_qrcode_url VARCHAR(300), background_image_download_url VARCHAR(300), background_image_update_at INTEGER, background_image_update_at_using INTEGER) ");

    }

    /**
     * Only creates line_collection; every other table in an older file is left exactly as it was,
     * with no columns added or dropped. Its column list must stay identical to the one in
     * onCreate, so that upgraded and freshly installed databases have the same shape.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Logs the target version so it is visible which upgrade path a device took.
        LogUtil.i("onUpgrade--newVersion--->"+newVersion);
        // The test uses newVersion, not oldVersion, so with DATABASE_VERSION at 2 every upgrade
        // enters this branch. "if not exists" means a file that already has line_collection keeps
        // it and its rows unchanged.
        if (newVersion == 2) {
            //收藏表
            db.execSQL("create table if not exists line_collection( primaryid integer primary key autoincrement, linesid INTEGER, linesname VARCHAR(100), continentsid INTEGER, continentsname VARCHAR(100), continentsabbr VARCHAR(100), countriesid INTEGER, countriesname VARCHAR(100), countriesabbr VARCHAR(100), regionsid INTEGER, regionsname VARCHAR(100), regionsabbr VARCHAR(100), servertype INTEGER, field1 VARCHAR(100), field2 VARCHAR(100), field3 VARCHAR(100)) ");
        }

    }

}
