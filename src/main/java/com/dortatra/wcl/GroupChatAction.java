/*
 * Holds one recorded action on a group chat: the chat's id and URI, the action kind, its string
 * parameters and a history timestamp. The only constructor is private and fills in defaults. The
 * class offers getters only, so its protected fields are the only way values get set.
 */
package com.dortatra.wcl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GroupChatAction
{
    protected int id;
    protected Date historyTimestamp;

    protected int gcId;
    protected URI gcUri;
    protected ActionType actionType;
    protected List<String> actionParams;

    public enum ActionType
    {
        PARTICIPANT_ADDED,
        PARTICIPANT_INVITED,
        PARTICIPANT_LEFT,
        REINVITED_BACK,
        ;

        /**
         * Maps 0 to 3 to the constants in declaration order. Any other value gives null without
         * being reported, unlike the enums in GroupChatInfo.
         */
        private static ActionType fromInt(int i)
        {
            switch (i)
            {
                case 0: return PARTICIPANT_ADDED;
                case 1: return PARTICIPANT_INVITED;
                case 2: return PARTICIPANT_LEFT;
                case 3: return REINVITED_BACK;
            }
            return null;
        }
    }

    /**
     * Sets defaults: zero ids, an empty URI, the current time, PARTICIPANT_ADDED and an empty
     * list, so a new instance returns no nulls from its getters.
     */
    private GroupChatAction()
    {
        id = 0;
        gcId = 0;
        gcUri = new URI();
        historyTimestamp = new Date();
        actionType = ActionType.PARTICIPANT_ADDED;
        actionParams =  new ArrayList<String>();
    }

    public int getId() { return id; }
    public int getGroupChatId() { return gcId; }
    public URI getGroupChatUri() { return gcUri; }
    public Date getHistoryTimestamp() { return historyTimestamp; }
    public ActionType getActionType() { return actionType; }
    public List<String> getActionParams() { return actionParams; }
}
