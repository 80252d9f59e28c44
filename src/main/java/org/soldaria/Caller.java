/*
 * Records where an action was started (the user in the app, a widget, or background work) together
 * with a context and, where available, a way to reach the UI thread. The three static factories
 * pick the origin and decide which fields get set. Callers then branch on isBackgroundCall or
 * isManualCall and hand UI work to runOnUiThread.
 */
package org.soldaria;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

public class Caller {
    /**
     * These values only need to be distinct, because they are compared solely by equality in
     * isBackgroundCall and isManualCall.
     */
    private static final int CALL_FROM_BACKGROUND = 3;
    private static final int CALL_FROM_USER_APP = 1;
    private static final int CALL_FROM_USER_WIDGET = 2;
    private int mCalledFrom;
    private Activity mActivity;
    private Context mContext;
    private Handler mHandler;

    private Caller(int calledFrom, Context context, Handler handler) {
        this.mCalledFrom = calledFrom;
        this.mHandler = handler;
        this.mContext = context;
    }

    private Caller(int calledFrom, Activity activity) {
        this.mCalledFrom = calledFrom;
        this.mActivity = activity;
        this.mContext = activity;
    }

    private Caller(int calledFrom, Context context) {
        this.mCalledFrom = calledFrom;
        this.mContext = context;
    }

    public static Caller makeCallerFromUserInApp(Activity activity) {
        return new Caller(CALL_FROM_USER_APP, activity);
    }

    public static Caller makeCallerFromUserInWidget(Context context, Handler handler) {
        return new Caller(CALL_FROM_USER_WIDGET, context, handler);
    }

    public static Caller makeCallerFromBackground(Context context) {
        return new Caller(CALL_FROM_BACKGROUND, context);
    }

    /**
     * Uses the activity first, which only makeCallerFromUserInApp sets, and then the widget
     * handler. A background caller has neither, so the runnable is silently dropped and never
     * runs.
     */
    public void runOnUiThread(Runnable r) {
        if (this.mActivity != null) {
            this.mActivity.runOnUiThread(r);
        } else if (this.mHandler != null) {
            this.mHandler.post(r);
        }
    }

    public Context getContext() {
        return this.mContext;
    }

    public boolean isBackgroundCall() {
        return this.mCalledFrom == CALL_FROM_BACKGROUND;
    }

    public boolean isManualCall() {
        return this.mCalledFrom == CALL_FROM_USER_APP || this.mCalledFrom == CALL_FROM_USER_WIDGET;
    }
}
