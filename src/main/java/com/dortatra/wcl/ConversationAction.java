/*
 * Holds one recorded action on a conversation: its ids, history timestamp, conversation
 * identifier, an integer action type and string parameters. The constructor is private, so no
 * other class can create one with new; fields start at zero, the current time, an empty
 * ConversationId or an empty list.
 */
package com.dortatra.wcl;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ConversationAction {

    public static final int ACTION_CHATBOT_ALIAS_CHANGED = 0;

    @Retention(RetentionPolicy.SOURCE)
    public @interface ActionType {
    }

    protected int id = 0;
    protected int accId = 0;
    protected Date historyTimestamp = new Date();
    protected ConversationId conversationId = new ConversationId();
    protected int actionType = 0;
    protected List<String> actionParams = new ArrayList<>();

    private ConversationAction()
    {}

    public int getId() { return id; }
    public int getAccId() { return accId; }
    public ConversationId getConversationId() { return conversationId; }
    public Date getHistoryTimestamp() { return historyTimestamp; }
    public int getActionType() {return actionType;}
    /**
     * Returns the list itself, so changes made through it alter this action.
     */
    public List<String> getActionParams() {return actionParams;}
};
