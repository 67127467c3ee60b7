/*
 * Declares a DeviceRegistry subclass that adds no members.
 */
package app.p4p.device;

public class DefaultSyncTask extends DeviceRegistry {

}
