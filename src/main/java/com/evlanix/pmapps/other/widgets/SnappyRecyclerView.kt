/*
 * A RecyclerView that snaps horizontally so one child sits centred on the screen. fling replaces
 * the default fling with a smooth scroll chosen from velocity and from where the first and last
 * visible children lie. onScrollStateChanged applies the same edge tests once scrolling stops.
 * Both measure against the device screen width, not the view width. The layout manager must be a
 * LinearLayoutManager with visible children, or the !! calls throw.
 */
package com.evlanix.pmapps.other.widgets

import android.content.Context
import android.content.res.Resources
import android.util.AttributeSet
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class SnappyRecyclerView : RecyclerView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    /**
     * Returns RecyclerView.NO_POSITION when no child is fully visible.
     */
    val firstVisibleItemPosition: Int
        get() {
            val lm: LinearLayoutManager? = layoutManager as LinearLayoutManager?
            return lm!!.findFirstCompletelyVisibleItemPosition()
        }

    override fun fling(velocityX: Int, velocityY: Int): Boolean {
        val lm: LinearLayoutManager? = layoutManager as LinearLayoutManager?
        val width: Int = Resources.getSystem().displayMetrics.widthPixels
        val rightView: View = lm!!.findViewByPosition(lm.findLastVisibleItemPosition())!!
        val leftView: View = lm.findViewByPosition(lm.findFirstVisibleItemPosition())!!
        val rightMargin: Int = (width - rightView.width) / 2
        val leftMargin: Int = (width - leftView.width) / 2 + leftView.width
        val rightLeft: Int = rightView.left
        val leftRight: Int = leftView.right
        // Scrolling by this moves the right child's left edge to rightMargin, which centres it;
        // for example, with width 1080 and an 800-wide child at left 900, the margin is 140 and
        // the offset is 760.
        val leftLeftOffset: Int = rightLeft - rightMargin
        // leftMargin is where the left child's right edge sits when centred; for example, with
        // width 1080 and an 800-wide child whose right edge is 300, this is 940 - 300 = 640, so
        // scrolling by -640 centres it.
        val rightRightOffset: Int = leftMargin - leftRight
        // Slow flings snap by position: whichever child has crossed the screen centre wins, and
        // direction decides only when neither test holds.
        if (Math.abs(velocityX) < 1000) {
            val widthScreenCenter: Int = width / 2
            if (rightLeft > widthScreenCenter) {
                smoothScrollBy(-rightRightOffset, 0)
            } else if (leftRight < widthScreenCenter) {
                smoothScrollBy(leftLeftOffset, 0)
            } else {
                if (velocityX > 0) {
                    smoothScrollBy(-rightRightOffset, 0)
                } else {
                    smoothScrollBy(leftLeftOffset, 0)
                }
            }
        } else {
            // Fast flings ignore position; a positive velocityX centres the right child and a
            // negative one centres the left.
            if (velocityX > 0) {
                smoothScrollBy(leftLeftOffset, 0)
            } else {
                smoothScrollBy(-rightRightOffset, 0)
            }
        }
        // super.fling is never called, so the default fling motion never runs.
        return true
    }

    override fun onScrollStateChanged(state: Int) {
        super.onScrollStateChanged(state)
        // There is no velocity tie-break here; if neither edge test holds, nothing scrolls.
        if (state == SCROLL_STATE_IDLE) {
            val lm: LinearLayoutManager? = layoutManager as LinearLayoutManager?
            val width: Int = Resources.getSystem().displayMetrics.widthPixels
            val rightView: View = lm!!.findViewByPosition(lm.findLastVisibleItemPosition())!!
            val leftView: View = lm.findViewByPosition(lm.findFirstVisibleItemPosition())!!
            val rightMargin: Int = (width - rightView.width) / 2
            val leftMargin: Int = (width - leftView.width) / 2 + leftView.width
            val rightLeft: Int = rightView.left
            val leftRight: Int = leftView.right
            val leftLeftOffset: Int = rightLeft - rightMargin
            val rightRightOffset: Int = leftMargin - leftRight
            val widthScreenCenter: Int = width / 2
            if (rightLeft > widthScreenCenter) {
                smoothScrollBy(-rightRightOffset, 0)
            } else if (leftRight < widthScreenCenter) {
                smoothScrollBy(leftLeftOffset, 0)
            }
        }
    }
}
