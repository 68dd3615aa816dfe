/*
 * Maps touches on a square grid of sideItemNum by sideItemNum equal cells to cell indices and
 * reports them to a listener. A press and release with no movement reports one tap on the release
 * cell. Once the finger moves, each change of cell during the slide is reported instead, and the
 * release reports nothing. Touches are ignored until setSideItemNum gets a positive value.
 */
package com.qualetro.puzzlelocker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class PuzzleTouchView extends View {
    public interface OnTapListener {
        /**
         * index 为手指所在格子的索引（行 * sideItemNum + 列），isMove 表示是否由滑动触发
         */
        void onTap(int index, boolean isMove);
    }

    private OnTapListener listener = null;

    /**
     * Cells per side, zero until set, and zero makes onTouchEvent ignore every touch.
     */
    private int sideItemNum = 0;

    private float downX = 0;
    private float downY = 0;

    private boolean moved = false;
    private int selectedIndex = -1;

    public PuzzleTouchView(Context context) {
        super(context);
    }

    public PuzzleTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PuzzleTouchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int w = getWidth();
        int h = getHeight();
        // With no laid-out size or grid count no cell can be computed, and returning false here
        // also gives up the rest of the gesture.
        if (w == 0 || h == 0 || sideItemNum <= 0) {
            return false;
        }

        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;

                // Each new press starts as a tap until a move of at least 1 pixel is seen, and in
                // no cell, so that a slide reports the cell it starts in.
                moved = false;
                selectedIndex = -1;
                break;
            case MotionEvent.ACTION_MOVE:
                // 移动不足 1 像素时不当做滑动
                if (Math.abs(x - downX) < 1 && Math.abs(y - downY) < 1) {
                    break;
                }
                moved = true;

                // 只在手指进入新的格子时回调
                // A finger past the grid's edge is in no cell: -1.
                int index = x < 0 || y < 0 || x >= w || y >= h ? -1
                        : (int) (sideItemNum * y / h) * sideItemNum
                        + (int) (sideItemNum * x / w);
                // The index above is row times sideItemNum plus column; with 3 cells on a 300 by
                // 300 view, x 250 and y 120 give row 1, column 2, index 5.
                if (index != selectedIndex) {
                    selectedIndex = index;
                    if (listener != null) {
                        listener.onTap(selectedIndex, true);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Release reuses the same row and column formula but has no edge check.
                if (!moved) {
                    selectedIndex = (int) (sideItemNum * y / h) * sideItemNum
                            + (int) (sideItemNum * x / w);
                    if (listener != null) {
                        listener.onTap(selectedIndex, false);
                    }
                }
                break;
        }
        // Consuming every handled event keeps the later MOVE and UP events coming to this view.
        return true;
    }

    public void setOnTapListener(OnTapListener listener) {
        this.listener = listener;
    }

    public void setSideItemNum(int sideItemNum) {
        this.sideItemNum = sideItemNum;
    }
}
