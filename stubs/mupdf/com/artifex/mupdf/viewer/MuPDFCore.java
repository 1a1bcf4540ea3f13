// Stand-in for MuPDF, a native PDF renderer no registry here serves: Apache PDFBox does the work (see the class comment).
package com.artifex.mupdf.viewer;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.artifex.mupdf.fitz.Cookie;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

/**
 * Stand-in for MuPDF's viewer core (com.artifex.mupdf.viewer.MuPDFCore). MuPDF is a native PDF
 * renderer that no registry here serves; this class does the work with Apache PDFBox, which renders
 * through java.awt (so it runs on a JVM, e.g. under Robolectric, not on a device).
 * A document locked by a user password opens locked: needsPassword() is true and it has no pages
 * until authenticatePassword() is given the right password.
 * Methods touching the document are synchronized, as page views, thumbnails and the UI share one core.
 */
public class MuPDFCore {

    static {
        System.setProperty("java.awt.headless", "true");
    }

    private File file;
    private byte[] buffer;
    private PDDocument doc;
    private PDFRenderer renderer;
    private boolean locked;

    public MuPDFCore(String filename) throws Exception {
        file = new File(filename);
        open("");
    }

    /** magic is the type hint of the buffer ("application/pdf"); only PDF is read. */
    public MuPDFCore(byte[] buffer, String magic) throws Exception {
        this.buffer = buffer;
        open("");
    }

    private void open(String password) throws IOException {
        try {
            PDDocument d = file != null ? Loader.loadPDF(file, password) : Loader.loadPDF(buffer, password);
            if (doc != null) doc.close();
            doc = d;
            renderer = new PDFRenderer(d);
            locked = false;
        } catch (InvalidPasswordException e) {
            locked = true;
        }
    }

    public synchronized int countPages() {
        return doc != null ? doc.getNumberOfPages() : 0;
    }

    /** Page size in PDF points after the page's rotation; out-of-range numbers take the nearest page. */
    public synchronized PointF getPageSize(int page) {
        if (doc == null || doc.getNumberOfPages() == 0) {
            // No open document (locked or destroyed): a US Letter page, so callers can still divide by it.
            return new PointF(612, 792);
        }
        PDPage p = doc.getPage(Math.max(0, Math.min(page, doc.getNumberOfPages() - 1)));
        PDRectangle box = p.getCropBox();
        if (p.getRotation() % 180 != 0) return new PointF(box.getHeight(), box.getWidth());
        return new PointF(box.getWidth(), box.getHeight());
    }

    /**
     * Renders the page scaled to pageW x pageH pixels and copies its patch (patchX, patchY,
     * patchW x patchH) into bm at (0, 0), white under the page. Does nothing once the document is
     * closed or for a page it does not have.
     */
    public synchronized void drawPage(Bitmap bm, int page, int pageW, int pageH,
                                      int patchX, int patchY, int patchW, int patchH, Cookie cookie) {
        if (doc == null || page < 0 || page >= doc.getNumberOfPages() || patchW <= 0 || patchH <= 0) return;
        PointF size = getPageSize(page);
        BufferedImage img = new BufferedImage(patchW, patchH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        try {
            g.setBackground(Color.WHITE);
            g.clearRect(0, 0, patchW, patchH);
            g.translate(-patchX, -patchY);
            renderer.renderPageToGraphics(page, g, pageW / size.x, pageH / size.y);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            g.dispose();
        }
        int w = Math.min(patchW, bm.getWidth());
        int h = Math.min(patchH, bm.getHeight());
        bm.setPixels(img.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h);
    }

    public synchronized boolean needsPassword() {
        return locked;
    }

    /** Opens a locked document with the password; true when the document is (now) open. */
    public synchronized boolean authenticatePassword(String password) {
        if (!locked) return doc != null;
        if (password == null) return false;
        try {
            open(password);
        } catch (IOException e) {
            return false;
        }
        return !locked;
    }

    public synchronized void onDestroy() {
        try {
            if (doc != null) doc.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        doc = null;
        renderer = null;
    }
}
