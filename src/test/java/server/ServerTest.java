/*
 * Integration tests that start the server in the same JVM and talk to it over a local socket the
 * way a client does, writing serialized Container requests and reading Container replies. Each
 * test opens a fresh connection and logs in as admin before it runs, then closes the socket
 * afterwards. Commands without a reply are only sent, so the checks rely on the server handling
 * requests on one connection in order.
 */
package server;

import core.AuditHistory;
import core.Category;
import core.Container;
import core.Entity;
import core.Good;
import core.Subscribe;
import core.User;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.Socket;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Проверяет команды сервера так, как их шлёт клиент: Container через сокет на порт 1000
 */
class ServerTest {

    /**
     * A nanosecond timestamp taken once and appended to names, codes and categories, so rows left
     * by earlier runs do not match this run's lookups.
     */
    private static final String RUN = Long.toString(System.nanoTime());

    private Socket socket;
    private ObjectOutputStream out;
    private ObjectInputStream in;

    /**
     * Set inside Marker.readObject, which would run on the server's thread. volatile makes that
     * write visible to the test thread.
     */
    private static volatile boolean markerRead;

    /** Класс вне протокола: отмечает, что сервер его прочёл */
    static class Marker implements Serializable {
        /**
         * This hook runs only if the receiving side actually deserializes a Marker, so markerRead
         * staying false shows the server never read one.
         */
        private void readObject(ObjectInputStream stream) throws Exception {
            stream.defaultReadObject();
            markerRead = true;
        }
    }

    @BeforeAll
    static void startServer() throws Exception {
        // A daemon thread does not keep the JVM alive once the tests finish.
        Thread thread = new Thread(() -> Server.main(new String[0]));
        thread.setDaemon(true);
        thread.start();
        // Polls every 100 ms for at most 300 rounds, about 30 seconds, until getSubscribeDAO is
        // set.
        for (int i = 0; i < 300 && Server.getSubscribeDAO() == null; i++) {
            Thread.sleep(100);
        }
        assertNotNull(Server.getSubscribeDAO(), "Сервер не запустился");
    }

    private void open() throws Exception {
        socket = new Socket("localhost", 1000);
        // A read that waits more than 10 seconds throws, so a server that neither replies nor
        // closes fails the test instead of hanging it.
        socket.setSoTimeout(10000);
        out = new ObjectOutputStream(socket.getOutputStream());
        // The ObjectInputStream constructor blocks until the peer's stream header arrives.
        // Flushing this side's header first keeps the two ends from waiting on each other.
        out.flush();
        in = new ObjectInputStream(socket.getInputStream());
    }

    @BeforeEach
    void connect() throws Exception {
        open();
        // Every test starts logged in as admin, and tests that switch user come back through here
        // to reconnect.
        assertTrue(authenticate("admin", "admin", "admin"));
    }

    @AfterEach
    void disconnect() throws Exception {
        socket.close();
    }

    private void send(Container container) throws Exception {
        out.writeObject(container);
        out.flush();
    }

    private Container ask(Container container) throws Exception {
        send(container);
        // Blocks for exactly one reply, so using it for a command that sends none would end in the
        // 10-second timeout.
        return (Container) in.readObject();
    }

    private List<Entity> list(String command, String strParam) throws Exception {
        return ask(new Container().setCommand(command).setStrParam(strParam)).getEntityList();
    }

    /**
     * check carries the admin flag and intParam the user id, and each returned entity is cast to
     * User.
     */
    private List<User> users(boolean admin, int userId) throws Exception {
        return ask(new Container().setCommand("getUsers").setCheck(admin).setIntParam(userId)).getEntityList()
                .stream().map(e -> (User) e).collect(Collectors.toList());
    }

    private int addUser(String firstName, String lastName, String password) throws Exception {
        send(new Container().setCommand("addUser").setUser(new User(0, firstName, lastName, false, password)));
        // addUser gets no reply, so the new id is found by listing all users and taking the first
        // one with both names. The RUN suffix keeps that match unique.
        return users(true, 0).stream().filter(u -> u.getFirstName().equals(firstName) && u.getLastName().equals(lastName))
                .findFirst().orElseThrow().getId();
    }

