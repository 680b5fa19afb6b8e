/*
 * Lets WJUtils.start obtain the activity it drives from its host.
 */
package wj.utils;

import android.app.Activity;

public interface WJUtilsInterface {
    Activity getActivity();
}
