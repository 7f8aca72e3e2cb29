/*
 * Stand-in for the game's log server at log.example:10051, which can't be had here. It listens on
 * 127.0.0.1:10051, takes each form POST on /log/jsError.jsp, and keeps and prints its decoded
 * gameid and error fields.
 */
package com.example.log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class LogServer {
	public static final int kPort = 10051;

	public static class Record {
		public String gameid = null;
		public String error = null;
	}

	final HttpServer mServer;
	final List<Record> mRecords = new ArrayList<Record>();

	public LogServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", kPort), 0);
		mServer.createContext("/log/jsError.jsp", this::handle);
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	/**
	 * Waits up to timeoutMillis until count records whose error field holds the given text have
	 * come, and returns those that came.
	 */
	public synchronized List<Record> await(String text, int count, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			List<Record> found = new ArrayList<Record>();
			for (Record record : mRecords) {
				if (record.error != null && record.error.contains(text)) {
					found.add(record);
				}
			}
			long left = end - System.currentTimeMillis();
			if (found.size() >= count || left <= 0) {
				return found;
			}
			wait(left);
		}
	}

	void handle(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_BAD_METHOD, -1);
			exchange.close();
			return;
		}

		Record record = new Record();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int i = pair.indexOf('=');
			String name = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
			String value = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
			if (name.equals("gameid")) {
				record.gameid = value;
			} else if (name.equals("error")) {
				record.error = value;
			}
		}
		System.out.println("log.example received: gameid=" + record.gameid + " error=" + record.error);

		synchronized (this) {
			mRecords.add(record);
			notifyAll();
		}
		exchange.sendResponseHeaders(HttpURLConnection.HTTP_NO_CONTENT, -1);
		exchange.close();
	}
}
