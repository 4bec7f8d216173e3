package com.pelnerio.norlevan.screen;

import android.os.Bundle;
import android.text.TextUtils;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.screen.fragment.RemoteFileFragment;

/**
 * The documents of the account's file server in RemoteFileFragment: all of them, or with a
 * "memo_id" extra (a documents link) only that memo's files.
 */
public class ScreenRemoteFileManager extends BaseScreen {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.screen_remote_files);
        setContentView(R.layout.screen_fragment_host);
        if (savedInstanceState == null) {
            RemoteFileFragment fragment = new RemoteFileFragment();
            String memoId = getIntent().getStringExtra("memo_id");
            if (!TextUtils.isEmpty(memoId)) {
                Bundle args = new Bundle();
                args.putString("memo_id", memoId);
                fragment.setArguments(args);
            }
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .commit();
        }
    }
}
