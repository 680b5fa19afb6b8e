package com.fenvabex.game;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;
import java.util.stream.Collectors;

import org.robolectric.shadows.ShadowLog;

import wj.utils.WJUtils;

/**
 * Plays the engine's part: sends codes through WJUtils' two entries and reads back the events
 * that call_cpp_back logs on their way to the engine.
 */
final class Engine {
    static void send(int action, String param) {
        WJUtils.call_java_message(action, param);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String ask(int action) {
        return WJUtils.call_java_ret_message(action, "");
    }

    static List<String> events() {
        return ShadowLog.getLogsForTag("WJLog").stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith("call_cpp_back(")).collect(Collectors.toList());
    }
}
