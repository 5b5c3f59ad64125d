package com.google.firebase.messaging;

import java.util.Map;

/**
 * Stand-in for the push service's message (Firebase Cloud Messaging is not served here): a message
 * id, its data payload and an optional notification payload, as a run or a test builds them.
 */
public class RemoteMessage {
  private final String m_MessageId;
  private final Map<String, String> m_Data;
  private final Notification m_Notification;

  public RemoteMessage(String messageId, Map<String, String> data, Notification notification) {
    m_MessageId = messageId;
    m_Data = data;
    m_Notification = notification;
  }

  public String getMessageId() { return m_MessageId; }
  /**
   * May give null, unlike the library, which returns an empty map.
   */
  public Map<String, String> getData() { return m_Data; }
  public Notification getNotification() { return m_Notification; }

  public static class Notification {
    private final String m_Title;
    private final String m_Body;
    private final String m_ChannelId;

    public Notification(String title, String body, String channelId) {
      m_Title = title;
      m_Body = body;
      m_ChannelId = channelId;
    }

    public String getTitle() { return m_Title; }
    public String getBody() { return m_Body; }
    public String getChannelId() { return m_ChannelId; }
  }
}
