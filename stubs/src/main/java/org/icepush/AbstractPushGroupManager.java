/*
 * Stand-in for the push framework's AbstractPushGroupManager: the base of every push group manager.
 */
package org.icepush;

public abstract class AbstractPushGroupManager implements InternalPushGroupManager, PushGroupManager {
}
