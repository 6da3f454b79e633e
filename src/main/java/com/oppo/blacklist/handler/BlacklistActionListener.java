/*
 * Callbacks a blacklist screen implements so a selection handler can read the info for the current
 * row, delete or recover an entry, requery, and update its menu and selection map.
 */
package com.oppo.blacklist.handler;

import java.util.HashMap;

public interface BlacklistActionListener {
    public int delete(BlacklistItemDeleteInfo deleteInfo);

    public BlacklistItemDeleteInfo getBlacklistItemDeleteInfo();

    public void recoverRecord(BlacklistItemDeleteInfo deleteInfo);

    public void startQuery();
    
    public void setCheckBoxState(HashMap<BlacklistItemDeleteInfo, Boolean> checkbox);
    
    public void updateOppoOptionMenuBar(int checkCount);
    
    public void setCanInvalidate(boolean canInvalidate);
}
