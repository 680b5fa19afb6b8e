/*
 * Abstract bridge between the native engine and Android. start records the host activity, makes
 * this object the static instance and creates a main-looper handler, so it must run before the
 * static entries are used. call_java_message queues an action that onHandleMessage runs later on
 * the main thread, while call_java_ret_message answers at once on the caller's thread. Answers go
 * back through call_cpp_back. Lifecycle forwarders and action codes lead to abstract hooks that a
 * subclass fills in.
 */
package wj.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.OpenUDID.OpenUDID_manager;

/**
 * Base of the platform bridges. The engine reaches the started instance through the static
 * call_java_message and call_java_ret_message, and hears back through call_cpp_back.
 */
public abstract class WJUtils {
    // Codes answered here, for hooks that only the base reaches.
    private static final int ACTION_EXIT_GAME = 1;
    private static final int ACTION_MORE_GAMES = 2;
    private static final int ACTION_REQUEST_IAP = 3;
    private static final int ACTION_FINISH_IAP = 4;
    private static final int ACTION_RETRY_IAP = 5;

    /**
     * Each start replaces instance and handler, so the most recently started object receives every
     * engine call.
     */
    private static WJUtils instance;
    private static Handler handler;

    protected Activity activityObj;
    protected WJUtilsInterface activityInterface;

    public void start(WJUtilsInterface in) {
        activityInterface = in;
        activityObj = in.getActivity();
        instance = this;
        // When onHandleMessage returns false, the Handler falls back to its own handleMessage.
        handler = new Handler(Looper.getMainLooper(), this::onHandleMessage);
        OpenUDID_manager.sync(activityObj);
        // Called last, after the fields and static entries are in place, so the subclass hook can
        // use them.
        onActivityCreate();
    }

    public Activity getActivity() {
        return activityObj;
    }

    /**
     * The application's manifest meta-data value, or null when it is missing.
     */
    public static String getMetaData(String name) {
        try {
            // Needs start to have run, since instance is null before that.
            Context context = instance.activityObj;
            Bundle metaData = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.getString(name);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static int dip2px(Context context, float dp) {
        // Rounds half up for positive values: 33 dp at density 1.5 is 49.5 + 0.5 = 50 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int px2dip(Context context, float px) {
        // 100 px at density 1.5 is 66.7 + 0.5, truncated to 67 dp.
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * The engine's way in for actions: handled later on the main thread by onHandleMessage.
     */
    public static void call_java_message(int action, String param) {
        Message msg = handler.obtainMessage(action);
        Bundle data = new Bundle();
        data.putString("param", param);
        msg.setData(data);
        // Returns before the action runs; queued actions run in the order sent.
        handler.sendMessage(msg);
    }

    /**
     * The engine's way in for queries: answered at once.
     */
    public static String call_java_ret_message(int action, String param) {
        return instance.onHandleRetStringMessage(action, param);
    }

    public void call_cpp_back(int result, String msg, int code) {
        // The line is logged before the native call; the tests read these lines, such as
        // call_cpp_back(1,GPA.1,130), as the events the engine gets.
        WJLog.LOGD("call_cpp_back(" + result + "," + msg + "," + code + ")");
        native_call_cpp_back(result, msg, code);
    }

    private static native void native_call_cpp_back(int result, String msg, int code);

    protected boolean onHandleMessage(Message msg) {
        String param = msg.getData().getString("param");
        switch (msg.what) {
            // In the base, finishing and retrying purchases do nothing unless a subclass overrides
            // them.
            case ACTION_REQUEST_IAP:
                requestIap(param);
                return true;
            case ACTION_FINISH_IAP:
                finishIapTransaction(param);
                return true;
            case ACTION_RETRY_IAP:
                retryIapPurchase();
                return true;
            case ACTION_MORE_GAMES:
                String url = getPlatformMoreGameUrl();
                // A null URL opens nothing, but the action still counts as handled.
                if (url != null) {
                    activityObj.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                return true;
            case ACTION_EXIT_GAME:
                // When canExitGame says no, the activity stays open.
                if (canExitGame()) {
                    activityObj.finish();
                }
                return true;
            default:
                // Unknown codes are logged as "Unhandled message <code>", which the tests look
                // for.
                WJLog.LOGD("Unhandled message " + msg.what);
                return false;
        }
    }

    protected String onHandleRetStringMessage(int cmd, String param) {
        // Every query answers null unless a subclass overrides this.
        return null;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    public void onStart() {
        onActivityStart();
    }

    public void onPause() {
        onActivityPause();
    }

    public void onStop() {
        onActivityStop();
    }

    /**
     * The base ignores all three arguments.
     */
    public void onResume(int splashImageResourceId, long triggerTimeInMs, long checkTimeInMs) {
        onActivityResume();
    }

    protected void finishIapTransaction(String orderid) {}

    protected void retryIapPurchase() {}

    protected abstract String getGAID(Context context);
    public abstract void registerIap();
    protected abstract void requestIap(String item);
    public abstract void unRegisterIap();
    public abstract void extractObbFile();
    protected abstract String getPlatformMoreGameUrl();
    public abstract void registerNotification();
    public abstract String getStoreName();
    public abstract String getPlatformName();
    protected abstract void onActivityCreate();
    protected abstract void onActivityStart();
    protected abstract void onActivityStop();
    protected abstract void onActivityPause();
    protected abstract void onActivityResume();
    protected abstract boolean canExitGame();
}
