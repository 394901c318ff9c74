/*
 * Uploads a local file through the shared file handler with extension mp4 and prints its path and
 * the returned group/remote id; uploadFile closes the stream.
 */
package com.galtavik.server.edu.fastdfsTools.ins;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class Test {

	public static void main(String[] args) throws Exception {
			String pathString ;
			File file = new File("d:/ces1.mp4");
			System.out.print(file.getPath());
			InputStream is = new FileInputStream(file);
			 pathString = FastDfsFileUtil.getInstance().uploadFile(is, file.getName(), "mp4");
			 System.out.print("pathString--------"+pathString);
	}

}
