/*
 * Shows the current account's rights. Each of the three permission rows is set to "allowed" when
 * its account flag is on and otherwise keeps the text from the layout. The video row shows the
 * entry of the video_size_p2p string array that matches the account's maximum video size.
 */
package com.pelnerio.norlevan.screen;

import android.os.Bundle;
import android.widget.TextView;

import com.pelnerio.facepro.R;

import app.settings.UserAccount;

public class ScreenUserRights extends BaseScreen {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.user_rights);
        setContentView(R.layout.screen_user_rights);
        bindRights();
    }

    void bindRights() {
        UserAccount userAccount = UserAccount.getInstance();
        TextView tvRight;
        tvRight = (TextView) findViewById(R.id.rightsCreateMeeting);
        if (userAccount.isMcuEnabled()) {
            tvRight.setText(R.string.allowed);
        }
        tvRight = (TextView) findViewById(R.id.rightsCallOther);
        if (userAccount.isP2PEnabled()) {
            tvRight.setText(R.string.allowed);
        }
        tvRight = (TextView) findViewById(R.id.rightsViewInspection);
        if (userAccount.isInspectingEnabled()) {
            tvRight.setText(R.string.allowed);
        }
        tvRight = (TextView) findViewById(R.id.rightsVideoResolution);
        // Mapping of maximum size to array index: "8k" gives 7, "4k" and "2k" give 6, "1080" gives
        // 5, "720" gives 4, and "sd" gives 3. Any other value, null included, leaves videoResStr
        // null and so sets that text on the row. The array needs at least eight entries for the
        // "8k" case.
        String[] videoRes = getResources().getStringArray(R.array.video_size_p2p);
        String accRes = UserAccount.getInstance().getMaxVideoSize();
        String videoResStr = null;
        if ("8k".equals(accRes)) {
            videoResStr = videoRes[7];
        } else if ("4k".equals(accRes)) {
            videoResStr = videoRes[6];
        } else if ("2k".equals(accRes)) {
            videoResStr = videoRes[6];
        } else if ("1080".equals(accRes)) {
            videoResStr = videoRes[5];
        } else if ("720".equals(accRes)) {
            videoResStr = videoRes[4];
        } else if ("sd".equals(accRes)) {
            videoResStr = videoRes[3];
        }
        tvRight.setText(videoResStr);
    }
}
