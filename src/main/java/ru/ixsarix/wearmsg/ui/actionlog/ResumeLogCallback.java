/*
 * The log listener that onResume registers. It is a two-argument function reference to
 * ActionLogFragment.actionLogCallback on one fragment, and it forwards each notification through
 * the fragment's static bridge.
 */
package ru.ixsarix.wearmsg.ui.actionlog;

import kotlin.Unit;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.FunctionReference;

import ru.ixsarix.wearmsg.common.ActionLog;

final class ResumeLogCallback extends FunctionReference implements Function2 {
    ResumeLogCallback(Object fragment) {
        // Same owner, method name, signature and bound fragment as PauseLogCallback.
        super(2, fragment, ActionLogFragment.class,
                "actionLogCallback",
                "actionLogCallback(Lru/ixsarix/wearmsg/common/ActionLog$Operation;Lru/ixsarix/wearmsg/common/ActionLog$LogItem;)V",
                0);
    }

    @Override  // Function2
    public Object invoke(Object p1, Object p2) {
        forwardCallback((ActionLog.Operation) p1, (ActionLog.LogItem) p2);
        return Unit.INSTANCE;
    }

    /**
     * The receiver is the fragment given to the constructor.
     */
    public final void forwardCallback(ActionLog.Operation p1, ActionLog.LogItem p2) {
        ActionLogFragment.callActionLogCallback((ActionLogFragment) this.receiver, p1, p2);
    }
}
