/*
 * Checks byte upload, read-back, download by full URL and delete in a JVM where no stream upload
 * has run first. These jobs must open the connection themselves when none is open.
 */
package com.galtavik.server.edu.fastdfsTools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

import com.galtavik.server.edu.fastdfsTools.ins.FastDfsFileUtil;
import com.galtavik.server.edu.fastdfsTools.ins.FastDfsImgUtil;

/** Runs in a JVM of its own (pom.xml), where no stream upload opened the connection before. */
public class FirstCallTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StandIn.start();
	}

	@Test
	public void jobsOpenTheConnectionWhenNoneIsOpen() throws Exception {
		byte[] data = "first call".getBytes(StandardCharsets.UTF_8);
		String id = FastDfsImgUtil.getInstance().uploadFile(data, "first", "png");
		assertArrayEquals(data, FastDfsFileUtil.getInstance().getFileBytes(id));
		assertArrayEquals(data, FastDfsFileUtil.getInstance().downloadFile("http://127.0.0.1:8080/" + id));
		FastDfsFileUtil.getInstance().deleteFile(id);
		// After the delete, reading the same id is expected to give null.
		assertNull(FastDfsFileUtil.getInstance().getFileBytes(id));
	}
}
