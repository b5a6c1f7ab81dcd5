/*
 * Plain holder for one feedback chat message: a date string, its text, and an int type that picks
 * the side it is drawn on (1 left, 2 right). Nothing checks type, and an unset type stays 0.
 */
package com.zalvavex.powerplate.bean;

/** 反馈对话中的一条消息；type 1 为客服回复（左），2 为用户留言（右） */
public class Feedbackdata {
    private String date;
    private String content;
    private int type;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
