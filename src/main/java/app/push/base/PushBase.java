/*
 * Declares an empty public class with no fields or methods.
 */
package app.push.base;

public class PushBase {
}
