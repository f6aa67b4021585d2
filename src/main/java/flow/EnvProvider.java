/*
 * Gives callers resources, a lifecycle, and hooks to show or hide an animation.
 */
package flow;

import android.content.res.Resources;

import androidx.lifecycle.Lifecycle;

/**
 * 获取执行环境
 */
public interface EnvProvider {
    Resources getInnerResources();

    Lifecycle getInnerLifecycle();

    void dismissAnimation();

    void showAnimation();
}
