package com.weltario.extremspeedup.http.model;

/**
 * 连接自选线路 (/api/client/v1/nodes/customize_connect)，返回与连接节点类型相同
 */
public class SelectedLinesServerConnectResponse extends ServerConnectSecondResponsev2 {
}