    private boolean authenticate(String firstName, String lastName, String password) throws Exception {
        return ask(new Container().setCommand("authenticate")
                .setUser(new User(0, firstName, lastName, false, password))).getCheck();
    }

    private Good good(int id, String code, String category, int quantity) {
        // amount is quantity times the 12.00 selling price, so quantity 3 gives 36.
        return new Good(id, code, category, "Товар " + code, "Поставщик", "Перевозчик",
                new BigDecimal("10.50"), new BigDecimal("12.00"), quantity, quantity * 12);
    }

    private int addGood(String code, String category, int userId) throws Exception {
        send(new Container().setCommand("addGood").setGood(good(0, code, category, 3)).setIntParam(userId));
        // The id is read back by searching for the code and taking the first hit, which relies on
        // the code being unique within this run.
        return ((Good) list("searchGoods", code).get(0)).getId();
    }

    private void subscribe(String command, int userId, String category) throws Exception {
        // The category name goes both into a Category object and into strParam, so both fields
        // carry the same value.
        send(new Container().setCommand(command).setCategory(new Category(0, category)).setIntParam(userId).setStrParam(category));
    }

    private boolean subscribed(int userId, String category) throws Exception {
        return ask(new Container().setCommand("searchSubscribes").setStrParam(category).setIntParam(userId)).getCheck();
    }

    private List<String> categoryNames(String command) throws Exception {
        return list(command, null).stream().map(e -> ((Category) e).getCategory()).collect(Collectors.toList());
    }

    @Test
    void usersAreAddedListedUpdatedAndDeleted() throws Exception {
        int id = addUser("Анна" + RUN, "Иванова", "secret");
        int otherId = addUser("Борис" + RUN, "Петров", "secret");
        // The admin flag makes the id irrelevant, so the other user is listed too.
        assertTrue(users(true, id).stream().anyMatch(u -> u.getId() == otherId));

        List<User> own = users(false, id);
        assertEquals(1, own.size());
        assertEquals("Анна" + RUN, own.get(0).getFirstName());

        // The password is null because updateUser writes only the names and the admin flag.
        send(new Container().setCommand("updateUser").setUser(new User(id, "Анна" + RUN, "Смирнова", true, null)));
        User updated = users(false, id).get(0);
        assertEquals("Смирнова", updated.getLastName());
        assertTrue(updated.isAdmin());

        send(new Container().setCommand("deleteUser").setIntParam(id));
        assertTrue(users(false, id).isEmpty());
        assertEquals(1, users(false, otherId).size());
    }

    @Test
    void authenticateChecksNamesAndPassword() throws Exception {
        int id = addUser("Вера" + RUN, "Кузнецова", "right");
        // The listed password is the stored hash string, not the plain text given at creation.
        assertNotEquals("right", users(false, id).get(0).getPassword());
        assertTrue(authenticate("Вера" + RUN, "Кузнецова", "right"));
        assertFalse(authenticate("Вера" + RUN, "Кузнецова", "wrong"));
        // The right password fails with the wrong last name, because rows are found by both names.
        assertFalse(authenticate("Вера" + RUN, "Иванова", "right"));
    }

    @Test
    void changedPasswordReplacesTheOldOne() throws Exception {
        int id = addUser("Глеб" + RUN, "Орлов", "old");
        // changePassword uses only the id and the password, so the names can be null.
        send(new Container().setCommand("changePassword").setUser(new User(id, null, null, false, "new")));
        assertTrue(authenticate("Глеб" + RUN, "Орлов", "new"));
        assertFalse(authenticate("Глеб" + RUN, "Орлов", "old"));
    }

