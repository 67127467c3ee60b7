/*
 * Empty class with no fields or methods.
 */
package com.obnomex.pdf;

public class PdfPlaceholder {
}
