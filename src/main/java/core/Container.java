/*
 * Carries one request or reply as a single serializable object: a command string, optional entity
 * objects, an entity list and integer, string and boolean parameters. Every setter stores its
 * value and returns the same container, so values can be set in one chain, such as new
 * Container().setCommand(c).setIntParam(5). Fields left unset stay null, 0 or false, so a reader
 * must check for null before using an entity or the list.
 */
package core;

import java.io.Serializable;
import java.util.List;

/**
 ** Container класс для пересылки серализуемых объектов.
 */

public class Container implements Serializable
{
    private AuditHistory auditHistory;
    private Good good;
    private User user;
    private Subscribe subscribe;
    private Category category;
    /**
     * Holds lists such as those the DAOs return; each element there is an Entity and so
     * Serializable, and the ArrayList they build is serializable too.
     */
    private List<Entity> entityList;
    private int intParam;
    private String strParam;
    private String command;
    private boolean check;

    public AuditHistory getAuditHistory() { return auditHistory; }
    public Container setAuditHistory(AuditHistory auditHistory) { this.auditHistory = auditHistory; return this; }

    public Good getGood() { return good; }
    public Container setGood(Good good) { this.good = good; return this; }

    public User getUser() { return user; }
    public Container setUser(User user) { this.user = user; return this; }

    public Subscribe getSubscribe() { return subscribe; }
    public Container setSubscribe(Subscribe subscribe) { this.subscribe = subscribe; return this; }

    public Category getCategory() { return category; }
    public Container setCategory(Category category) { this.category = category; return this; }

    public List<Entity> getEntityList() { return entityList; }
    public Container setEntityList(List<Entity> entityList) { this.entityList = entityList; return this; }

    public int getIntParam() { return intParam; }
    public Container setIntParam(int intParam) { this.intParam = intParam; return this; }

    public String getStrParam() { return strParam; }
    public Container setStrParam(String strParam) { this.strParam = strParam; return this; }

    public String getCommand() { return command; }
    public Container setCommand(String command) { this.command = command; return this; }
    
    public boolean getCheck() { return check; }
    public Container setCheck(boolean check) { this.check = check; return this; }
}
