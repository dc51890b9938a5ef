package unnamed;

/** The device the user tapped, or a single file picked to be scanned like one. */
public final class DeviceSelection {
    /**
     * Both fields are fixed; a new selection needs a new object.
     */
    public final String device;
    public final String mount;

    public DeviceSelection(String device, String mount) {
        this.device = device;
        this.mount = mount;
    }
}
