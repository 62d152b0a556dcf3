package app.messaging;

/**
 * A set of properties that define a single message event.
 */
public final class CloudMessage {
  /**
   * The event time as given by the caller; the constructor does not check or convert it.
   */
  public final long timestamp;

  public final String messageId;

  public final String token;

  /**
   * A "message_type" determining the type of message.
   */
  public final MessageType messageType;

  /**
   * A platform identifier; always {@link Platform#ANDROID}.
   */
  public final Platform platform;

  public final String packageName;

  public final String collapseKey;

  /**
   * Stored as given; no range is checked here.
   */
  public final int priority;

  public final int ttl;

  public final String topic;

  /**
   * The type of message event; always {@link MessageEventType#MESSAGE_DELIVERED}.
   */
  public final MessageEventType eventType;

  public final String category;

  public final String group;

  /**
   * Creates a new CloudMessage object.
   */
  public CloudMessage(long timestamp,
               String messageId,
               String token,
               MessageType messageType,
               String packageName,
               String collapseKey,
               int priority,
               int ttl,
               String topic,
               String category,
               String group) {
    // Platform and event type are fixed here and cannot be passed in, so every instance is an
    // Android delivery event.
    Platform platform = Platform.ANDROID;
    MessageEventType eventType = MessageEventType.MESSAGE_DELIVERED;

    // Every argument is stored unchanged; null strings and a null messageType are accepted.
    this.timestamp = timestamp;
    this.messageId = messageId;
    this.token = token;
    this.messageType = messageType;
    this.platform = platform;
    this.packageName = packageName;
    this.collapseKey = collapseKey;
    this.priority = priority;
    this.ttl = ttl;
    this.topic = topic;
    this.eventType = eventType;
    this.category = category;
    this.group = group;
  }
}
