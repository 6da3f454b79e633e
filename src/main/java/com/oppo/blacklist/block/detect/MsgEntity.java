package com.oppo.blacklist.block.detect;

/**
 * 短消息信息
 *
 *
 */
public class MsgEntity extends PhoneEntity {
    public String body;
    public long date;
    public String subject;
    
    public static MsgEntity createMsgEntity(String number, String body, String subject, long date) {
        MsgEntity msgEntity = new MsgEntity();
        
        msgEntity.body = body;
        msgEntity.date = date;
        msgEntity.mPhoneNumber = number;
        msgEntity.subject = subject;
        
        return msgEntity;
    }
    
    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        
        // The output includes the message body and number, so logging this writes message content
        // to the log.
        sb.append("body:").append(body).
           append(";").append("date:").append(date).
           append(";").append("number:").append(mPhoneNumber).
           append(";").append("sub:").append(subject);
        
        return sb.toString();
    }
}
