/*
 * Data access for the users table over one JDBC connection, opened in the constructor from the
 * settings in demo.properties. Each method prepares its own statement on that shared connection.
 * Passwords pass through hashPassword before insert or change. Rows become User objects through
 * convertRowToUser, and addUser and authenticate write the database id back into the User they
 * receive.
 */
package dao;

import core.Entity;
import core.User;

import java.io.FileInputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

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
        // The file is resolved against the working directory and must supply the user, password
        // and dburl keys. A missing file makes the constructor throw.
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
        myStmt.close();
    }

    public void updateUser(User theUser) throws SQLException
    {
        PreparedStatement myStmt = null;

        // The password column is left alone; within this class only changePassword replaces it
        // after insert.
        myStmt = myConn.prepareStatement("update users set first_name=?, last_name=?, admin=? where id=?");

        myStmt.setString(1, theUser.getFirstName());
        myStmt.setString(2, theUser.getLastName());
        myStmt.setBoolean(3, theUser.isAdmin());
        myStmt.setInt(4, theUser.getId());

        myStmt.executeUpdate();
        myStmt.close();
    }

    public void addUser(User theUser) throws Exception
    {
        PreparedStatement myStmt = null;

        myStmt = myConn.prepareStatement("insert into users (first_name, last_name, admin, password) values (?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS);

        myStmt.setString(1, theUser.getFirstName());
        myStmt.setString(2, theUser.getLastName());
        myStmt.setBoolean(3, theUser.isAdmin());
        // The plain password is replaced by a freshly salted hash, so the same password added
        // twice is stored as two different strings.
        myStmt.setString(4, hashPassword(theUser.getPassword()));

        myStmt.executeUpdate();

        ResultSet generatedKeys = myStmt.getGeneratedKeys();
        // The first generated key becomes the User's id, so the caller's object matches its row.
        // If no key comes back, an SQLException is thrown.
        if (generatedKeys.next())
        {
            theUser.setId(generatedKeys.getInt(1));
        }
        else
        {
            throw new SQLException("Ошибка при создании идентификатора для пользователя");
        }
        myStmt.close();
    }

    public void changePassword(User theUser) throws Exception
    {
        PreparedStatement myStmt = null;

        myStmt = myConn.prepareStatement("update users set password=? where id=?");

        myStmt.setString(1, hashPassword(theUser.getPassword()));
        myStmt.setInt(2, theUser.getId());

        myStmt.executeUpdate();
        myStmt.close();
    }

    /*  Проверка пользователя: существует ли пользователь с такими именем, фамилией и паролем.
        Найденному пользователю проставляет id и признак администратора из базы */

    public boolean authenticate(User theUser) throws Exception
    {
        PreparedStatement myStmt = null;
        ResultSet myRs = null;

        // Rows are matched by names only, and several users may share those names, so each row's
        // password is tried in turn.
        myStmt = myConn.prepareStatement("select * from users where first_name=? and last_name=?");
        myStmt.setString(1, theUser.getFirstName());
        myStmt.setString(2, theUser.getLastName());
        myRs = myStmt.executeQuery();

        boolean found = false;
        // The loop stops as soon as a hash matches, before next() runs again. This leaves the
        // cursor on the matching row for the id and admin reads below.
        while (!found && myRs.next())
        {
            String stored = myRs.getString("password");
            // The stored value has the form salt:hash in Base64, and the part before the first
            // colon is decoded back into that user's salt bytes.
            byte[] salt = Base64.getDecoder().decode(stored.substring(0, stored.indexOf(':')));
            // Hashing the given password with the same salt rebuilds the whole salt:hash string,
            // which equals the stored one only for the same password.
            found = MessageDigest.isEqual(hashPassword(theUser.getPassword(), salt).getBytes(), stored.getBytes());
        }
        if (found)
        {
            theUser.setId(myRs.getInt("id"));
            theUser.setAdmin(myRs.getBoolean("admin"));
        }
        myStmt.close();
        return found;
    }

    /*  Пароль хранится хешем: соль и PBKDF2 от пароля в Base64 через двоеточие */

    private static String hashPassword(String password) throws Exception
    {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return hashPassword(password, salt);
    }

    private static String hashPassword(String password, byte[] salt) throws Exception
    {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 600000, 256);
        byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        // 16 salt bytes encode to 24 Base64 characters and 32 hash bytes to 44, so each stored
        // value has 69 characters. Base64 output contains no colon, so the first colon splits salt
        // from hash.
        return Base64.getEncoder().encodeToString(salt) + ":" + Base64.getEncoder().encodeToString(hash);
    }

    /*  Администратор видит всех пользователей, остальные - только себя */

    public List<Entity> getUsers(boolean admin, int userId) throws Exception
    {
        List<Entity> list = new ArrayList<>();

        PreparedStatement myStmt = null;
        ResultSet myRs = null;

        // With admin true, userId is ignored and every user comes back sorted by last name.
        // Otherwise only the row with that id is returned.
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
        myStmt.close();
        return list;
    }

    private User convertRowToUser(ResultSet myRs) throws SQLException
    {
        int id = myRs.getInt("id");
        String firstName = myRs.getString("first_name");
        String lastName = myRs.getString("last_name");
        boolean admin = myRs.getBoolean("admin");
        // The returned User's password is the stored salt:hash string, not the plain text.
        String password = myRs.getString("password");
        User tempUser = new User(id, firstName, lastName, admin, password);

        return tempUser;
    }
}
