package com.pelnerio.norlevan.screen;

import android.os.Bundle;
import android.widget.CheckBox;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.service.ChatSettings;

/**
 * Burn after reading for one chat (extra "jid"): while on, the messages sent there are deleted
 * once the receiver has read them.
 */
public class ScreenBurnMessageSettings extends BaseScreen {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_burn_message_settings);
        final String jid = getIntent().getStringExtra("jid");
        final ChatSettings settings = ChatSettings.getInstance();
        CheckBox burn = findViewById(R.id.cbBurnMessage);
        burn.setChecked(settings.isBurn(jid));
        burn.setOnCheckedChangeListener((button, checked) -> {
            if (checked) {
                settings.addBurn(jid, true);
            } else {
                settings.removeBurn(jid, true);
            }
        });
    }
}
