package server;

import dao.CategoryDAO;
import dao.GoodDAO;
import dao.SubscribeDAO;
import dao.UserDAO;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

/**
 * Класс многопоточного сервера
 */
public class Server {
    private boolean shutdown = false;

    /**
     * This is set in the constructor before StartServer, so ClientThread can reach ShutdownClient.
     */
    static Server usersServer;
    ArrayList clientList = new ArrayList();
    static GoodDAO goodDAO;
    static UserDAO userDAO;
    static CategoryDAO categoryDAO;
    static SubscribeDAO subscribeDAO;

    /**
     * Конструктор
     * Создает сервер
     */
    Server() {
        // This must come before StartServer, which does not return while the accept loop runs.
        usersServer = this;
        StartServer();
    }

    /**
     * Возвращает GoodDAO
     *
     * @return GoodDAO
     */
    public static GoodDAO getGoodDAO() {
        return goodDAO;
    }

    /**
     * Возвращает UserDAO
     *
     * @return UserDAO
     */
    public static UserDAO getUserDAO() {
        return userDAO;
    }

    /**
     * Возвращает CategoryDAO
     *
     * @return CategoryDAO
     */
    public static CategoryDAO getCategoryDAO() {
        return categoryDAO;
    }

    /**
     * Возвращает SubscribeDAO
     *
     * @return subscribeDAO
     */
    public static SubscribeDAO getSubscribeDAO() {
        return subscribeDAO;
    }

    /**
     * Запуск
     *
     * @param args аргумент
     */
    public static void main(String[] args) {
        new Server();
    }

    /**
     * Запускает сервер
     * Инициализирует экземпляры классов категорий, товаров, пользователей и подписок
     * Ожидает соединения с клиентом в цикле
     * Для каждого соединения запускает отдельный поток обработки
     */
    private void StartServer() {
        try {
            // Port 1000 is below 1024, so on Unix-like systems binding it usually needs elevated
            // rights.
            ServerSocket serverSocket = new ServerSocket(1000);
            System.out.println("Сервер запущен");
            System.out.println("Ожидание соединения");

            // The DAOs are created before the first accept, so no client thread sees them as null.
            userDAO = new UserDAO();
            goodDAO = new GoodDAO();
            categoryDAO = new CategoryDAO();
            subscribeDAO = new SubscribeDAO();

            while (!shutdown) {
                Socket incoming = serverSocket.accept();
                ClientThread client = new ClientThread(incoming);
                // Entries leave this list through ShutdownClient when a client disconnects.
                clientList.add(client);
                Thread thread = new Thread(client);
                thread.start();
            }
        } catch (IOException ex) {
            System.out.println("Внутреняя ошибка сервера: " + ex.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Удаляет клиента из списка подключенных
     *
     * @param client клиент
     */
    public void ShutdownClient(ClientThread client) {
        clientList.remove(client);
    }

    /**
     * Возвращает клиента
     *
     * @param index индекс
     * @return клиент
     */
    public ClientThread getClient(int index) {
        // The index follows connection order and shifts as earlier clients disconnect.
        return (ClientThread) clientList.get(index);
    }
}
