/*
 * Manages rows of the subscribes table, each linking a user id to a category name, over one JDBC
 * connection opened in the constructor from demo.properties. addSubscribe first calls
 * searchSubscribes and inserts only when no matching row exists, so repeating a call for the same
 * user and category adds no second row. Read methods map rows to Subscribe objects via
 * convertRowToSubscribe.
 */
package dao;

import core.Category;
import core.Entity;
import core.Subscribe;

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
 ** Класс SubscribeDAO &#151; это data access object для работы с подпиской на уведомления.
 ** Реализуют функции записи, чтения, обновления и удаления данных.
 */

public class SubscribeDAO
{
    private Connection myConn;

    public SubscribeDAO() throws Exception
    {
        Properties props = null;

        props = new Properties();
        props.load(new FileInputStream("demo.properties"));

        String user = props.getProperty("user");
        String password = props.getProperty("password");
        String dburl = props.getProperty("dburl");

        myConn = DriverManager.getConnection(dburl, user, password);
        System.out.println("SubscribeDAO - База данных успешно подключена к:" + " " + dburl);
    }

    public void deleteSubscribe(int userID, String category) throws SQLException
    {
        PreparedStatement myStmt = null;

        // Removes every row for this user and category pair; a pair with no row changes nothing.
        myStmt = myConn.prepareStatement("delete from subscribes where user_id=? and category=?");
        myStmt.setInt(1, userID);
        myStmt.setString(2, category);

        myStmt.executeUpdate();
        myStmt.close();
    }

    public void addSubscribe(Category theCategory, int userId, String category) throws Exception
    {
        PreparedStatement myStmt = null;
        // The duplicate check uses the category argument, while the insert below stores
        // theCategory.getCategory(), so callers pass the same name in both.
        Boolean check = searchSubscribes(category, userId); // ищем в базе подписок совпадения
        // если относительно пользователя такой подписки нет, то добавляем
        if(!check)
        {
            myStmt = myConn.prepareStatement("insert into subscribes (user_id, user, category) values (?, ?, ?)", Statement.RETURN_GENERATED_KEYS);

            myStmt.setInt(1, userId);
            // The user column gets a fixed string, the same for every subscriber.
            myStmt.setString(2, "subscriber@mail.example");
            myStmt.setString(3, theCategory.getCategory());

            myStmt.executeUpdate();

            ResultSet generatedKeys = myStmt.getGeneratedKeys();
            if (generatedKeys.next())
            {
                // The generated id of the new subscription row is written into theCategory,
                // replacing its id.
                theCategory.setId(generatedKeys.getInt(1));
            }  else {
                throw new SQLException("Ошибка при создании идентификатора для подписки");
            }
            myStmt.close();
        } 
    }
 
    public List<Entity> getSubscribes(boolean admin, int userId) throws Exception
    {
        List<Entity> list = new ArrayList<>();

        Statement myStmt = null;
        ResultSet myRs = null;

        myStmt = myConn.createStatement();
        String sql = null;
        // When admin is true, rows are selected by user_id; otherwise userId is compared with the
        // subscription's own id column. Both are ints joined into the text.
        if (admin)
        { sql = "select * from subscribes where user_id=" + userId + " ORDER BY category"; }
        else
        { sql = "select * from subscribes where id=" + userId + " order by category"; }

        myRs = myStmt.executeQuery(sql);

        while (myRs.next())
        {
            Subscribe tempSubscribe = convertRowToSubscribe(myRs);
            list.add(tempSubscribe);
        }
        myStmt.close();
        return list;
    }

    public Boolean searchSubscribes(String category, int userId) throws Exception
    {
        List<Entity> list = new ArrayList<>();

        PreparedStatement myStmt = null;
        ResultSet myRs = null;

        // Both values are matched with LIKE and no wildcard is added, so an ordinary category name
        // matches only equal text.
        myStmt = myConn.prepareStatement("select * from subscribes where user_id like ? and category like ? order by user");
        myStmt.setInt(1, userId);
        myStmt.setString(2, category);
        myRs = myStmt.executeQuery();

        while (myRs.next())
        {
            Subscribe tempSubscribe = convertRowToSubscribe(myRs);
            list.add(tempSubscribe);
        }
        myStmt.close();
        // Returns true when at least one row matched and false for none; the rows built above
        // serve only this count.
        if(list.size()!=0){
            return true;
        } else{
        return false;
        }   
    }

    private Subscribe convertRowToSubscribe(ResultSet myRs) throws SQLException
    {
        int id = myRs.getInt("id");
        int user_id = myRs.getInt("user_id");
        String user = myRs.getString("user");
        String category = myRs.getString("category");
        Subscribe tempSubscribe = new Subscribe(id, user_id, user, category);

        return tempSubscribe;
    }
}
