package com.evrebex.launcher;

/**
 * 滚动的接口
 *
 */
public interface OnScrollChangeListener {
    /**
     * 当滚动的时候，调用此接口
     * @param x 当前x位置
     * @param y 当前y位置
     */
    public void onScrollChange(int x,int y);
}
