/*
 * Serves a small HTTP interface over a plain ServerSocket, one request per connection. Each
 * accepted socket is parsed, handed to MyApp.atolWork, answered with JSON and closed. The socket
 * sits in a static field shared by startServer and stopServer, and closing it is what ends the
 * accept loop.
 */
package ru.dortatro.atolWebServer.androidhttpweb;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import ru.dortatro.MyApp;

public class TinyWebServer {

    private static ServerSocket serverSocket;

    //принимает соединения, пока stopServer не закроет сокет; папка файлов не раздаётся
    public static void startServer(String ip, int port, String publicDir) {
        try {
            serverSocket = new ServerSocket();
            // Set before bind so that a restart can reuse the port while old connections linger.
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(ip, port));
            while (true) {
                try (Socket socket = serverSocket.accept()) {
                    handle(socket);
                } catch (IOException e) {
                    if (serverSocket.isClosed()) {
                        return;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void stopServer() throws IOException {
        if (serverSocket != null) {
            serverSocket.close();
        }
    }

    private static void handle(Socket socket) throws IOException {
        // Unbuffered, so readLine takes header bytes one at a time and leaves the body intact for
        // readFully.
        DataInputStream in = new DataInputStream(socket.getInputStream());
        String[] requestLine = readLine(in).split(" ");
        int contentLength = 0;
        for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
            if (header.toLowerCase().startsWith("content-length:")) {
                // 15 is the length of "content-length:", so "Content-Length: 42" gives 42.
                contentLength = Integer.parseInt(header.substring(15).trim());
            }
        }
        byte[] body = new byte[contentLength];
        in.readFully(body);

        String method = requestLine[0];
        String path = requestLine.length > 1 ? requestLine[1] : "";
        String answer = "";
        // This is the default for any other route. POST /requests starts from 400 instead, and any
        // non-empty answer turns either status into 200.
        String status = "404 Not Found";
        if (method.equals("POST") && path.equals("/requests")) {
            answer = MyApp.atolWork(method, "requests", new String(body, StandardCharsets.UTF_8));
            status = "400 Bad Request";
        } else if (method.equals("GET") && path.startsWith("/requests/")) {
            // For "GET /requests/job-1 HTTP/1.1" the id passed on is job-1.
            answer = MyApp.atolWork(method, "requests", path.substring("/requests/".length()));
        }

        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        if (!answer.isEmpty()) {
            status = "200 OK";
        }
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + status + "\r\n"
                + "Content-Type: application/json; charset=utf-8\r\n"
                + "Content-Length: " + bytes.length + "\r\n"
                + "Connection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        out.flush();
    }

    /**
     * Returns the bytes up to a newline, without carriage returns, and decodes them as UTF-8 only
     * once the whole line is read. At end of stream it returns what it has, possibly empty, which
     * also ends the header loop.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString("UTF-8");
    }
}
