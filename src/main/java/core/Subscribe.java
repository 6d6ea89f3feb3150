/*
 * A user's subscription to a category holds its own id, the user's id and name string, and the
 * category name, all fixed at construction.
 */
package core;

/**
 ** Subscribe класс подписки пользователя на новости категории.
 */

public class Subscribe implements Entity
{
    private int id;
    private int userId;
    private String user;
    private String category;

    public Subscribe(int id, int userId, String user, String category)
    {
        this.id = id;
        this.userId = userId;
        this.user = user;
        this.category = category;
    }

    public int getId() { return id; }
    public int getUserId() { return userId; }
    public String getUser() { return user; }
    public String getCategory() { return category; }
}
