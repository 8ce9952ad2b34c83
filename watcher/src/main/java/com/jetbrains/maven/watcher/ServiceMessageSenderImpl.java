/*
 * Formats each message as one console line: a bracketed block headed by the message name and
 * followed by key='value' pairs, printed through Logger. Keys and values pass through an escape
 * table, so quotes, brackets, line breaks and the bar escape character itself cannot end a value
 * or the message early.
 */
package com.jetbrains.maven.watcher;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ServiceMessageSenderImpl implements ServiceMessageSender {
  /**
   * Maps each special character to a two-character code that starts with a bar; characters not in
   * the map pass through unchanged.
   */
  private static final Map<Character, String> ESCAPE_MAP;

  static {
    final Map<Character, String> escapeMap = new HashMap<Character, String>();
    escapeMap.put('\'', "|\'"); /* String can't contain single quotes */
    escapeMap.put('\n', "|n");  /* line feed */
    escapeMap.put('\r', "|r");  /* carriage return */
    escapeMap.put('\u0085', "|x"); /* next-line character */
    escapeMap.put('\u2028', "|l"); /* line separator */
    escapeMap.put('\u2029', "|p"); /* paragraph separator */
    escapeMap.put('|', "||");  /* escaping symbol itself */
    escapeMap.put('[', "|[");  /* string range start bracket */
    escapeMap.put(']', "|]");  /* string range end bracket */
    ESCAPE_MAP = Collections.unmodifiableMap(escapeMap);
  }

  @Override
  public void sendInternal(@NotNull final String messageName, @NotNull final Map<String, ?> messageParams) {
    final LinkedHashMap<String, Object> internalMessageParams = new LinkedHashMap<String, Object>();
    // Put in first, so in the LinkedHashMap the tag comes before the caller's parameters; a caller
    // key with the same name would overwrite it.
    internalMessageParams.put("tc:tags", "tc:internal");
    internalMessageParams.putAll(messageParams);
    send(messageName, internalMessageParams);
  }

  @Override
  public void send(@NotNull final String messageName, @NotNull final Map<String, ?> messageParams) {
    final StringBuilder msg = new StringBuilder(100);
    msg.append("##teamcity[").append(messageName).append(' ');
    for (Map.Entry<String, ?> entry : messageParams.entrySet()) {
      // Values are rendered with toString; e.g. key "text" with value "it's" produces text='it|'s'
      // followed by a space.
      msg.append(escape(entry.getKey())).append("='").append(escape(entry.getValue().toString())).append("' ");
    }
    msg.append(']');
    Logger.print(msg.toString());
  }

  private String escape(String original) {
    // Sized at twice the length, since each mapped character grows to two characters.
    final StringBuilder b = new StringBuilder(original.length() * 2);
    for (int i=0; i< original.length(); i++) {
      final char curChar = original.charAt(i);
      final String replacement = ESCAPE_MAP.get(curChar);
      if (replacement != null) {
        b.append(replacement);
      }
      else {
        b.append(curChar);
      }
    }
    return b.toString();
  }

}
