package com.oppo.blacklist.detect;

import android.content.Intent;

/**
 * Converts a received intent into a message entity for detection.
 */
public interface MsgParser {

    MsgEntity parse(Intent intent);
}
