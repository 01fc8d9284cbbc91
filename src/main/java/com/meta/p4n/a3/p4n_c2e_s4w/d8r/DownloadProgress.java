/*
 * Combines four weighted progress components into one total on a 0 to 100000 scale. Each P stores
 * a weight that acts as its maximum and a value clamped into [0, weight]. getCurrent adds up all
 * the values and caps the sum at 100000. The constructor registers every Type, so getP only fails
 * if an entry is later replaced with a missing one.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.d8r;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

//下载进度由四部分组成：真实下载进度、仿真进度、初始化进度、扩展进度，各自按权重累加
class DownloadProgress {

    public enum Type {
        //真实下载进度
        REAL,
        //仿真进度
        FAKE,
        //初始化进度
        INIT,
        //扩展进度
        EXT
    }

    public static class P {
        final AtomicLong weight = new AtomicLong(0);
        final AtomicLong value = new AtomicLong(0);
        final Type type;

        public P(Type type, long weight, long value) {
            this.weight.set(weight);
            this.value.set(value);
            this.type = type;
        }

        //设置百分比，比如 0.5 => 50%
        public void setPercent(double percent) {
            // The fraction is scaled by the weight and rounded. For example, a weight of 94000 at
            // 0.5 gives 47000.
            setValue((long) Math.rint(percent * weight.get()));
        }

        /**
         * Clamps v into [0, weight]. setWeight leaves the current value as it is, so the new
         * weight only applies from the next set.
         */
        public void setValue(long v) {
            if (v < 0) v = 0;
            final long cw = weight.get();
            if (v > cw) v = cw;
            value.set(v);
        }

        public void setWeight(long v) {
            weight.set(v);
        }
    }



    Map<Type, P> progresses = new ConcurrentHashMap<Type, P>();

    //默认 0 ~ 100000  (需要精确)
    public DownloadProgress() {
        // weights
        final long FAKE = (long) Math.rint(1000d);

        final long INIT = (long) Math.rint(2000d);

        // 扩展进度类型
        final long EXT = (long) Math.rint(3000d);

        // 100000 - 1000 - 2000 - 3000 = 94000, so the default weights add up to exactly 100000.
        final long REAL = 100000 - FAKE - INIT - EXT;
        init(Type.FAKE, FAKE);
        init(Type.INIT, INIT);
        init(Type.EXT, EXT);
        init(Type.REAL, REAL);
    }

    /**
     * Throws RuntimeException for a type that has no entry.
     */
    private P getP(Type t) {
        P p = progresses.get(t);
        if (p == null) {
            throw new RuntimeException("type not exists: " + t);
        }
        return p;
    }

    /**
     * The cap matters only after setWeight raises the weights above a combined 100000.
     */
    public synchronized long getCurrent() {
        long value = 0;
        for (P p : progresses.values()) {
            value += p.value.get();
        }
        if (value > 100000) {
            value = 100000;
        }
        return value;
    }

    /**
     * Replaces any existing entry, which resets that component's value to 0.
     */
    public synchronized void init(Type type, long weight) {
        progresses.put(type, new P(type, weight, 0));
    }

    public synchronized void set(Type type, long v) {
        getP(type).setValue(v);
    }

    public synchronized void setPercent(Type type, double percent) {
        getP(type).setPercent(percent);
    }

    public synchronized void setWeight(Type type, long v) {
        getP(type).setWeight(v);
    }

}
