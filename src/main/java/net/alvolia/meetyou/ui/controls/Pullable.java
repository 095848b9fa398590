/*
 * Lets a pull-to-refresh container ask whether its content may be pulled.
 */
package net.alvolia.meetyou.ui.controls;

/**
 * 下拉刷新控件支持接口。
 */
public interface Pullable {

    boolean canPullUp();
    boolean canPullDown();
}
