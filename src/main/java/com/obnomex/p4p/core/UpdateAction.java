/*
 * Abstract DispatchableTask subtype that adds no members of its own.
 */
package com.obnomex.p4p.core;

public abstract class UpdateAction extends DispatchableTask {
}
