/*
 * Holds the string descriptors used in chatbot feature checks and four groups of int codes. Each
 * group has an @IntDef annotation listing its constants, so lint can flag an int from outside the
 * group wherever that annotation marks a parameter or return value. SOURCE retention drops these
 * annotations after compilation, so nothing is checked at run time.
 */
package com.dortatra.wcl;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ChatbotDefinitions {
	
	public static final String FeatureIsChatbotDescriptor = "ISCHATBOT";
	
	public static final String FeatureChatbotDescriptor = "CHATBOT";
	
	public static final String FeatureChatbotVersionDescriptor = "CHATBOTVERSION";
	
	public static final String FeatureCallBotDescriptor = "CALLBOT";
	
	/**
	 * Results count up from 0 for failure, so success is 3; a caller must compare with
	 * BOT_COMMAND_RESULT_SUCCESS rather than test for zero.
	 */
	@IntDef ({
		BOT_COMMAND_RESULT_FAILED,
		BOT_COMMAND_RESULT_UNKNOWN_CHATBOT_URI,
		BOT_COMMAND_RESULT_NOCONNECTION,
		BOT_COMMAND_RESULT_SUCCESS,
	})
	@Retention(RetentionPolicy.SOURCE)
	public @interface BotCommandResult {};

	public static final int BOT_COMMAND_RESULT_FAILED = 0;

	public static final int BOT_COMMAND_RESULT_UNKNOWN_CHATBOT_URI = 1;

	public static final int BOT_COMMAND_RESULT_NOCONNECTION = 2;

	public static final int BOT_COMMAND_RESULT_SUCCESS = 3;
	
	/**
	 * Report reasons start at NONE = 0, and any value above 4 falls outside the annotation.
	 */
	@IntDef ({
		BOT_REPORT_COMMAND_NONE,
		BOT_REPORT_COMMAND_SPAM,
		BOT_REPORT_COMMAND_INAPPROPRIATE,
		BOT_REPORT_COMMAND_ABUSIVE,
		BOT_REPORT_COMMAND_OTHER
	})
	@Retention(RetentionPolicy.SOURCE)
	public @interface BotReportCommand {};

	public static final int BOT_REPORT_COMMAND_NONE = 0;

	public static final int BOT_REPORT_COMMAND_SPAM = 1;

	public static final int BOT_REPORT_COMMAND_INAPPROPRIATE = 2;

	public static final int BOT_REPORT_COMMAND_ABUSIVE = 3;
	
	public static final int BOT_REPORT_COMMAND_OTHER = 4;
	
	@IntDef ({
		BOT_ALIAS_COMMAND_NONE,
		BOT_ALIAS_COMMAND_ON,
		BOT_ALIAS_COMMAND_OFF,
		BOT_ALIAS_COMMAND_FETCH,
		BOT_ALIAS_COMMAND_LINK
	})
	@Retention(RetentionPolicy.SOURCE)
	public @interface BotAliasCommand {};

	public static final int BOT_ALIAS_COMMAND_NONE = 0;

	public static final int BOT_ALIAS_COMMAND_ON = 1;

	public static final int BOT_ALIAS_COMMAND_OFF = 2;

	public static final int BOT_ALIAS_COMMAND_FETCH = 3;

	public static final int BOT_ALIAS_COMMAND_LINK = 4;
	
	/**
	 * Unknown is 0, so a zero-initialised int reads as UNKNOWN rather than OFF.
	 */
	@IntDef ({
		BOT_ALIAS_FUNCTION_STATE_UNKNOWN,
		BOT_ALIAS_FUNCTION_STATE_ON,
		BOT_ALIAS_FUNCTION_STATE_OFF
	})
	@Retention(RetentionPolicy.SOURCE)
	public @interface BotAliasFunctionState {};

	public static final int BOT_ALIAS_FUNCTION_STATE_UNKNOWN = 0;

	public static final int BOT_ALIAS_FUNCTION_STATE_ON = 1;

	public static final int BOT_ALIAS_FUNCTION_STATE_OFF = 2;
}
