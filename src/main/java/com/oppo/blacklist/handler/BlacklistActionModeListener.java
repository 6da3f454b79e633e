/*
 * Callbacks for entering action mode and updating the menu.
 */
package com.oppo.blacklist.handler;

public interface BlacklistActionModeListener {
    public void onActionMode();

    public void onMenuUpdate();
}
