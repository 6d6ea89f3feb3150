/*
 * Serves one connected client over a socket. It reads serialized Container requests in a loop and
 * dispatches each one by its command string to the user, subscription, category and good DAOs that
 * Server holds statically. It writes a reply Container for authenticate and for commands that
 * return data, and nothing for commands that change records. The first accepted command must be
 * authenticate; the User stored afterwards drives the permission checks. Any exception, including
 * the client closing the connection, ends the loop, and the finally block closes the socket and
 * removes this handler from the server's client list.
 */
package server;

import core.Container;
import core.Entity;
import core.User;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.sql.SQLException;
import java.util.List;

/**
 * Поток обработки запросов одного клиента
 */
public class ClientThread implements Runnable {

    /**
     * Set to null in the finally block, which is what stops the outer loop in run after a single
     * pass.
     */
    private Socket socket;
    /**
     * Set only in the finally block, so the inner read loop never ends normally and is left only
     * through an exception.
     */
    private boolean shutdown = false;
    //потоки данных
    private ObjectInputStream inStream;
    /**
     * Written only by handlers that return data; add, update and delete commands send nothing
     * back, so the client must not wait for a reply to them.
     */
    private ObjectOutputStream outStream;
    //пользователь, вошедший командой authenticate
    private User user;

    /**
     * Конструктор
     *
     * @param socket - сокет для связи сервера и клиента
     */
    ClientThread(Socket socket) {
        this.socket = socket;
    }

