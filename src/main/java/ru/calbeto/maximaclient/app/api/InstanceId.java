/*
 * Plain holder for a host, a port, a status text and an active flag; the three-argument
 * constructor sets status to an empty string.
 */
package ru.calbeto.maximaclient.app.api;

public final class InstanceId {
    public boolean active;
    public int port;
    public String host;
    public String status;

    public InstanceId(int port, String host, boolean active) {
        this(port,host,"",active);
    }

    public InstanceId(int port, String host, String status, boolean active) {
        this.port = port;
        this.host = host;
        this.status = status;
        this.active = active;
    }
}
