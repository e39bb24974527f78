/*
 * Callbacks for QR work: generated code and logo bitmaps, scan results as text or a key-value map,
 * and scan failures.
 */
package pelnoto.com.pelnoto_shared.interfaces;

import android.graphics.Bitmap;

import java.util.HashMap;

public interface QRCodeInterface {
    void onQRCodeTaskCompleted(Bitmap qrCodeBitMap, Bitmap logoBitMap);
    void onQRCodeScanCompleted(String qrCode);
    void onQRCodeScanCompleted(HashMap<String, String> qrCodeData);
    void onQRCodeScanFailed(String message);
}
