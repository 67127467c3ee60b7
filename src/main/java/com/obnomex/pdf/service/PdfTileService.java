/*
 * Runs PdfService unchanged, and its class name prefixes every socket name it creates.
 */
package com.obnomex.pdf.service;

public class PdfTileService extends PdfService {
}
