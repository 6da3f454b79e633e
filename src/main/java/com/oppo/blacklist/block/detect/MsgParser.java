package com.oppo.blacklist.block.detect;

import android.content.Intent;

/**
 * Message 信息类提取
 *
 */
public interface MsgParser {
    /**
     * 从intent中包含的信息，提取出MsgEntity
     */
    MsgEntity parse(Intent intent);
}
