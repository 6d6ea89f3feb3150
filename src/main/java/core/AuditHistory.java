/*
 * Immutable record of one audit entry: which user performed which action on which good, and when.
 * Besides the user and good ids it carries the good's category and the user's first and last
 * names. No shown member changes a field after construction, and the getters only read.
 */
package core;

import java.util.Date;

/**
 ** AuditHistory класс записи аудит-истории: кто, когда и что сделал с товаром.
 */

public class AuditHistory implements Entity
{
    private int userId;
    private int goodId;
    private String action;
    private Date actionDateTime;
    private String category;
    private String userFirstName;
    private String userLastName;

    public AuditHistory(int userId, int goodId, String action, Date actionDateTime, String category,
                        String userFirstName, String userLastName)
    {
        this.userId = userId;
        this.goodId = goodId;
        this.action = action;
        this.actionDateTime = actionDateTime;
        this.category = category;
        this.userFirstName = userFirstName;
        this.userLastName = userLastName;
    }

    public int getUserId() { return userId; }
    public int getGoodId() { return goodId; }
    public String getAction() { return action; }
    public Date getActionDateTime() { return actionDateTime; }
    public String getCategory() { return category; }
    public String getUserFirstName() { return userFirstName; }
    public String getUserLastName() { return userLastName; }

    @Override
    public String toString()
    {
        // The user is printed as first name and last name separated by a space, and the date uses
        // Date's own toString format.
        return String.format("AuditHistory [userId=%s, goodId=%s, action=%s, actionDateTime=%s, category=%s, user=%s %s]",
                userId, goodId, action, actionDateTime, category, userFirstName, userLastName);
    }
}
