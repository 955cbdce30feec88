/*
 * Declares a start and a finish callback for a category bar move.
 */
package com.evrebex.launcher;

public interface OnCategoryBarMoveListener {
    public void onCategoryBarMoveStart();
    public void onCategoryBarMoveFinish();    
    
}
