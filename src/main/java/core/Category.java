/*
 * A goods category is a numeric id plus a name, and setId lets the id be filled in after
 * construction.
 */
package core;

/**
 ** Category класс категории товаров.
 */

public class Category implements Entity
{
    private int id;
    private String category;

    public Category(int id, String category)
    {
        this.id = id;
        this.category = category;
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getCategory() { return category; }
}
