/*
 * Tests PhotoModel through ModuleHost, and tests ProgressHandler on its own. The first test serves
 * generated PNGs from a local HTTP server and opens two of them. It then moves to the second page,
 * taps the button labelled 查看原图 and checks the lines ModuleHost collected in output: a percentage
 * first, then the button showing 已完成 and going away, then the loaded image's size. The second test
 * feeds ProgressHandler hand-made messages and uses the Pages subclass to hold the page-change
 * listener, so it can change the current page without swiping.
 */
package com.uzmap.pkg.uzmodules.photoBrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Message;
import android.widget.Button;

import com.melnerel.keyi.host.ModuleHost;
import com.sun.net.httpserver.HttpServer;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzmodules.photoBrowser.progress.ProgressHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhotoModelTest {

    @Test
    public void lookSourceShowsProgressThenTheOriginal() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build base; a
        // backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A path containing "two" gets a 300-pixel-wide image and any other path gets 20, so
            // the final "image 300x200" shows that the second URL was loaded.
            int width = exchange.getRequestURI().getPath().contains("two") ? 300 : 20;
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            BufferedImage image = new BufferedImage(width, 200, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < 200; y++) {
                    // Pixel colours change across the whole image, so the PNG does not shrink to a
                    // few bytes when compressed.
                    image.setRGB(x, y, x * 7919 + y * 104729);
                }
            }
            ImageIO.write(image, "png", png);
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            ModuleHost host = new ModuleHost();
            host.step("PhotoModel.open {\"images\":[\"" + base + "/one.png\",\"" + base + "/two.png\"]}");
            host.step("PhotoModel.setIndex {\"index\":1}");
            host.step("tap 查看原图");
            List<String> out = host.output;
            // The first line must be a percentage such as "shows: 42 %", so progress was shown
            // before completion; on failure the message prints the whole output.
            assertTrue(out.toString(), out.get(0).matches("shows: \\d+ %"));
            // The second-to-last line is the button reporting completion and hiding itself, and
            // the last line is the decoded image's size.
            assertEquals("shows: 已完成 (gone)", out.get(out.size() - 2));
            assertEquals("image 300x200", out.get(out.size() - 1));
        } finally {
            // stop(0) closes the server at once without waiting for open exchanges, and the
            // finally block runs it even when an assertion fails.
            server.stop(0);
        }
    }

    /** Keeps the listener ProgressHandler registers, so a test can turn the pages. */
    static class Pages extends PhotoModel {
        OnPageSelectedPosition listener;

        Pages() {
            super(new UZWebView(Robolectric.buildActivity(Activity.class).setup().get()));
        }

        @Override
        public void setOnPageSelectedPositionListener(OnPageSelectedPosition listener) {
            // Stores the listener instead of passing it on to PhotoModel, so the test calls
            // onPageSelectedPosition by hand.
            this.listener = listener;
        }
    }

    /**
     * Tags the button with the page the download belongs to, then sends message 1 with arg1 as the
     * bytes read and arg2 as a total of 200; for example, 100 read gives 50 %.
     */
    private static void progress(ProgressHandler handler, Button button, int page, int read) {
        button.setTag(page);
        handler.handleMessage(Message.obtain(handler, 1, read, 200));
    }

    @Test
    public void progressHandlerRules() {
        Pages pages = new Pages();
        Button button = new Button(pages.getContext());
        button.setText("查看原图");
        ProgressHandler handler = new ProgressHandler(pages, button);

        // No page has been selected yet, so page 0's 50 % leaves the button unchanged and no
        // percent is stored for page 0.
        progress(handler, button, 0, 100);
        assertEquals("查看原图", button.getText().toString());
        assertEquals(-1, handler.getPercentById(0));

        // With page 1 current, its 60 of 200 shows as 30 %, while page 0's 150 of 200 is only
        // stored as 75 and does not touch the button.
        pages.listener.onPageSelectedPosition(1);
        progress(handler, button, 1, 60);
        assertEquals("30 %", button.getText().toString());
        progress(handler, button, 0, 150);
        assertEquals("30 %", button.getText().toString());
        assertEquals(75, handler.getPercentById(0));

        // Reading all 200 bytes finishes page 1: the button reads 已完成 and the percent stored for
        // it goes back to -1.
        progress(handler, button, 1, 200);
        assertEquals("已完成", button.getText().toString());
        assertEquals(-1, handler.getPercentById(1));
    }
}
