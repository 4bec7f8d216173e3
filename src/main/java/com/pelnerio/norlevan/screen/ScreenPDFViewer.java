package com.pelnerio.norlevan.screen;

import android.os.Bundle;
import android.text.TextUtils;

import com.pdfview.PDFView;
import com.pelnerio.facepro.R;

import java.io.File;

/**
 * Shows a PDF: the app asset named by "asset_name" (the privacy policy) or the file at
 * "file_path" (an attachment), under the "screen_title" extra when one is given.
 */
public class ScreenPDFViewer extends BaseScreen {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_pdf_viewer);
        String title = getIntent().getStringExtra("screen_title");
        String assetName = getIntent().getStringExtra("asset_name");
        String filePath = getIntent().getStringExtra("file_path");
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        } else if (!TextUtils.isEmpty(filePath)) {
            setTitle(new File(filePath).getName());
        }
        PDFView pdfView = findViewById(R.id.pdfView);
        if (!TextUtils.isEmpty(assetName)) {
            pdfView.fromAsset(assetName).show();
        } else if (!TextUtils.isEmpty(filePath)) {
            pdfView.fromFile(new File(filePath)).show();
        } else {
            finish();
        }
    }
}
