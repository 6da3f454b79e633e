/*
 * Phone entity extended with a message body, subject and timestamp, created through
 * createMsgEntity.
 */
package com.oppo.blacklist.detect;

/**
 * 
 * The PhoneEntity of MsgEntry
 * 
 */
public class MsgEntity extends PhoneEntity {
    /**
     * The detectors check this text, and deal writes it into the log.
     */
    public String body;

    public long date;

    public String subject;

    public static MsgEntity createMsgEntity(String number, String body,
            String subject, long date) {
        MsgEntity entity = new MsgEntity();
        entity.body = body;
        entity.date = date;
        entity.mPhoneNumber = number;
        entity.subject = subject;
        return entity;
    }

    @Override
    public String toString() {
        // Produces, for example, "body:hi;date:5;number:123;sub:null" when the subject is null.
        StringBuilder sb = new StringBuilder();
        sb.append("body:" + body).append(";");
        sb.append("date:" + date).append(";");
        sb.append("number:" + mPhoneNumber).append(";");
        sb.append("sub:" + subject);

        return sb.toString();
    }
}
