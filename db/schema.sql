-- Схема базы данных склада. Загружается повторно без ошибок.
CREATE DATABASE IF NOT EXISTS warehouse CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'warehouse'@'localhost' IDENTIFIED BY 'warehouse';
GRANT ALL PRIVILEGES ON warehouse.* TO 'warehouse'@'localhost';

USE warehouse;

CREATE TABLE IF NOT EXISTS categories (
    id INT AUTO_INCREMENT PRIMARY KEY,
    category VARCHAR(100) NOT NULL
);

CREATE TABLE IF NOT EXISTS goods (
    id INT AUTO_INCREMENT PRIMARY KEY,
    code VARCHAR(50) NOT NULL,
    category_id VARCHAR(100),
    name VARCHAR(200),
    contractor VARCHAR(200),
    shipper VARCHAR(200),
    purchase DECIMAL(12, 2),
    selling DECIMAL(12, 2),
    quantity INT,
    amount INT
);

CREATE TABLE IF NOT EXISTS audit_history (
    user_id INT,
    category_id VARCHAR(100),
    good_id INT,
    action VARCHAR(200),
    action_date_time TIMESTAMP NULL
);

CREATE TABLE IF NOT EXISTS users (
    id INT AUTO_INCREMENT PRIMARY KEY,
    first_name VARCHAR(100),
    last_name VARCHAR(100),
    admin BOOLEAN NOT NULL DEFAULT FALSE,
    password VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS subscribes (
    id INT AUTO_INCREMENT PRIMARY KEY,
    user_id INT,
    user VARCHAR(100),
    category VARCHAR(100)
);

-- Встроенный администратор (имя admin, фамилия admin, пароль admin, хранится хешем): без него никто не войдёт
INSERT INTO users (first_name, last_name, admin, password)
SELECT 'admin', 'admin', TRUE, 'r0WZhoxIMCBps2CDN+AIDw==:3vQ2xZZtyniCWVN8ldu3/IZiURl+HH34IfEqRc1VfYk=' FROM DUAL
WHERE NOT EXISTS (SELECT * FROM users WHERE first_name = 'admin' AND last_name = 'admin');