    /**
     * Читает запросы клиента и обрабатывает их. Каждый запрос определяется по команде.
     * До входа командой authenticate другие команды не выполняются, пользователями управляет администратор.
     * При ошибке или разрыве соединения клиент отключается.
     */
    @Override
    public void run() {
        while (socket != null) {
            try {
                // The ObjectInputStream constructor blocks until the client's stream header
                // arrives, so the client has to create and flush its own output stream before it
                // waits for the header the server writes when creating outStream.
                inStream = new ObjectInputStream(socket.getInputStream());
                //читаются только классы протокола: core, коллекции, числа и даты
                inStream.setObjectInputFilter(ObjectInputFilter.Config.createFilter("core.*;java.util.*;java.math.*;java.lang.*;!*"));
                outStream = new ObjectOutputStream(socket.getOutputStream());
                while (!shutdown) {
                    // readObject throws EOFException when the client closes the connection and
                    // InvalidClassException when the filter rejects a class; both are IOExceptions
                    // and end the session without a message, while a request that is not a
                    // Container fails the cast with ClassCastException.
                    Container container = (Container) inStream.readObject();
                    // Example: before login a request with command getNews throws
                    // SecurityException, the generic handler prints it and the finally block
                    // disconnects the client; a null command is refused here as well, since equals
                    // on the literal returns false.
                    if (user == null && !"authenticate".equals(container.getCommand())) {
                        throw new SecurityException("Клиент не вошел в систему");
                    }

                    // A command matching no case is skipped without a reply and the loop reads the
                    // next request; a null command after login makes the switch throw
                    // NullPointerException, which ends the session.
                    switch (container.getCommand()) {
                        // For a non-admin the flag is forced to false and the id to the user's
                        // own, so user 7 sending check true and intParam 3 results in
                        // getUsers(false, 7); an admin's values pass through unchanged.
                        case "getUsers": {
                            //не администратор получает только себя
                            List<Entity> userList = Server.getUserDAO().getUsers(container.getCheck() && user.isAdmin(),
                                    user.isAdmin() ? container.getIntParam() : user.getId());
                            Container answerContainer = new Container();
                            answerContainer.setEntityList(userList);
                            outStream.writeObject(answerContainer);
                        }
                        break;

                        case "deleteUser": {
                            // requireAdmin throws before the DAO call, so a non-admin's delete,
                            // update or add request never reaches the database and ends the
                            // session instead.
                            requireAdmin();
                            Server.getUserDAO().deleteUser(container.getIntParam());
                        }
                        break;

                        case "updateUser": {
                            requireAdmin();
                            Server.getUserDAO().updateUser(container.getUser());
                        }
                        break;

                        case "addUser": {
                            requireAdmin();
                            Server.getUserDAO().addUser(container.getUser());
                        }
                        break;

                        case "authenticate": {
                            // The answer is written before user is set, and user changes only on
                            // success, so a failed attempt by a client already logged in leaves
                            // the previous user in place.
                            boolean check = Server.getUserDAO().authenticate(container.getUser());
                            Container answerContainer = new Container();
                            answerContainer.setCheck(check);
                            outStream.writeObject(answerContainer);
                            if (check) {
                                user = container.getUser();
                            }
                            // Printed whether or not the check succeeded, using the name sent in
                            // the request.
                            System.out.println("Клиент подключен: " + container.getUser().getFirstName() + " " +
                                    container.getUser().getLastName());
                        }
                        break;

                        case "changePassword": {
                            // Changing one's own password needs no admin rights; a request for any
                            // other id does.
                            if (container.getUser().getId() != user.getId()) {
                                requireAdmin();
                            }
                            Server.getUserDAO().changePassword(container.getUser());
                        }
                        break;

                        case "getSubscribes": {
                            List<Entity> subscribesList = Server.getSubscribeDAO().getSubscribes
                                    (container.getCheck(), container.getIntParam());
                            Container answerContainer = new Container();
                            answerContainer.setEntityList(subscribesList);
                            outStream.writeObject(answerContainer);
                        }
                        break;

                        // With no break here, addSubscribe falls through into the subscribe case
                        // and performs the same addSubscribe call.
                        case "addSubscribe": {
                        }

                        case "subscribe": {
                            Server.getSubscribeDAO().addSubscribe(container.getCategory(),
                                    container.getIntParam(), container.getStrParam());
                        }
                        break;

                        case "deleteSubscribe": {
                            Server.getSubscribeDAO().deleteSubscribe(container.getIntParam(),
                                    container.getStrParam());
                        }
                        break;

                        case "searchSubscribes": {
                            Boolean found = Server.getSubscribeDAO().searchSubscribes(container.getStrParam(),
                                    container.getIntParam());
                            Container answerContainer = new Container();
                            answerContainer.setCheck(found);
                            outStream.writeObject(answerContainer);
                        }
                        break;

                        case "getAllCategories": {
                            List<Entity> allCategoriesList = Server.getCategoryDAO().getAllCategories();
                            Container answerContainer = new Container();
                            answerContainer.setEntityList(allCategoriesList);
                            outStream.writeObject(answerContainer);
                        }
                        break;

                        // Differs from getAllCategories only in calling the query ordered by id.
                        case "getAllCategories2": {
                            List<Entity> allCategoriesByIdList = Server.getCategoryDAO().getAllCategoriesOrderedById();
                            Container answerContainer = new Container();
                            answerContainer.setEntityList(allCategoriesByIdList);
                            outStream.writeObject(answerContainer);
                        }
                        break;

                        case "addCategory": {
                            Server.getCategoryDAO().addCategory(container.getCategory(), container.getIntParam());
                        }
                        break;

                        case "updateCategory": {
                            Server.getCategoryDAO().updateCategory(container.getCategory(), container.getIntParam());
                        }
                        break;

                        case "deleteCategory": {
                            Server.getCategoryDAO().deleteCategory(container.getIntParam());
                        }
                        break;

                        case "getCategoryId": {
                            List<Entity> categoryIdList = Server.getCategoryDAO().getCategoryId(container.getStrParam());
                            Container answerContainer = new Container();
                            answerContainer.setEntityList(categoryIdList);
                            outStream.writeObject(answerContainer);
                        }
                        break;

                        case "getNews": {
                            List<Entity> newsList = Server.getGoodDAO().getNews(container.getIntParam(),
                                    container.getStrParam());
                            Container answerContainer = new Container();
                            answerContainer.setEntityList(newsList);
                            outStream.writeObject(answerContainer);
                        }
                        break;

                        case "getAuditHistory": {
                            List<Entity> auditHistoryList = Server.getGoodDAO().getAuditHistory(container.getIntParam());
                            Container answerContainer = new Container();
                            answerContainer.setEntityList(auditHistoryList);
                            outStream.writeObject(answerContainer);
                        }
                        break;

                        case "sortGoods": {
                            List<Entity> sortedGoodList = Server.getGoodDAO().sortGoods(container.getStrParam());
                            Container answerContainer = new Container();
                            answerContainer.setEntityList(sortedGoodList);
                            outStream.writeObject(answerContainer);
                        }
                        break;

                        case "searchGoods": {
                            List<Entity> goodList = Server.getGoodDAO().searchGoods(container.getStrParam());
                            Container answerContainer = new Container();
                            answerContainer.setEntityList(goodList);
                            outStream.writeObject(answerContainer);
                        }
                        break;

                        // Same DAO call as getAllCategories, so both commands return identical
                        // data.
                        case "getCategories": {
                            List<Entity> categoriesList = Server.getCategoryDAO().getAllCategories();
                            Container answerContainer = new Container();
                            answerContainer.setEntityList(categoriesList);
                            outStream.writeObject(answerContainer);
                        }
                        break;

                        case "getAllGoods": {
                            List<Entity> allGoodsList = Server.getGoodDAO().getAllGoods();
                            Container answerContainer = new Container();
                            answerContainer.setEntityList(allGoodsList);
                            outStream.writeObject(answerContainer);
                        }
                        break;

                        case "addGood": {
                            Server.getGoodDAO().addGood(container.getGood(), container.getIntParam());
                        }
                        break;

                        case "updateGood": {
                            Server.getGoodDAO().updateGood(container.getGood(), container.getIntParam());
                        }
                        break;

                        case "deleteGood": {
                            Server.getGoodDAO().deleteGood(container.getIntParam());
                        }
                        break;
                    }
                }
            } catch (IOException e) {
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (SQLException e) {
                // A failed query ends the session like any other exception rather than sending an
                // error reply; the client only sees the connection close.
                e.printStackTrace();
            } catch (Exception e) {
                // Catches the SecurityException from the login and admin checks as well as
                // ClassCastException and NullPointerException; each ends the session through the
                // finally block.
                e.printStackTrace();
            } finally {
                try {
                    if (inStream != null) {
                        inStream.close();
                    }
                    // Closing the socket also closes the output stream taken from it; nulling
                    // socket stops the outer loop, and ShutdownClient drops this handler from the
                    // server's shared list.
                    shutdown = true;
                    socket.close();
                    socket = null;
                    Server.usersServer.ShutdownClient(this);
                    System.out.println("Клиент отключен");
                } catch (IOException ex) {
                    System.out.println("Ошибка потока клиента: " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Отказывает, если вошедший пользователь не администратор
     */
    private void requireAdmin() {
        // user is non-null here because every command other than authenticate is refused before
        // login and authenticate never calls this method; the SecurityException is caught in run
        // and ends the session.
        if (!user.isAdmin()) {
            throw new SecurityException("Недостаточно прав");
        }
    }
}
