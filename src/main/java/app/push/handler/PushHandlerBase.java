/*
 * An abstract class with no members, extended by PushHandler.
 */
package app.push.handler;

public abstract class PushHandlerBase {
}
