package com.pelnerio.norlevan.screen;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.pelnerio.facepro.R;

/**
 * The QR code scanner that IntentIntegrator opens: the scanner's view in the app's screen_capture_qr layout,
 * under its crop frame.
 */
public class ScreenCaptureQR extends CaptureActivity {
    @Override
    protected DecoratedBarcodeView initializeContent() {
        setContentView(R.layout.screen_capture_qr);
        return findViewById(R.id.zxing_barcode_scanner);
    }
}
