/*
 * Each constant pairs a title and a message string resource for the inline feed warning.
 * putWarningToView writes them into the two warning text views, and NONE clears both.
 */
package com.syrira.android.presenter;

import android.view.View;
import android.widget.TextView;

import com.syrira.android.phoenix.R;

public enum InlineFeedWarning {
    /**
     * -1 means no text; putWarningToView treats any negative id as empty.
     */
    NONE(-1, -1),
    NO_CONNECTION(R.string.connectivity_off_title, R.string.connectivity_off_message),
    NO_RESULTS(R.string.no_search_result_title, R.string.no_search_result_message);

    public final int titleRes, msgRes;

    InlineFeedWarning(int titleRes, int msgRes) {
        this.titleRes = titleRes;
        this.msgRes = msgRes;
    }

    /**
     * A null root is ignored; otherwise the root must contain both warning text views.
     */
    public void putWarningToView(View root) {
        if (root != null) {
            TextView titleText = (TextView) root.findViewById(R.id.text_warning_title);
            TextView msgText = (TextView) root.findViewById(R.id.text_warning_message);

            if (titleRes < 0) {
                titleText.setText(null);
            } else {
                titleText.setText(titleRes);
            }

            if (msgRes < 0) {
                msgText.setText(null);
            } else {
                msgText.setText(msgRes);
            }
        }
    }
}