    @Test
    void categoriesAreAddedListedRenamedAndDeleted() throws Exception {
        String second = "Б" + RUN;
        String first = "А" + RUN;
        // The Б category is added before А, so name order and id order differ: getAllCategories
        // must put А first, and getAllCategories2 must put Б first.
        send(new Container().setCommand("addCategory").setCategory(new Category(0, second)));
        send(new Container().setCommand("addCategory").setCategory(new Category(0, first)));

        List<String> byName = categoryNames("getAllCategories");
        assertTrue(byName.indexOf(first) < byName.indexOf(second));
        assertEquals(byName, categoryNames("getCategories"));
        List<String> byId = categoryNames("getAllCategories2");
        assertTrue(byId.indexOf(second) < byId.indexOf(first));

        List<Entity> found = list("getCategoryId", first);
        assertEquals(1, found.size());
        int id = ((Category) found.get(0)).getId();

        String renamed = "В" + RUN;
        // After the rename, the old name finds nothing and the new name finds the same id.
        send(new Container().setCommand("updateCategory").setCategory(new Category(id, renamed)).setIntParam(id));
        assertTrue(list("getCategoryId", first).isEmpty());
        assertEquals(id, ((Category) list("getCategoryId", renamed).get(0)).getId());

        send(new Container().setCommand("deleteCategory").setIntParam(id));
        assertTrue(list("getCategoryId", renamed).isEmpty());
    }

    @Test
    void goodsAreAddedSearchedFilteredUpdatedAndDeleted() throws Exception {
        String category = "Инструмент" + RUN;
        // User id 1 is passed as the one making the change, and that user is expected to exist.
        int id = addGood("T" + RUN + "1", category, 1);
        addGood("T" + RUN + "2", category, 1);
        addGood("U" + RUN, "Другое" + RUN, 1);

        assertTrue(list("getAllGoods", null).stream().anyMatch(e -> ((Good) e).getId() == id));
        // Searching by the shared T part is expected to find both T goods and not the U one.
        assertEquals(2, list("searchGoods", "T" + RUN).size());
        List<Entity> inCategory = list("sortGoods", category);
        assertEquals(2, inCategory.size());
        Good stored = (Good) inCategory.get(0);
        assertEquals("T" + RUN + "1", stored.getCode());
        // BigDecimal equality includes scale, so this also checks that the price comes back as
        // 10.50.
        assertEquals(new BigDecimal("10.50"), stored.getPurchase());

        send(new Container().setCommand("updateGood").setGood(good(id, "T" + RUN + "1", category, 7)).setIntParam(1));
        Good updated = (Good) list("searchGoods", "T" + RUN + "1").get(0);
        assertEquals(7, updated.getQuantity());
        // 84 is 7 times 12, the amount the good helper derives for quantity 7.
        assertEquals(84, updated.getAmount());

        send(new Container().setCommand("deleteGood").setIntParam(id));
        assertEquals(1, list("sortGoods", category).size());
    }

    @Test
    void auditHistoryRecordsAddAndUpdateWithTheUser() throws Exception {
        int userId = addUser("Дарья" + RUN, "Соколова", "pw");
        String code = "H" + RUN;
        int goodId = addGood(code, "Аудит" + RUN, userId);
        // The same new user both adds and updates the good, so both audit entries carry her names.
        send(new Container().setCommand("updateGood").setGood(good(goodId, code, "Аудит" + RUN, 5)).setIntParam(userId));

        List<Entity> history = ask(new Container().setCommand("getAuditHistory").setIntParam(goodId)).getEntityList();
        // Entries are expected in the order the actions happened: the add first, then the update.
        assertEquals(List.of("Добавлен новый товар", "Обновлен товар"),
                history.stream().map(e -> ((AuditHistory) e).getAction()).collect(Collectors.toList()));
        AuditHistory entry = (AuditHistory) history.get(1);
        assertEquals("Дарья" + RUN, entry.getUserFirstName());
        assertEquals("Соколова", entry.getUserLastName());
        assertEquals("Аудит" + RUN, entry.getCategory());
    }

