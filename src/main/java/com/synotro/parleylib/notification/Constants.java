/*
 * Groups notification constants for chat messages: a request code, a notification id and a channel
 * name.
 */
package com.synotro.parleylib.notification;

class Constants {

    class RequestCodes {

        public static final int CHAT_MESSAGE = 3000;
    }

    public class Ids {

        public static final int CHAT_MESSAGE = 1;
    }

    class Channels {

        public static final String CHAT_MESSAGES = "chat_messages";
    }
}
