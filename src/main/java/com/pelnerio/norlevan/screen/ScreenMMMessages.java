package com.pelnerio.norlevan.screen;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.pelnerio.facepro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.norlevan.ngn.model.NgnHistorySMSEvent;

import app.util.UiHelper;

/**
 * The media of a conversation (the chat screen hands its events over in sharedEvents): photos,
 * videos, voice messages and files, by name; one that is on the device opens in a viewer app.
 */
public class ScreenMMMessages extends BaseScreen {

    public static List sharedEvents;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_simple_list);
        ((TextView) findViewById(R.id.tvHeader)).setText(R.string.view_media_files);
        final List<NgnHistorySMSEvent> media = new ArrayList<>();
        List<String> names = new ArrayList<>();
        if (sharedEvents != null) {
            for (Object item : sharedEvents) {
                NgnHistorySMSEvent event = (NgnHistorySMSEvent) item;
                int type = event.getImType();
                if (type == 2 || type == 3 || type == 4 || type == 10) {
                    media.add(event);
                    names.add(TextUtils.isEmpty(event.getFileName()) ? event.getUniqueId() : event.getFileName());
                }
            }
        }
        ListView list = findViewById(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            NgnHistorySMSEvent event = media.get(position);
            String path = event.getLocalPath();
            if (TextUtils.isEmpty(path) || !new File(path).exists()) {
                return;
            }
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(path));
            Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, UiHelper.guessMimeType(this, path))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }
        });
    }
}
