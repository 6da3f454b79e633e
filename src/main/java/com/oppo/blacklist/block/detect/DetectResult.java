package com.oppo.blacklist.block.detect;

import android.content.Intent;

/**
 * 包含信息检测后的结果，如：是否有被拦截。
 *
 */
public abstract class DetectResult {    
    /**
     * 构建一个通知信息，当有新的被拦截的信息时，通知用户。
     *
     * @return 返回Intent对象，用来当用户在点击查看通知时，UI上需要展示的信息
     */
    public abstract Intent getIntent();

    /**
     * 当有新的被拦截的信息产生时，返回一段描述文字。
     */
    public abstract String getDescribe();

    /**
     * 当有新的被拦截的信息产生时，返回一个标题。
     */
    public abstract String getTitle();

    /**
     * 去处理检测结果，如：将消息插入拦截记录数据库等
     *
     * @param simId sim卡id
     * @return true：因为检测结果被处理了变成一条新的孤立结果，该孤立结果可以通知给用户知晓
     * false：该检测结果被处理之后不会变成一条新的孤立结果
     */
    public abstract boolean deal(int simId);

    /**
     * 该检测结果是否是一组新的Record，如果是，将在通知面板提示用户有新的黑名单信息到达。
     *
     * @return 是否是一组新的Record
     */
    public boolean isResultIsolated() {
        // Defaults to true, so a subclass that does not override this always triggers a
        // notification once it is passed to NotifyListener.
        return true;
    }
}
