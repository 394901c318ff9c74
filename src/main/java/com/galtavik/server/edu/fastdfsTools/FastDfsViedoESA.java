/*
 * Adds no methods; it has exactly the file operations of FastDfsFileESA.
 */
package com.galtavik.server.edu.fastdfsTools;

public interface FastDfsViedoESA extends FastDfsFileESA {
}
