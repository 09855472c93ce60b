/*
 * Plain record of one connection log row, with every field public and mutable and no checks on the
 * values.
 */
package com.weltario.extremspeedup.entity;

public class ProxyLogInfo {

    public long  rowId;
    public String host;
    public String ip;
    public int    port;
    public int  proxy;
    /**
     * Held as an int, unlike the long time in LocationInfo, so a caller holding a long value has
     * to cast it down explicitly.
     */
    public int  timestamp;

    public ProxyLogInfo() {
    }

    /**
     * @param rowId     id
     * @param host      域名
     * @param ip        ip
     * @param port      端口
     * @param proxy     判断是否走代理
     * @param timestamp 时间
     */
    public ProxyLogInfo(long rowId, String host, String ip, int port, int proxy, int timestamp) {
        this.rowId = rowId;
        this.host = host;
        this.ip = ip;
        this.port = port;
        this.proxy = proxy;
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        // Labels differ from the field names: rowId prints as _id, proxy as isProxy and timestamp
        // as time.
        return "ProxyLogInfo{" +
                "_id=" + rowId +
                ", host='" + host + '\'' +
                ", ip='" + ip + '\'' +
                ", port=" + port +
                ", isProxy=" + proxy +
                ", time=" + timestamp +
                '}';
    }
}
