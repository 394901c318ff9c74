/*
 * Lazily creates one shared FastDfsFileHadler with double-checked locking on a volatile field, so
 * every caller of getInstance gets the same handler and its connection state.
 */
package com.galtavik.server.edu.fastdfsTools.ins;

import com.galtavik.server.edu.fastdfsTools.FastDfsFileESA;
import com.galtavik.server.edu.fastdfsTools.impl.FastDfsFileHadler;

public class FastDfsFileUtil {
	private static volatile FastDfsFileESA fastDfsFileESA = null;

	private FastDfsFileUtil() {
		
	}

	public static FastDfsFileESA getInstance() {
		if (fastDfsFileESA == null) {
			synchronized (FastDfsFileESA.class) {
				if (fastDfsFileESA == null)
					fastDfsFileESA = new FastDfsFileHadler();
			}
		}
		return fastDfsFileESA;
	}
}
