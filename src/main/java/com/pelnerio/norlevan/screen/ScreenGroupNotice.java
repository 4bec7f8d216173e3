package com.pelnerio.norlevan.screen;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.service.ChatSettings;

import app.dorvoria.RoomInfoCache;

/**
 * A group chat's notice (extra "jid"): shows the room's notice and sends an edited one to the room.
 */
public class ScreenGroupNotice extends BaseScreen {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_group_notice);
        final String jid = getIntent().getStringExtra("jid");
        final EditText notice = findViewById(R.id.etNotice);
        new Thread("notice " + jid) {
            @Override
            public void run() {
                final String text = RoomInfoCache.getInstance().getNoticeOrFetch(jid, true);
                runOnUiThread(() -> notice.setText(text));
            }
        }.start();
        findViewById(R.id.btnSave).setOnClickListener(v -> {
            final String text = notice.getText().toString().trim();
            new Thread("change notice " + jid) {
                @Override
                public void run() {
                    final boolean changed = ChatSettings.getInstance().changeNotice(jid, text, true);
                    runOnUiThread(() -> {
                        if (changed) {
                            finish();
                        } else {
                            Toast.makeText(ScreenGroupNotice.this, R.string.failed, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }.start();
        });
    }
}
