package com.galtavik.server.edu.fastdfsTools.impl;

import com.galtavik.server.edu.fastdfsTools.FastDfsImgESA;

/**
 * Adds nothing; has clients of its own and all behaviour of FastDfsFileHadler.
 */
public class FastDfsImgHadler extends FastDfsFileHadler implements FastDfsImgESA {
}