    @Test
    void subscriptionIsStoredOnceFoundAndDeleted() throws Exception {
        int userId = addUser("Егор" + RUN, "Волков", "pw");
        String news = "Новости" + RUN;
        String more = "Ещё" + RUN;
        // Checked before subscribing, so the later true result comes from this test.
        assertFalse(subscribed(userId, news));

        subscribe("subscribe", userId, news);
        subscribe("subscribe", userId, news);
        // The same category is sent three times through two commands, and the listing below must
        // still show it only once.
        subscribe("addSubscribe", userId, news);
        subscribe("addSubscribe", userId, more);
        assertTrue(subscribed(userId, news));

        List<Entity> subscribes = ask(new Container().setCommand("getSubscribes").setCheck(true).setIntParam(userId)).getEntityList();
        // The second category comes first although it was subscribed later, so the listing is not
        // in insertion order.
        assertEquals(List.of(more, news),
                subscribes.stream().map(e -> ((Subscribe) e).getCategory()).collect(Collectors.toList()));

        send(new Container().setCommand("deleteSubscribe").setIntParam(userId).setStrParam(news));
        assertFalse(subscribed(userId, news));
    }

    @Test
    void newsComeOnlyFromSubscribedCategories() throws Exception {
        int reader = addUser("Жанна" + RUN, "Лебедева", "pw");
        int stranger = addUser("Захар" + RUN, "Морозов", "pw");
        String category = "Лента" + RUN;
        subscribe("subscribe", reader, category);
        addGood("N" + RUN, category, stranger);

        // getNews takes the user id as a string in strParam.
        List<Entity> news = ask(new Container().setCommand("getNews").setStrParam(Integer.toString(reader))).getEntityList();
        assertEquals(1, news.size());
        assertEquals(category, ((AuditHistory) news.get(0)).getCategory());
        assertEquals("Захар" + RUN, ((AuditHistory) news.get(0)).getUserFirstName());
        // The user who added the good subscribes to nothing, so his news list is empty.
        assertTrue(ask(new Container().setCommand("getNews").setStrParam(Integer.toString(stranger))).getEntityList().isEmpty());
    }

    @Test
    void plainUserSeesOnlyHimselfAndChangesOnlyHisPassword() throws Exception {
        int id = addUser("Игорь" + RUN, "Новиков", "pw");
        int otherId = addUser("Инна" + RUN, "Новикова", "pw");
        // From here on, this connection acts as a plain user.
        assertTrue(authenticate("Игорь" + RUN, "Новиков", "pw"));
        // Even with the admin flag and another user's id, a plain user gets back only his own row.
        assertEquals(List.of(id), users(true, otherId).stream().map(User::getId).collect(Collectors.toList()));
        send(new Container().setCommand("changePassword").setUser(new User(id, null, null, false, "own")));
        // Making himself admin makes the server close the connection. read returns -1 at the end
        // of the stream, and a timeout would fail instead.
        send(new Container().setCommand("updateUser").setUser(new User(id, "Игорь" + RUN, "Новиков", true, null)));
        assertEquals(-1, socket.getInputStream().read());

        // Reconnecting as admin shows that the admin flag was not stored, while the password
        // change was.
        connect();
        assertFalse(users(false, id).get(0).isAdmin());
        assertTrue(authenticate("Игорь" + RUN, "Новиков", "own"));
        // A plain user changing another user's password also gets disconnected, and after
        // reconnecting the other user's old password still works.
        send(new Container().setCommand("changePassword").setUser(new User(otherId, null, null, false, "other")));
        assertEquals(-1, socket.getInputStream().read());

        connect();
        assertTrue(authenticate("Инна" + RUN, "Новикова", "pw"));
    }

    @Test
    void failedRequestDisconnectsOnlyThatClient() throws Exception {
        // authenticate without a User object ends this connection.
        send(new Container().setCommand("authenticate"));
        assertEquals(-1, socket.getInputStream().read());

        // A new connection that sends a command before authenticating is closed as well.
        open();
        send(new Container().setCommand("getAllCategories"));
        assertEquals(-1, socket.getInputStream().read());

        open();
        // A serializable class outside the protocol closes the connection, and markerRead stays
        // false, so its readObject never ran.
        out.writeObject(new Marker());
        out.flush();
        assertEquals(-1, socket.getInputStream().read());
        assertFalse(markerRead);

        // After three dropped connections the server still serves an authenticated client.
        connect();
        assertNotNull(list("getAllCategories", null));
    }
}
