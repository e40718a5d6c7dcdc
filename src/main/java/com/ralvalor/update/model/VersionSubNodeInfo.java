package com.ralvalor.update.model;

import java.io.Serializable;

/**
 * 版本信息子节点模型类，VersionParentNodeInfo中版本信息子元素列表的元素
 */
public class VersionSubNodeInfo implements Serializable {
}
