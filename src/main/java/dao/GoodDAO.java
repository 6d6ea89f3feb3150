/*
 * Reads and writes the goods table and the audit_history table through one JDBC connection opened
 * in the constructor from demo.properties. addGood and updateGood change a goods row and then
 * insert an audit_history row with the acting user id, the good's category, the good id, a fixed
 * action text and the current time. Read methods turn rows into Good objects through
 * convertRowToGood, or into AuditHistory objects joined with users for name fields, and return
 * them as List<Entity>. Each call prepares, runs and closes its own statements on the shared
 * connection.
 */
package dao;

import core.AuditHistory;
import core.Entity;
import core.Good;

import java.io.FileInputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 ** Класс GoodDAO &#151; это data access object для работы с товарами.
 ** Реализуют функции записи, чтения, обновления и удаления данных.
 */

public class GoodDAO
{
    private Connection myConn;

    public GoodDAO() throws Exception
    {
        Properties props = null;

        props = new Properties();
        props.load(new FileInputStream("demo.properties"));

        String user = props.getProperty("user");
        String password = props.getProperty("password");
        String dburl = props.getProperty("dburl");

        // DriverManager picks the JDBC driver by the dburl prefix; an unreachable database throws
        // here and no object is built.
        myConn = DriverManager.getConnection(dburl, user, password);
        System.out.println("GoodDAO - База данных успешно подключена к:" + " " + dburl);
    }

    public void deleteGood(int goodId) throws SQLException
    {
        PreparedStatement myStmt = null;

        myStmt = myConn.prepareStatement("delete from goods where id=?");
        myStmt.setInt(1, goodId);

        myStmt.executeUpdate();
        myStmt.close();
    }

