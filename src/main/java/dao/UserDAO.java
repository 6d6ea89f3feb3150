package dao;

import core.Entity;
import core.User;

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
 ** Класс UserDAO &#151; это data access object для работы с пользователями.
 ** Реализуют функции записи, чтения, обновления и удаления данных, а также проверку пароля.
 */

public class UserDAO
{
    private Connection myConn;

    public UserDAO() throws Exception
    {
        Properties props = null;

        props = new Properties();
        props.load(new FileInputStream("demo.properties"));

        String user = props.getProperty("user");
        String password = props.getProperty("password");
        String dburl = props.getProperty("dburl");

        myConn = DriverManager.getConnection(dburl, user, password);
        System.out.println("UserDAO - База данных успешно подключена к:" + " " + dburl);
    }

    public void deleteUser(int userId) throws SQLException
    {
        PreparedStatement myStmt = null;

        myStmt = myConn.prepareStatement("delete from users where id=?");
        myStmt.setInt(1, userId);

        myStmt.executeUpdate();
    }

    public void updateUser(User theUser) throws SQLException
    {
        PreparedStatement myStmt = null;

        myStmt = myConn.prepareStatement("update users set first_name=?, last_name=?, admin=? where id=?");

        myStmt.setString(1, theUser.getFirstName());
        myStmt.setString(2, theUser.getLastName());
        myStmt.setBoolean(3, theUser.isAdmin());
        myStmt.setInt(4, theUser.getId());

        myStmt.executeUpdate();
    }

    public void addUser(User theUser) throws Exception
    {
        PreparedStatement myStmt = null;

        myStmt = myConn.prepareStatement("insert into users (first_name, last_name, admin, password) values (?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS);

        myStmt.setString(1, theUser.getFirstName());
        myStmt.setString(2, theUser.getLastName());
        myStmt.setBoolean(3, theUser.isAdmin());
        myStmt.setString(4, theUser.getPassword());

        myStmt.executeUpdate();

        ResultSet generatedKeys = myStmt.getGeneratedKeys();
        if (generatedKeys.next())
        {
            theUser.setId(generatedKeys.getInt(1));
        }
        else
        {
            throw new SQLException("Ошибка при создании идентификатора для пользователя");
        }
    }

    public void changePassword(User theUser) throws SQLException
    {
        PreparedStatement myStmt = null;

        myStmt = myConn.prepareStatement("update users set password=? where id=?");

        myStmt.setString(1, theUser.getPassword());
        myStmt.setInt(2, theUser.getId());

        myStmt.executeUpdate();
    }

    /*  Проверка пользователя: существует ли пользователь с такими именем, фамилией и паролем.
        Найденному пользователю проставляет id и признак администратора из базы */

    public boolean authenticate(User theUser) throws Exception
    {
        PreparedStatement myStmt = null;
        ResultSet myRs = null;

        myStmt = myConn.prepareStatement("select * from users where first_name=? and last_name=? and password=?");
        myStmt.setString(1, theUser.getFirstName());
        myStmt.setString(2, theUser.getLastName());
        myStmt.setString(3, theUser.getPassword());
        myRs = myStmt.executeQuery();

        boolean found = myRs.next();
        if (found)
        {
            theUser.setId(myRs.getInt("id"));
            theUser.setAdmin(myRs.getBoolean("admin"));
        }
        return found;
    }

    /*  Администратор видит всех пользователей, остальные - только себя */

    public List<Entity> getUsers(boolean admin, int userId) throws Exception
    {
        List<Entity> list = new ArrayList<>();

        PreparedStatement myStmt = null;
        ResultSet myRs = null;

        if (admin)
        {
            myStmt = myConn.prepareStatement("select * from users order by last_name");
        }
        else
        {
            myStmt = myConn.prepareStatement("select * from users where id=?");
            myStmt.setInt(1, userId);
        }
        myRs = myStmt.executeQuery();

        while (myRs.next())
        {
            User tempUser = convertRowToUser(myRs);
            list.add(tempUser);
        }
        return list;
    }

    private User convertRowToUser(ResultSet myRs) throws SQLException
    {
        int id = myRs.getInt("id");
        String firstName = myRs.getString("first_name");
        String lastName = myRs.getString("last_name");
        boolean admin = myRs.getBoolean("admin");
        String password = myRs.getString("password");
        User tempUser = new User(id, firstName, lastName, admin, password);

        return tempUser;
    }
}
