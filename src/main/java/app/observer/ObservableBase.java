/*
 * Base for data sources: holds a DataSetObservable for observers and leaves the item count to
 * subclasses.
 */
package app.observer;

import android.database.DataSetObservable;

public abstract class ObservableBase {

    /**
     * 观察者管理器 - 用于注册和通知数据变化的观察者
     */
    public final DataSetObservable observable =
            new DataSetObservable();


    /**
     * 获取数据总数 - 由子类实现具体的数据计算逻辑
     *
     */
    public abstract int getCount();


    /**
     * 同步代码块 - 在当前对象上进入并退出一个空的同步块。
     */
    public final void sync() {
        // Waits for any thread holding this object's monitor to release it.
        synchronized (this) {

        }
    }

}
