// Stand-in for SuspensionIndexBar's BaseIndexPinyinBean (com.mcxtzhang.indexlib), not the original:
// a small replacement written from this app's callers. IndexBar fills in the pinyin of getTarget().
package com.mcxtzhang.indexlib.IndexBar.bean;

public abstract class BaseIndexPinyinBean extends BaseIndexBean {

    private String baseIndexPinyin;

    public String getBaseIndexPinyin() {
        return baseIndexPinyin;
    }

    public BaseIndexPinyinBean setBaseIndexPinyin(String baseIndexPinyin) {
        this.baseIndexPinyin = baseIndexPinyin;
        return this;
    }

    /** 需要按拼音排序和索引的文字 */
    public abstract String getTarget();
}
