/*
 * Scrolls a TabLayout horizontally on each ValueAnimator frame, using the animated value as the x
 * offset and keeping y at 0. The animator must produce Integer values, or the cast throws
 * ClassCastException.
 */
package app.ui.tabs;

import android.animation.ValueAnimator;

import com.google.android.material.tabs.TabLayout;

/**
 * 标签页滚动监听器
 */
public final class TabScrollListener implements ValueAnimator.AnimatorUpdateListener {
    public final TabLayout tabLayout;

    public TabScrollListener(TabLayout tabLayout) {
        this.tabLayout = tabLayout;
    }

    /**
     * 处理动画更新事件
     */
    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        // 获取当前动画值
        int currentPosition = (int) animator.getAnimatedValue();
        // 滚动到计算出的位置
        tabLayout.scrollTo(currentPosition, 0);
    }
}
