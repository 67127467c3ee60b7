package com.obnomex.pdf.engine;

/**
 * A PdfDocument kept at a path: one PDF file (PDFCore) or a directory with one PDF per page
 * (MultiFileDocument). Its name is that path.
 */
public interface EntryStore extends PdfDocument {

	public String getPath();

	@Override
	public default String getName() {
		return getPath();
	}

}
