/*
 * Wraps native chatbot operations: changing or querying a bot's alias function state, reading when
 * an alias last changed, reporting a bot and checking a remote blacklist. Most operations return
 * nothing and hand their outcome to a callback interface declared beside them. The two subscribe
 * methods return an EventSubscription, which is the value unsubscribe takes.
 */
package com.dortatra.wcl.api;

import com.dortatra.wcl.ConversationId;
import com.dortatra.wcl.EventSubscription;
import com.dortatra.wcl.HistoryID;
import com.dortatra.wcl.URI;

import java.util.Date;
import java.util.List;

public class ChatbotAPI {

    private COMLib m_comlib;

    /**
     * Package-private, so only code in com.dortatra.wcl.api creates instances.
     */
    ChatbotAPI(COMLib comlib) {
        m_comlib = comlib;
    }

    public interface EventChatbotAliasFunctionChangedCallback{
        void onEventChatbotAliasFunctionChanged(URI botUri, int aliasFunctionState);
    }

    public interface ChatbotOperationCallback{
        void onChatbotOperationFinished(int result);
    }

    public native EventSubscription subscribeBotAliasFunctionStateChanged(EventChatbotAliasFunctionChangedCallback callback);

    public native void setAliasFunctionState(ChatbotOperationCallback cb, URI botUri, int aliasFunctionState);

    public interface AliasFunctionResultCallback{
        void onAliasFunctionResult(int result, int aliasFunctionState);
    }

    public native void getAliasFunctionState(AliasFunctionResultCallback cb, URI botUri);

    public interface LastTimeAliasChangedCallback{
        void onGetLastTimeAliasChangedFinished(boolean isSuccess, Date lastChangedTime);
    }
    public native void getLastTimeAliasChanged(LastTimeAliasChangedCallback cb, ConversationId conversationId);

    /**
     * Takes an EventSubscription returned by either subscribe method in this class.
     */
    public native void unsubscribe(EventSubscription subscription);

    public native void reportBot(ChatbotOperationCallback cb, URI botUri, int reportType, List<HistoryID> optionalIds);

    /**
     * Reports without history IDs by passing null as optionalIds to the native four-argument
     * overload.
     */
    public void reportBot(ChatbotOperationCallback cb, URI botUri, int reportType){
        reportBot(cb, botUri, reportType, null);
    }

    public interface EventBotBlacklistChangedCallback{
        void onChatbotBlacklistChanged(String botJid);
    }
    public native EventSubscription subscribeBotBlacklistChanged(EventBotBlacklistChangedCallback cb);

    /**
     * Unlike the alias and report operations, returns its answer directly instead of through a
     * callback.
     */
    public native boolean verifyIfBotIsInRemoteBlacklist(URI destUri);

}
