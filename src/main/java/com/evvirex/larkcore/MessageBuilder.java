/*
 * Starts a StringBuilder holding the given text so callers can keep appending; the class cannot be
 * instantiated.
 */
package com.evvirex.larkcore;

public final class MessageBuilder {
    private MessageBuilder() {
    }

    public static StringBuilder start(String message) {
        final StringBuilder messageBuilder = new StringBuilder();
        messageBuilder.append(message);
        return messageBuilder;
    }
}
