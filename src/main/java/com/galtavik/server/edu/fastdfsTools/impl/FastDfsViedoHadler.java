package com.galtavik.server.edu.fastdfsTools.impl;

import com.galtavik.server.edu.fastdfsTools.FastDfsViedoESA;

/**
 * Adds nothing; has clients of its own and all behaviour of FastDfsFileHadler.
 */
public class FastDfsViedoHadler extends FastDfsFileHadler implements
		FastDfsViedoESA {
}
