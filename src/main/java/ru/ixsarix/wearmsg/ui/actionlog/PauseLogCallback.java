/*
 * A two-argument Kotlin function reference to ActionLogFragment.actionLogCallback, bound to one
 * fragment. invoke casts both arguments and goes through the static bridge, because the target
 * method is private.
 */
package ru.ixsarix.wearmsg.ui.actionlog;

import kotlin.Unit;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.FunctionReference;

import ru.ixsarix.wearmsg.common.ActionLog;

final class PauseLogCallback extends FunctionReference implements Function2 {
    PauseLogCallback(Object fragment) {
        // The owner, name, signature and bound fragment given here identify the reference, and
        // ResumeLogCallback passes the same values.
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

    public final void forwardCallback(ActionLog.Operation p1, ActionLog.LogItem p2) {
        ActionLogFragment.callActionLogCallback((ActionLogFragment) this.receiver, p1, p2);
    }
}
