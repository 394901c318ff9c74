/*
 * Runs the upload, download and delete jobs against a local server process that StandIn starts
 * before any test, and reads every upload back through FastDfsFileUtil to compare bytes. All tests
 * share the singletons and the static ClientGlobal settings, so one test's changes to ClientGlobal
 * stay visible to the others. Returned ids are expected to begin with "group1/M00/" and end with
 * the suffix given.
 */
package com.galtavik.server.edu.fastdfsTools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.csource.fastdfs.ClientGlobal;
import org.junit.BeforeClass;
import org.junit.Test;

import com.galtavik.server.edu.fastdfsTools.ins.FastDfsFileUtil;
import com.galtavik.server.edu.fastdfsTools.ins.FastDfsImgUtil;
import com.galtavik.server.edu.fastdfsTools.ins.FastDfsViedoUtil;

public class FastDfsJobsTest {
	/**
	 * Mixes ASCII and CJK text, so byte count and character count differ: 13 ASCII bytes plus 3
	 * bytes for each of the two CJK characters gives 19 bytes for 15 characters.
	 */
	private static final byte[] DATA = "fastdfsTools 文件".getBytes(java.nio.charset.StandardCharsets.UTF_8);

	@BeforeClass
	public static void startServer() throws Exception {
		// start() returns at once when the server is already running, so every test class in this
		// JVM can call it.
		StandIn.start();
	}

	private static String uploadBytes(String suffix) throws Exception {
		return FastDfsImgUtil.getInstance().uploadFile(DATA, "name", suffix);
	}

	@Test
	public void streamUpload() throws Exception {
		String id = FastDfsViedoUtil.getInstance().uploadFile(new ByteArrayInputStream(DATA), "clip", "mp4");
		// Passing id as the message shows the returned id when the check fails.
		assertTrue(id, id.startsWith("group1/M00/") && id.endsWith(".mp4"));
		assertArrayEquals(DATA, FastDfsFileUtil.getInstance().getFileBytes(id));
	}

	@Test
	public void streamUploadReadsTheWholeStream() throws Exception {
		// available() of a SequenceInputStream counts only its first part
		SequenceInputStream is = new SequenceInputStream(new ByteArrayInputStream(DATA), new ByteArrayInputStream(DATA));
		// The stream holds 2 × 19 = 38 bytes, but available() reports only 19, so a reader that
		// trusts available() would store half the data.
		String id = FastDfsFileUtil.getInstance().uploadFile(is, "two", "txt");
		assertEquals(2 * DATA.length, FastDfsFileUtil.getInstance().getFileBytes(id).length);
	}

	@Test
	public void streamUploadsCloseTheOldTrackerConnection() throws Exception {
		FastDfsFileUtil.getInstance().uploadFile(new ByteArrayInputStream(DATA), "first", "txt");
		// Counted after one upload, so the connection that first upload opened is part of the
		// baseline.
		int before = openSockets();
		for (int i = 0; i < 10; i++) {
			FastDfsFileUtil.getInstance().uploadFile(new ByteArrayInputStream(DATA), "again", "txt");
		}
		// Allows up to four extra sockets; ten uploads that each left a connection open would add
		// about ten.
		assertTrue(openSockets() < before + 5);
	}

	/**
	 * Counts entries under /proc/self/fd whose link target begins with "socket:", so this helper
	 * works only on Linux.
	 */
	private static int openSockets() throws Exception {
		int sockets = 0;
		for (File fd : new File("/proc/self/fd").listFiles()) {
			if (fd.exists() && Files.readSymbolicLink(fd.toPath()).toString().startsWith("socket:")) {
				sockets++;
			}
		}
		return sockets;
	}

	@Test
	public void streamUploadsAtOnce() throws Exception {
		// Forty uploads on eight threads alternate between the video and image handlers. Each
		// payload differs ("upload 0" to "upload 39"), so a response delivered to the wrong upload
		// fails the byte comparison.
		ExecutorService pool = Executors.newFixedThreadPool(8);
		List<Future<?>> uploads = new ArrayList<>();
		for (int i = 0; i < 40; i++) {
			byte[] data = ("upload " + i).getBytes(java.nio.charset.StandardCharsets.UTF_8);
			FastDfsFileESA handler = i % 2 == 0 ? FastDfsViedoUtil.getInstance() : FastDfsImgUtil.getInstance();
			uploads.add(pool.submit(() -> {
				String id = handler.uploadFile(new ByteArrayInputStream(data), "clip", "mp4");
				assertArrayEquals(data, FastDfsFileUtil.getInstance().getFileBytes(id));
				return null;
			}));
		}
		// get() rethrows a worker's assertion failure wrapped in ExecutionException, which fails
		// the test; without it, failures would be lost.
		for (Future<?> upload : uploads) {
			upload.get();
		}
		pool.shutdown();
	}

	@Test
	public void byteUpload() throws Exception {
		String id = uploadBytes("png");
		assertTrue(id, id.startsWith("group1/M00/") && id.endsWith(".png"));
		assertArrayEquals(DATA, FastDfsFileUtil.getInstance().getFileBytes(id));
	}

	@Test
	public void downloadByFullUrl() throws Exception {
		String id = uploadBytes("txt");
		// The full URL carries host and port 8080 before the id, and the same bytes must come
		// back.
		assertArrayEquals(DATA, FastDfsFileUtil.getInstance().downloadFile("http://127.0.0.1:8080/" + id));
	}

	@Test
	public void deleteRemovesTheFile() throws Exception {
		String id = uploadBytes("txt");
		FastDfsFileUtil.getInstance().deleteFile(id);
		// A missing file is expected to yield null, not an exception.
		assertNull(FastDfsFileUtil.getInstance().getFileBytes(id));
	}

	@Test
	public void singletons() {
		assertNotNull(FastDfsFileUtil.getInstance());
		assertSame(FastDfsFileUtil.getInstance(), FastDfsFileUtil.getInstance());
		assertNotNull(FastDfsImgUtil.getInstance());
		assertSame(FastDfsImgUtil.getInstance(), FastDfsImgUtil.getInstance());
		assertNotNull(FastDfsViedoUtil.getInstance());
		assertSame(FastDfsViedoUtil.getInstance(), FastDfsViedoUtil.getInstance());
	}

	@Test
	public void settingsFileReachesTheClient() throws Exception {
		// Set to true first, so the false checked below shows the upload reloaded the settings and
		// overwrote it.
		ClientGlobal.setG_anti_steal_token(true);
		FastDfsFileUtil.getInstance().uploadFile(new ByteArrayInputStream(DATA), "settings", "txt");
		assertEquals(3000, ClientGlobal.g_connect_timeout);
		assertEquals(20000, ClientGlobal.g_network_timeout);
		assertEquals("UTF-8", ClientGlobal.g_charset);
		assertFalse(ClientGlobal.g_anti_steal_token);
		assertEquals(8080, ClientGlobal.g_tracker_http_port);
		// Must match the address and port the local tracker listens on.
		assertEquals(new InetSocketAddress("127.0.0.1", 22122), ClientGlobal.g_tracker_group.tracker_servers[0]);
	}

	@Test
	public void pathWithoutSlashThrows() {
		// An id with no '/' cannot be split into group and file name, and these calls are expected
		// to fail with this exception type.
		assertThrows(StringIndexOutOfBoundsException.class, () -> FastDfsFileUtil.getInstance().deleteFile("nofile"));
		assertThrows(StringIndexOutOfBoundsException.class, () -> FastDfsFileUtil.getInstance().getFileBytes("nofile"));
	}
}
