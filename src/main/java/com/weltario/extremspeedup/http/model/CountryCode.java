/*
 * Country dial-code list. Each DataBean holds a Chinese name and a numeric code, and getTarget
 * returns that name, so the index bar library derives its pinyin from it.
 */
package com.weltario.extremspeedup.http.model;

import com.mcxtzhang.indexlib.IndexBar.bean.BaseIndexPinyinBean;

import java.util.List;

/**
 * 国家/地区区号，读自 assets/country.json
 */
public class CountryCode {
    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    /**
     * 索引栏按中文名的拼音首字母分组
     */
    public static class DataBean extends BaseIndexPinyinBean {
        private String zh;
        private int code;

        public String getZh() {
            return zh;
        }

        public int getCode() {
            return code;
        }

        @Override
        public String getTarget() {
            return zh;
        }
    }
}
