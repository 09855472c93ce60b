// Stand-in for Android-PullToRefresh's ILoadingLayout (com.handmark.pulltorefresh.library), not the original:
// a small replacement written from this app's callers. Sets the texts the pull header/footer shows.
package com.handmark.pulltorefresh.library;

public interface ILoadingLayout {

    /** 刚拉动时的提示 */
    void setPullLabel(CharSequence pullLabel);

    /** 刷新中的提示 */
    void setRefreshingLabel(CharSequence refreshingLabel);

    /** 拉到可释放距离时的提示 */
    void setReleaseLabel(CharSequence releaseLabel);
}