    public void updateGood(Good theGood, int userId) throws SQLException
    {
        PreparedStatement myStmt = null;

        // The placeholder order must match the parameter indexes below: ten placeholders, the last
        // one being the id in the where clause.
        myStmt = myConn.prepareStatement("update goods set code=?, category_id=?, name=?, contractor=?, shipper=?, purchase=?, selling=?, quantity=?, amount=? where id=?");

        myStmt.setString(1, theGood.getCode());
        myStmt.setString(2, theGood.getCategory());
        myStmt.setString(3, theGood.getName());
        myStmt.setString(4, theGood.getContractor());
        myStmt.setString(5, theGood.getShipper());
        myStmt.setBigDecimal(6, theGood.getPurchase());
        myStmt.setBigDecimal(7, theGood.getSelling());
        myStmt.setInt(8, theGood.getQuantity());
        myStmt.setInt(9, theGood.getAmount());
        // The row is selected by theGood.getId(); the userId argument is used only for the audit
        // row.
        myStmt.setInt(10, theGood.getId());


        myStmt.executeUpdate();

        /* Здесь происходит отмечка, что изменения в таблице внесены и о выполненном действии записывается
       в аудит-историю */

        myStmt.close();
        // The audit row is written only after executeUpdate above returns; if the update throws,
        // no history entry is made.
        myStmt = myConn.prepareStatement("insert into audit_history (user_id, category_id, good_id, action, action_date_time) values (?, ?, ?, ?, ?)");

        myStmt.setInt(1, userId);
        myStmt.setString(2, theGood.getCategory());
        myStmt.setInt(3, theGood.getId());
        myStmt.setString(4, "Обновлен товар");
        // The timestamp comes from this process clock, not from the database server.
        myStmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));

        myStmt.executeUpdate();
        myStmt.close();
    }

    public void addGood(Good theGood, int userId) throws Exception
    {
        PreparedStatement myStmt = null;

        // RETURN_GENERATED_KEYS is needed because the audit row below must carry the new good id.
        myStmt = myConn.prepareStatement("insert into goods (code, category_id, name, contractor, shipper, purchase, selling, quantity, amount) values (?, ?, ?, ?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS);

        myStmt.setString(1, theGood.getCode());
        myStmt.setString(2, theGood.getCategory());
        myStmt.setString(3, theGood.getName());
        myStmt.setString(4, theGood.getContractor());
        myStmt.setString(5, theGood.getShipper());
        myStmt.setBigDecimal(6, theGood.getPurchase());
        myStmt.setBigDecimal(7, theGood.getSelling());
        myStmt.setInt(8, theGood.getQuantity());
        myStmt.setInt(9, theGood.getAmount());

        myStmt.executeUpdate();

        /* Здесь происходит отмечка, что добавлен новый товар и о выполненном действии записывается
       в аудит-историю */

        ResultSet generatedKeys = myStmt.getGeneratedKeys();
        // The audit insert sits inside this branch because it needs the id just assigned. When no
        // key comes back, the goods row already exists, but no audit row is written and an
        // SQLException is thrown.
        if (generatedKeys.next())
        {
            theGood.setId(generatedKeys.getInt(1));

            myStmt.close();
            myStmt = myConn.prepareStatement("insert into audit_history (user_id, category_id, good_id, action, action_date_time) values (?, ?, ?, ?, ?)");

            myStmt.setInt(1, userId);
            myStmt.setString(2, theGood.getCategory());
            myStmt.setInt(3, theGood.getId());
            myStmt.setString(4, "Добавлен новый товар");
            myStmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));

            myStmt.executeUpdate();
            myStmt.close();
        }
        else
        {
            throw new SQLException("Ошибка при создании идентификатора для товара");
        }
    }

    public List<Entity> getAllGoods() throws Exception
    {
        List<Entity> list = new ArrayList<>();

        Statement myStmt = null;
        ResultSet myRs = null;

        myStmt = myConn.createStatement();
        // Rows come back sorted by code; an empty table gives an empty list.
        myRs = myStmt.executeQuery("select * from goods order by code");

        while (myRs.next())
        {

            Good tempGood = convertRowToGood(myRs);
            list.add(tempGood);
        }
        myStmt.close();
        return list;
    }

    public List<Entity> searchGoods(String code) throws Exception
    {
        List<Entity> list = new ArrayList<>();

        PreparedStatement myStmt = null;
        ResultSet myRs = null;

        // Turns the argument into a prefix pattern: "thom" becomes "thom%", matching every code
        // that starts with thom. A null argument becomes the text "null%" by Java string
        // concatenation, and any % or _ already in the argument also acts as a wildcard.
        code += "%";

        myStmt = myConn.prepareStatement("select * from goods where code like ?  order by code");
        myStmt.setString(1, code);
        myRs = myStmt.executeQuery();

        while (myRs.next())
        {
            Good tempGood = convertRowToGood(myRs);
            list.add(tempGood);
        }
        myStmt.close();
        return list;
    }

    /*   Выборка товаров по категории, упорядоченная по коду */

    public List<Entity> sortGoods(String code) throws Exception
    {
        List<Entity> list = new ArrayList<>();

        PreparedStatement myStmt = null;
        ResultSet myRs = null;

        // No wildcard is added, so LIKE treats the argument as the whole pattern: a plain value
        // matches only equal category_id text, while % or _ in it widen the match.
        myStmt = myConn.prepareStatement("select * from goods where category_id like ?  order by code");
        myStmt.setString(1, code);
        myRs = myStmt.executeQuery();

        while (myRs.next())
        {
            Good tempGood = convertRowToGood(myRs);
            list.add(tempGood);
        }
        myStmt.close();
        return list;
    }

    private Good convertRowToGood(ResultSet myRs) throws SQLException
    {

        // Reads by column label, so column order in select * does not matter, but every name here
        // must exist in goods; a SQL NULL in quantity or amount reads as 0.
        int id = myRs.getInt("id");
        String code = myRs.getString("code");
        String category = myRs.getString("category_id");
        String name = myRs.getString("name");
        String contractor = myRs.getString("contractor");
        String shipper = myRs.getString("shipper");
        BigDecimal purchase = myRs.getBigDecimal("purchase");
        BigDecimal selling = myRs.getBigDecimal("selling");
        int quantity = myRs.getInt("quantity");
        int amount = myRs.getInt("amount");

        Good tempGood = new Good(id, code, category, name, contractor, shipper, purchase, selling, quantity, amount);

        return tempGood;
    }

    /*  Отображение аудит-истории применяется для просмотра изменений, совершенных над товаром.
        В аудит-историю включаются данные пользователя, совершившего действие, а также описание действия. */

    public List<Entity> getAuditHistory(int goodId) throws Exception
    {
        List<Entity> list = new ArrayList<>();

        Statement myStmt = null;
        ResultSet myRs = null;

        myStmt = myConn.createStatement();

        // goodId is an int joined into the text, so only a number reaches the query. The join
        // keeps only history rows whose user_id matches a users row.
        String sql = "SELECT history.user_id, history.good_id, history.action, history.action_date_time, history.category_id, users.first_name, users.last_name " +
                " FROM audit_history history, users users WHERE history.user_id=users.id AND history.good_id=" +
                goodId;

        myRs = myStmt.executeQuery(sql);

        while (myRs.next())
        {
            // Columns are read by alias-qualified labels; each row becomes one AuditHistory with
            // the acting user's first and last name.
            int userId = myRs.getInt("history.user_id");
            String action = myRs.getString("history.action");
            Timestamp timestamp = myRs.getTimestamp("history.action_date_time");
            Date actionDateTime = new Date(timestamp.getTime());
            String category = myRs.getString("history.category_id");
            String userFirstName = myRs.getString("users.first_name");
            String userLastName = myRs.getString("users.last_name");

            AuditHistory temp = new AuditHistory(userId, goodId, action, actionDateTime, category, userFirstName,
                    userLastName);

            list.add(temp);
        }
        myStmt.close();
        return list;
    }


    public List<Entity> getNews(int goodId, String u_id) throws Exception
    {
        List<Entity> list = new ArrayList<>();

        PreparedStatement myStmt = null;
        ResultSet myRs = null;

        // The correlated subquery yields the category only when user u_id has a subscription to
        // the history row's category, so only actions in subscribed categories pass. DATEDIFF
        // keeps rows dated fewer than four days before today: an action three days ago gives 3 and
        // is kept, one four days ago gives 4 and is dropped.
        String sql = "SELECT * FROM audit_history ah, users u WHERE ah.category_id=" +
                "(SELECT s.category FROM subscribes s WHERE s.user_id = ?" +
                " AND s.category = ah.category_id) AND DATEDIFF(Now(), ah.action_date_time)<4 AND u.id = ah.user_id";

        myStmt = myConn.prepareStatement(sql);
        // u_id is bound as a string and compared with subscribes.user_id.
        myStmt.setString(1, u_id);

        myRs = myStmt.executeQuery();

        while (myRs.next())
        {
            int userId = myRs.getInt("ah.user_id");
            String action = myRs.getString("ah.action");
            Timestamp timestamp = myRs.getTimestamp("ah.action_date_time");
            Date actionDateTime = new Date(timestamp.getTime());
            String category = myRs.getString("ah.category_id");
            String userFirstName = myRs.getString("u.first_name");
            String userLastName = myRs.getString("u.last_name");

            // Every record takes the goodId argument as its good id, not the good_id stored in the
            // row.
            AuditHistory temp = new AuditHistory(userId, goodId, action, actionDateTime, category, userFirstName,
                    userLastName);

            list.add(temp);
        }
        myStmt.close();
        return list;
    }

    /**
     ** Для тестирования работоспособности функций класса GoodDAO.
     */

    public static void main(String[] args) throws Exception
    {
        // Needs demo.properties and a reachable database; prints search results for the code
        // prefix thom, all goods and the history of good 4.
        GoodDAO goodDAO = new GoodDAO();

        System.out.println(goodDAO.searchGoods("thom"));
        System.out.println(goodDAO.getAllGoods());
        System.out.println(goodDAO.getAuditHistory(4));
    }
}
