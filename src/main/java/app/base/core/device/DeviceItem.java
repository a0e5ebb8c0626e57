package app.base.core.device;

/**
 * One member of the receiver's central-control session (the floating panel's rows), keyed by the
 * last two octets of its address.
 */
public class DeviceItem {

    public int ip3;
    public int ip4;
    public String name;
    public int deviceType;
    public int playStatus;
    public int lockStatus;
    public int hostStatus;
    /** Position in the panel's list. */
    public int queueIndex;
    public int lookState;
    public int lookMode;
    public int lookVisibility;
    public int disconnectStatus;

    public DeviceItem(int ip3, int ip4) {
        this.ip3 = ip3;
        this.ip4 = ip4;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "DeviceItem{" + ip3 + "_" + ip4 + ", name=" + name + ", queueIndex=" + queueIndex
                + ", playStatus=" + playStatus + ", lockStatus=" + lockStatus + ", hostStatus=" + hostStatus + "}";
    }
}
