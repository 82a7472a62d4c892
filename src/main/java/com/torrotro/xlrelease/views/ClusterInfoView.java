/*
 * Mutable holder for a cluster's mode, name and port plus one node's id and hostname, filled and
 * read through plain setters and getters.
 */
package com.torrotro.xlrelease.views;

public class ClusterInfoView {
    private String clusterMode;
    private String clusterName;
    /**
     * A boxed Integer, so the port reads as null when unset, where a primitive int would read as
     * zero.
     */
    private Integer clusterPort;
    private String nodeId;
    private String nodeHostname;

    public String getClusterMode() {
        return clusterMode;
    }

    public void setClusterMode(final String clusterMode) {
        this.clusterMode = clusterMode;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(final String clusterName) {
        this.clusterName = clusterName;
    }

    public Integer getClusterPort() {
        return clusterPort;
    }

    public void setClusterPort(final Integer clusterPort) {
        this.clusterPort = clusterPort;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(final String nodeId) {
        this.nodeId = nodeId;
    }

    public String getNodeHostname() {
        return nodeHostname;
    }

    public void setNodeHostname(final String nodeHostname) {
        this.nodeHostname = nodeHostname;
    }
}
