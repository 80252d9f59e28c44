/*
 * Builds the task broadcast step by step. addAction starts a new numbered action Bundle and makes
 * it current, and each addArg appends the next numbered argument to that current action. addAction
 * must come before any addArg, because currentAction is null until then.
 */
package org.soldaria.tasker;

import android.content.Intent;
import android.os.Bundle;

/**
 * A broadcast asking Tasker to run a task made here: a name plus actions, each with its
 * arguments in order. The task name is the extra "task_name". Action n (from 1) is the Bundle
 * extra "action" + n, holding its "code" and its arguments "arg:1", "arg:2" and so on.
 */
public class TaskerIntent extends Intent {

    private static final String ACTION_TASK = "net.dinglisch.android.tasker.ACTION_TASK";
    private static final String EXTRA_TASK_NAME = "task_name";
    private static final String EXTRA_ACTION_PREFIX = "action";
    private static final String ACTION_CODE = "code";
    private static final String ARG_PREFIX = "arg:";

    private int actionCount = 0;
    private int argCount = 0;
    private Bundle currentAction;

    public TaskerIntent(String taskName) {
        super(ACTION_TASK);
        putExtra(EXTRA_TASK_NAME, taskName);
    }

    public void addAction(int code) {
        actionCount++;
        // Argument numbers restart at 1 for each action. For example, addAction(30), addArg("x"),
        // addArg(true), addAction(5) gives "action1" with code 30, "arg:1" "x" and "arg:2" true,
        // then "action2" with code 5.
        argCount = 0;
        currentAction = new Bundle();
        currentAction.putInt(ACTION_CODE, code);
        putExtra(EXTRA_ACTION_PREFIX + actionCount, currentAction);
    }

    public void addArg(String arg) {
        argCount++;
        currentAction.putString(ARG_PREFIX + argCount, arg);
    }

    public void addArg(boolean arg) {
        argCount++;
        currentAction.putBoolean(ARG_PREFIX + argCount, arg);
    }
}
