/*
 * Checks the scanner module through ModuleHost. A frame without a code gives no answer, and a
 * frame holding a QR code answers openScanner with its text as content. Backing out, or a result
 * carrying another request code, gives no answer.
 */
package com.dorrobex.moduleScanner;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.melnerel.keyi.host.ModuleHost;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScannerModelTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ModuleHost host;
    private File qr;
    private File blank;

    @Before
    public void setUp() throws Exception {
        // Each set matrix cell becomes a black pixel and the rest white. The blank image stays all
        // black, because a new TYPE_INT_RGB image starts zeroed, so it holds no code.
        BitMatrix m = new QRCodeWriter().encode("scan me 42", BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        qr = tmp.newFile("qr.png");
        ImageIO.write(img, "png", qr);
        blank = tmp.newFile("blank.png");
        ImageIO.write(new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB), "png", blank);
        host = new ModuleHost();
        host.step("ScannerModel.openScanner {}");
    }

    @Test
    public void aFrameWithACodeAnswersItsContent() throws Exception {
        host.step("camera " + blank);
        assertEquals(0, host.output.size());
        host.step("camera " + qr);
        assertEquals("[ScannerModel.openScanner success {\"content\":\"scan me 42\"}]", host.output.toString());
    }

    @Test
    public void backingOutOrAForeignRequestCodeAnswersNothing() throws Exception {
        host.step("back");
        // Request code 2 with RESULT_OK and a result extra must still print nothing.
        host.modules.get("ScannerModel").onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("result", "x"));
        assertEquals(0, host.output.size());
    }
}
