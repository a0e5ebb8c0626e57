package app.base.core.device;

/**
 * Listener that the floating panel hands to its device list adapter.
 */
public interface DeviceListener {
}
