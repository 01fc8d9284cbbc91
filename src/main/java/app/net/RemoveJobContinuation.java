/*
 * Holds the state of a suspended Handler2.removeJob call: the handler, the job and the inner
 * continuation as saved locals, plus the result and the resume label.
 */
package app.net;

import v6.d_2;

import coroutine.c_2;
import coroutine.e_2;

/**
 * Handler2.removeJob 挂起调用的续体状态。
 */
@e_2(c = "com.meta.pandora.utils.Handler", f = "Handler.kt", l = 76, m = "removeJob")
public final class RemoveJobContinuation
        extends c_2 {

    public final Handler2 outer;
    public Handler2 handlerRef;
    public Handler2.HandlerJob jobRef;
    public w7.d_2 continuation;
    public Object result;
    public int label;


    public RemoveJobContinuation(Handler2 handler, d_2<? super RemoveJobContinuation> completion) {
        super((d_2) completion);
        this.outer = handler;
    }

    @Override
    public final Object o(Object $result) {
        this.result = $result;
        // Stores the resumed value, sets the sign bit of label, then calls removeJob again with
        // this object.
        this.label |= Integer.MIN_VALUE;
        return Handler2.removeJob(outer, null, this);
    }
}
