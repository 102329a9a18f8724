package com.syrilin.mxl.leadpod.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a Star receipt printer on the network (a device). The app's real StarIO library
 * reaches it with the port name "TCP:127.0.0.1" (the library always uses port 9100). It answers
 * the library's requests as a ready printer and appends every other byte it receives (the app's
 * print data, unchanged) to a file:
 * <ul>
 * <li>{@code 10 04 04} (status) and {@code 1b 76} (status at the end of a checked block): one byte
 * {@code 0x00}, ready;</li>
 * <li>{@code 1b 1d} (firmware): the line {@code <model>Ver<version>\n}.</li>
 * </ul>
 * Tests start it in-process; {@link #stop()} returns once the data received so far is in the file.
 */
public class StarPrinter {

	/** The library connects to port 9100 only. */
	private static final int PORT = 9100;
	private static final String MODEL = "STANDIN";
	private static final String VERSION = "2.3";

	private static final byte[][] REQUESTS = {
			{0x10, 0x04, 0x04},
			{0x1b, 0x76},
			{0x1b, 0x1d}};

	private final ServerSocket server;
	private final File out;
	private final List<Socket> sockets = new ArrayList<>();
	private final List<Thread> threads = new ArrayList<>();
	private final Thread acceptThread;

	private StarPrinter(File out, int port) throws IOException {
		this.out = out;
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress("127.0.0.1", port));
		acceptThread = new Thread(this::acceptLoop, "StarPrinter-accept");
		acceptThread.setDaemon(true);
		acceptThread.start();
	}

	/** Listens on 127.0.0.1:9100 and appends print data to {@code out}. */
	public static StarPrinter start(File out) {
		try {
			return new StarPrinter(out, PORT);
		} catch (IOException e) {
			throw new IllegalStateException("cannot listen on 127.0.0.1:" + PORT, e);
		}
	}

	/**
	 * Stops listening, lets open connections finish (closing them after 2 s) and returns when
	 * everything received is written to the file.
	 */
	public void stop() {
		try {
			server.close();
		} catch (IOException e) {
			// already closed
		}
		try {
			acceptThread.join(2000);
			List<Thread> running;
			synchronized (threads) {
				running = new ArrayList<>(threads);
			}
			for (Thread t : running) {
				t.join(2000);
			}
			synchronized (threads) {
				for (Socket s : sockets) {
					try {
						s.close();
					} catch (IOException e) {
						// ignore
					}
				}
			}
			for (Thread t : running) {
				t.join(2000);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				final Socket socket = server.accept();
				Thread t = new Thread(() -> serve(socket), "StarPrinter-conn");
				t.setDaemon(true);
				synchronized (threads) {
					sockets.add(socket);
					threads.add(t);
				}
				t.start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private void serve(Socket socket) {
		byte[] pending = new byte[3];
		int pendingLen = 0;
		try (Socket s = socket;
				InputStream in = s.getInputStream();
				OutputStream reply = s.getOutputStream();
				FileOutputStream file = new FileOutputStream(out, true)) {
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				for (int i = 0; i < n; i++) {
					pending[pendingLen++] = buf[i];
					// Pass on leading bytes until what is pending could still be a request.
					while (pendingLen > 0 && !isRequestPrefix(pending, pendingLen)) {
						data.write(pending[0]);
						System.arraycopy(pending, 1, pending, 0, --pendingLen);
					}
					int request = completeRequest(pending, pendingLen);
					if (request >= 0) {
						pendingLen = 0;
						writeData(file, data);
						if (request == 2) {
							reply.write((MODEL + "Ver" + VERSION + "\n").getBytes(StandardCharsets.US_ASCII));
						} else {
							reply.write(0x00);
						}
						reply.flush();
					}
				}
				writeData(file, data);
			}
			file.write(pending, 0, pendingLen);
		} catch (IOException e) {
			// connection closed
		}
	}

	private static void writeData(FileOutputStream file, ByteArrayOutputStream data) throws IOException {
		if (data.size() > 0) {
			data.writeTo(file);
			file.flush();
			data.reset();
		}
	}

	private static boolean isRequestPrefix(byte[] pending, int len) {
		for (byte[] r : REQUESTS) {
			if (len <= r.length && startsWith(r, pending, len)) {
				return true;
			}
		}
		return false;
	}

	private static int completeRequest(byte[] pending, int len) {
		for (int i = 0; i < REQUESTS.length; i++) {
			if (REQUESTS[i].length == len && startsWith(REQUESTS[i], pending, len)) {
				return i;
			}
		}
		return -1;
	}

	private static boolean startsWith(byte[] request, byte[] pending, int len) {
		for (int i = 0; i < len; i++) {
			if (request[i] != pending[i]) {
				return false;
			}
		}
		return true;
	}
}
