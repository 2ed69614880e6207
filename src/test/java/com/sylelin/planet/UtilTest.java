/*
 * Checks the Util helpers: bitmap to PNG bytes with optional recycling, thumbnails that either fit
 * inside a size or are cropped to it, reading a byte range from a file, and reading a stream or an
 * HTTP page into bytes. Files live in a JUnit temporary folder, and the page is served by a JDK
 * HttpServer on a free port.
 */
package com.sylelin.planet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import junit.framework.AssertionFailedError;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void bmpToByteArrayGivesPngAndRecyclesOnlyWhenAsked() {
        Bitmap kept = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        byte[] png = Util.bmpToByteArray(kept, false);
        // The first four bytes are the PNG signature, and decoding the bytes gives back the
        // 30-pixel width.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        assertEquals(30, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
        assertFalse(kept.isRecycled());
        // Only passing true recycles the source bitmap.
        Util.bmpToByteArray(kept, true);
        assertTrue(kept.isRecycled());
    }

    @Test
    public void extractThumbNailFitsOrCrops() throws Exception {
        File file = folder.newFile("picture.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(800, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // For an 800x1000 picture, fitting inside height 80 and width 200 scales by min(80/1000,
        // 200/800) = 0.08, which gives 64x80.
        Bitmap fit = Util.extractThumbNail(file.getPath(), 80, 200, false);
        assertEquals(Arrays.asList(64, 80), Arrays.asList(fit.getWidth(), fit.getHeight()));
        // Cropping gives exactly 200 wide by 80 high.
        Bitmap crop = Util.extractThumbNail(file.getPath(), 80, 200, true);
        assertEquals(Arrays.asList(200, 80), Arrays.asList(crop.getWidth(), crop.getHeight()));
        // An empty path, or a zero size with crop, fails a JUnit assertion instead of returning a
        // bitmap.
        assertThrows(AssertionFailedError.class, () -> Util.extractThumbNail("", 80, 200, false));
        assertThrows(AssertionFailedError.class, () -> Util.extractThumbNail(file.getPath(), 0, 200, true));
    }

    @Test
    public void readFromFileGivesTheRangeOrNull() throws Exception {
        // Each byte equals its index, so any range is easy to compare.
        byte[] data = new byte[100];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        String path = Files.write(folder.newFile().toPath(), data).toString();
        // Offset 10 with length 5 gives bytes 10 to 14, and length -1 reads the whole file.
        assertArrayEquals(Arrays.copyOfRange(data, 10, 15), Util.readFromFile(path, 10, 5));
        assertArrayEquals(data, Util.readFromFile(path, 0, -1));
        // A missing file, a negative offset or a range past the end (90 + 20 > 100) each give
        // null.
        assertNull(Util.readFromFile(path + ".missing", 0, -1));
        assertNull(Util.readFromFile(path, -1, 5));
        assertNull(Util.readFromFile(path, 90, 20));
    }

    @Test
    public void streamsAndPagesGiveTheirBytes() throws Exception {
        byte[] page = "<html>page</html>".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(page, Util.inputStreamToByte(new ByteArrayInputStream(page)));
        // Port 0 takes any free port, which is read back from getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/page");
            // Only /page answers 200 with the body; any other path gets 404, and -1 means no body
            // is sent.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? page.length : -1);
            if (found) {
                exchange.getResponseBody().write(page);
            }
            exchange.close();
        });
        server.start();
        try {
            String base = "http://localhost:" + server.getAddress().getPort();
            assertArrayEquals(page, Util.getHtmlByteArray(base + "/page"));
            // A 404 page gives null.
            assertNull(Util.getHtmlByteArray(base + "/missing"));
        } finally {
            server.stop(0);
        }
    }
}
