/*
 * Lazily creates one shared FastDfsImgHadler with double-checked locking; it is a separate
 * instance from the other utilities' handlers, with its own clients.
 */
package com.galtavik.server.edu.fastdfsTools.ins;

import com.galtavik.server.edu.fastdfsTools.FastDfsImgESA;
import com.galtavik.server.edu.fastdfsTools.impl.FastDfsImgHadler;

public class FastDfsImgUtil {
	private static volatile FastDfsImgESA fastDfsImgESA = null;

	private FastDfsImgUtil() {
		
	}

	public static FastDfsImgESA getInstance() {
		if (fastDfsImgESA == null) {
			synchronized (FastDfsImgESA.class) {
				if (fastDfsImgESA == null)
					fastDfsImgESA = new FastDfsImgHadler();
			}
		}
		return fastDfsImgESA;
	}
}
