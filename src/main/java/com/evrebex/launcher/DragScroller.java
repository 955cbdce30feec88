package com.evrebex.launcher;

/**
 * Edge-scroll callbacks from DragController; false from onEnterScrollArea means no delayed scroll.
 */
public interface DragScroller 
{
	/**
	 * 检查左或右，更新workspace状态
	 * @param x X坐标
	 * @param y Y坐标
	 * @param direction 移动的方向
	 * @return 返回操作是否成功
	 */
	public boolean onEnterScrollArea(int x, int y, int direction);
	
	/**
	 * 退出区域，复位相应状态
	 * @return 是否复位的状态
	 */
	public boolean onExitScrollArea();
	
	/**
	 * 滚动左边
	 */
	void scrollLeft();
	
	/**
	 * 滑动右边
	 */
	void scrollRight();
}
