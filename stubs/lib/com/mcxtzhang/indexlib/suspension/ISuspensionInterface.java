// Stand-in for SuspensionIndexBar's ISuspensionInterface (com.mcxtzhang.indexlib), not the original:
// a small replacement written from this app's callers. What SuspensionDecoration reads from each item.
package com.mcxtzhang.indexlib.suspension;

public interface ISuspensionInterface {

    /** 是否显示悬停标题 */
    boolean isShowSuspension();

    /** 悬停标题文字 */
    String getSuspensionTag();
}
