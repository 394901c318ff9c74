package com.galtavik.server.edu.fastdfsTools;

import java.io.InputStream;

/**
 * downloadFile expects a full URL with scheme and host, while deleteFile and getFileBytes expect a
 * bare group/remote path with no leading slash, as returned by uploadFile.
 */
public interface  FastDfsFileESA{
	
	/**
	 * 流的上传 key 需要以参数的形式传经 否则会获取不到值
	 * @param is 上传的文件必须是流 （有value的）
	 * @param fileName 文件名称
	 * @param suffix 文件后缀
	 * @return
	 * @throws Exception
	 * @return String
	 */
	public String uploadFile(InputStream is,String fileName, String suffix) throws Exception;
	/**
	 * 传二进制
	 * @param filebuff 需要有value
	 * @param fileName 文件名称不带格式
	 * @param suffix 文件后缀
	 * @return
	 * @throws Exception
	 * @return String
	 */
	public String uploadFile(byte[] filebuff,String fileName, String suffix) throws Exception;
	/**
	 * 二进制下载
	 * @param uri 文件路径
	 * @return
	 * @throws Exception
	 * @return byte[]
	 */
	public byte[] downloadFile(String uri) throws Exception;
	/**
	 * 删除文件
	 * @param fdsPath
	 * @throws Exception
	 * @return void
	 */
	public void deleteFile(String fdsPath) throws Exception;
	/**
	 * 获取文件字节
	 * @param fdsPath
	 * @return
	 * @throws Exception
	 * @return byte[]
	 */
	public byte[] getFileBytes(String fdsPath)throws Exception;
}
