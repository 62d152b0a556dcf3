/*
 * Per-user status record for a message; deletedAt starts as an empty string.
 */
package de.elbetec.gg.model;

public class MessageToUser {
    public Long messageId = -1L;
    public Long userId = -1L;
    public byte status = 0;
    public String deletedAt = "";
}
