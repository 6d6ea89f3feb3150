/*
 * A warehouse user has an id, first and last names, an admin flag and a password string. The id
 * and admin flag are settable, so an authentication lookup can fill them in on the same object.
 * The password holds whatever the caller or the database supplied.
 */
package core;

/**
 ** User класс пользователя склада.
 */

public class User implements Entity
{
    private int id;
    private String firstName;
    private String lastName;
    private boolean admin;
    private String password;

    public User(int id, String firstName, String lastName, boolean admin, String password)
    {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.admin = admin;
        this.password = password;
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getFirstName() { return firstName; }
    public String getLastName() { return lastName; }
    public boolean isAdmin() { return admin; }
    public void setAdmin(boolean admin) { this.admin = admin; }
    public String getPassword() { return password; }
}
