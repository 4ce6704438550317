package app.credential;

/**
 * Static client metadata: version 1 on the "android" platform.
 */
public abstract class ClientInfo {
    public final int version;
    public final String platform;

    /**
     * Every instance has version 1 and platform "android".
     */
    public ClientInfo() {
        this.version = 1;
        this.platform = "android";
    }
}
