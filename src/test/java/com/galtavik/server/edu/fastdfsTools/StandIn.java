package com.galtavik.server.edu.fastdfsTools;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

/**
 * Starts stubs/FastDfsServer.java once in this JVM, waits for its tracker and storage ports and
 * stops it when the JVM ends.
 */
public class StandIn {
	private static Process server;

	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		String java = System.getProperty("java.home") + "/bin/java";
		server = new ProcessBuilder(java, "stubs/FastDfsServer.java", "target/fastdfs").redirectErrorStream(true)
				.redirectOutput(new File("target/fastdfs-stand-in.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			server.destroy();
			try {
				server.waitFor();
			} catch (InterruptedException e) {
				// the JVM ends anyway
			}
		}));
		long end = System.currentTimeMillis() + 60000;
		for (int port : new int[] { 22122, 23000 }) {
			while (true) {
				try (Socket probe = new Socket("127.0.0.1", port)) {
					break;
				} catch (IOException e) {
					if (System.currentTimeMillis() > end) {
						throw e;
					}
					Thread.sleep(100);
				}
			}
		}
	}
}
