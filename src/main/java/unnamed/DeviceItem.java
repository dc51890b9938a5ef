package unnamed;

/** A storage device or partition that the enumeration found. */
public final class DeviceItem {
    /** The name shown to the user: the device node, with its mount point when it has one. */
    public String name;
    public long size;
    /** The device node: /dev/block/NAME on a phone, else /dev/NAME. */
    public String device;
    /**
     * Empty rather than null until set.
     */
    public String mount = "";
    public String fsType = "";
}
