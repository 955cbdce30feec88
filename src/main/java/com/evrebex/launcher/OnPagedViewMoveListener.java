/*
 * Declares a start and a finish callback for paged view movement, with no state.
 */
package com.evrebex.launcher;

public interface OnPagedViewMoveListener {
    /**
     * 当PageView可以被移动的时候接口
     */
    public void onPagedViewMoveStart();
    /**
     * 当PageView不可滚动的时候接口
     */
    public void onPagedViewMoveFinish();
}
