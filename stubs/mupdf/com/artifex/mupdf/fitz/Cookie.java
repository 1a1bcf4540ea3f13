package com.artifex.mupdf.fitz;

/**
 * Stand-in for MuPDF's Cookie (com.artifex.mupdf.fitz), the render-progress token of MuPDF, a native
 * PDF renderer that no registry here serves. The project only creates one and hands it to
 * MuPDFCore.drawPage, which does its work with Apache PDFBox and needs nothing from it.
 */
public class Cookie {

    public Cookie() {
    }
}
