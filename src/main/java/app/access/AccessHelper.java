/*
 * Empty interface with no members; DateHelper in this package implements it.
 */
package app.access;

public interface AccessHelper {
}
