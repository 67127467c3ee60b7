/*
 * A concrete push handler that adds nothing to PushHandlerBase.
 */
package app.push.handler;

public class PushHandler extends PushHandlerBase {
}
