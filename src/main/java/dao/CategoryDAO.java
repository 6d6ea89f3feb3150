/*
 * Reads and writes rows of the categories table over one JDBC connection that the constructor
 * opens from the user, password and dburl entries of demo.properties. Every method uses that
 * shared connection, prepares or creates a statement, runs it and closes it. Read methods map each
 * row to a Category through convertRowToCategory and return the results as a List<Entity>. The
 * constructor must succeed before any other call, since a failed load or connect throws and leaves
 * no object.
 */
package dao;

import core.Category;
import core.Entity;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 ** Класс CategoryDAO &#151; это data access object для работы с категориями.
 ** Реализуют функции записи, чтения, обновления и удаления данных.
 */

public class CategoryDAO
{
    /**
     * Opened once per instance and shared by all methods; no method here closes it.
     */
    private Connection myConn;

    public CategoryDAO() throws Exception
    {
        Properties props = null;

        props = new Properties();
        // A relative path, so the file is looked up from the process working directory; a missing
        // file throws FileNotFoundException here.
        props.load(new FileInputStream("demo.properties"));

        String user = props.getProperty("user");
        String password = props.getProperty("password");
        String dburl = props.getProperty("dburl");

        myConn = DriverManager.getConnection(dburl, user, password);
        System.out.println("CategoryDAO - База данных успешно подключена к:" + " " + dburl);
    }

    public void deleteCategory(int categoryId) throws SQLException
    {
        PreparedStatement myStmt = null;

        myStmt = myConn.prepareStatement("delete from categories where id=?");
        myStmt.setInt(1, categoryId);

        myStmt.executeUpdate();
        myStmt.close();
    }

    public void updateCategory(Category theCategory, int categoryId) throws SQLException
    {
        PreparedStatement myStmt = null;

        myStmt = myConn.prepareStatement("update categories set category=? where id=?");

        myStmt.setString(1, theCategory.getCategory());
        // The row to change is picked by theCategory.getId(), not by the categoryId argument.
        myStmt.setInt(2, theCategory.getId());

        myStmt.executeUpdate();
        myStmt.close();
    }

    public void addCategory(Category theCategory, int categoryId) throws Exception
    {
        PreparedStatement myStmt = null;

        myStmt = myConn.prepareStatement("insert into categories (category) values (?)", Statement.RETURN_GENERATED_KEYS);

        myStmt.setString(1, theCategory.getCategory());

        myStmt.executeUpdate();

        ResultSet generatedKeys = myStmt.getGeneratedKeys();
        // When a key comes back it is written into theCategory, so the caller sees the stored id.
        // The insert has already run when this check fails, so the exception does not remove the
        // new row.
        if (generatedKeys.next())
        {
            theCategory.setId(generatedKeys.getInt(1));
        }
        else
        {
            throw new SQLException("Ошибка при создании идентификатора для категории");
        }
        myStmt.close();
    }

    public List<Entity> getAllCategories() throws Exception
    {
        List<Entity> list = new ArrayList<>();

        Statement myStmt = null;
        ResultSet myRs = null;

        myStmt = myConn.createStatement();
        myRs = myStmt.executeQuery("select * from categories order by category");

        while (myRs.next())
        {
            Category tempCategory = convertRowToCategory(myRs);
            list.add(tempCategory);
        }
        // Closing the statement also closes the ResultSet read from it.
        myStmt.close();
        return list;
    }

    public List<Entity> getAllCategoriesOrderedById() throws Exception
    {
        List<Entity> list = new ArrayList<>();

        Statement myStmt = null;
        ResultSet myRs = null;

        myStmt = myConn.createStatement();
        myRs = myStmt.executeQuery("select * from categories order by id");

        while (myRs.next())
        {
            Category tempCategory = convertRowToCategory(myRs);
            list.add(tempCategory);
        }
        myStmt.close();
        return list;
    }

    public List<Entity> getCategoryId(String str) throws Exception
    {
        List<Entity> list = new ArrayList<>();

        PreparedStatement myStmt = null;
        ResultSet myRs = null;

        // Finds rows whose category text equals str. Zero rows give an empty list, and each row
        // with the same name comes back as its own Category.
        myStmt = myConn.prepareStatement("select * from categories WHERE category = ? order by category");
        myStmt.setString(1, str);
        myRs = myStmt.executeQuery();

        while (myRs.next())
        {
            Category tempCategory = convertRowToCategory(myRs);
            list.add(tempCategory);
        }
        myStmt.close();
        return list;
    }


    private Category convertRowToCategory(ResultSet myRs) throws SQLException
    {
        // Reads by column label, so the table must have id and category columns.
        int id = myRs.getInt("id");
        String category = myRs.getString("category");
        Category tempCategory = new Category(id, category);
        return tempCategory;
    }
}
