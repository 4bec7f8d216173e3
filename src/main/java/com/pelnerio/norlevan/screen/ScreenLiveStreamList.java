package com.pelnerio.norlevan.screen;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.pelnerio.facepro.R;
import com.pelnerio.molive.SampleVideoActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Live streams to watch: a stream address typed in, and the ones watched before (kept in the default
 * preferences); each plays in the app's stream player, SampleVideoActivity.
 */
public class ScreenLiveStreamList extends BaseScreen {
    private static final String KEY_STREAMS = "LIVE_STREAM_LIST";

    private final List<String> streams = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.screen_live_streams);
        setContentView(R.layout.screen_live_stream_list);
        String saved = preferences().getString(KEY_STREAMS, "");
        if (!TextUtils.isEmpty(saved)) {
            streams.addAll(Arrays.asList(saved.split("\n")));
        }
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, streams);
        ListView list = findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> play(streams.get(position)));
        EditText urlInput = findViewById(R.id.etStreamUrl);
        findViewById(R.id.btPlay).setOnClickListener(v -> {
            String url = urlInput.getText().toString().trim();
            if (!TextUtils.isEmpty(url)) {
                play(url);
            }
        });
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }

    private void play(String url) {
        streams.remove(url);
        streams.add(0, url);
        adapter.notifyDataSetChanged();
        preferences().edit().putString(KEY_STREAMS, TextUtils.join("\n", streams)).apply();
        Intent intent = new Intent(this, SampleVideoActivity.class);
        intent.putExtra("URL", url);
        startActivity(intent);
    }
}
