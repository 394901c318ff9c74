/*
 * Stores, fetches and deletes files on FastDFS through the csource client. Each public method
 * first makes sure the clients exist through OpenConnect, which reads a classpath properties file,
 * writes the JVM-wide ClientGlobal settings and connects to one tracker. Uploads return an id of
 * the form group/remote path, which deleteFile and getFileBytes split back apart; downloadFile
 * instead takes a full URI and strips its scheme and host first.
 */
package com.galtavik.server.edu.fastdfsTools.impl;

import com.galtavik.server.edu.fastdfsTools.FastDfsFileESA;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.csource.common.NameValuePair;
import org.csource.fastdfs.ClientGlobal;
import org.csource.fastdfs.StorageClient;
import org.csource.fastdfs.StorageClient1;
import org.csource.fastdfs.StorageServer;
import org.csource.fastdfs.TrackerClient;
import org.csource.fastdfs.TrackerGroup;
import org.csource.fastdfs.TrackerServer;
import org.springframework.core.io.ClassPathResource;
import org.springframework.util.FileCopyUtils;

/**
 * Each instance keeps the clients that its OpenConnect last built; its methods are synchronized, so
 * one call at a time uses them.
 */
public class FastDfsFileHadler implements FastDfsFileESA {
	/**
	 * Separator between group name and remote path, and between URI parts.
	 */
	private static final String MARK = "/";
	/**
	 * Read through the class loader, so the path is relative to the classpath root.
	 */
	private static final String FDFS_CLIENT_CONF = "dev/properties/fastdfs_client.conf";// fastdfs-client配置的路径
	private static final String CONNECT_TIMEOUT = "connect_timeout";
	private static final String NETWORK_TIMEOUT = "network_timeout";
	private static final String HTTP_ANTI_STEAL_TOKEN = "http.anti_steal_token";
	private static final String HTTP_TRACKER_HTTP_PORT = "http.tracker_http_port";
	private static final String TRACKER_SERVER_READ = "tracker_server_read";
	private static final String TRACKER_SERVER = "tracker_server";
	private static final String CHARSET = "charset";
	private static final String HTTP_SECRET_KEY = "http.secret_key";
	private static Logger logger = Logger.getLogger(FastDfsFileHadler.class);
	/**
	 * Null until the first OpenConnect, which replaces this field and the fields below together,
	 * so storageClient and storageClient1 are both set or both null and either null check tells
	 * whether a connection exists.
	 */
	private TrackerClient trackerClient;
	private TrackerServer trackerServer;
	private StorageServer storageServer;
	private StorageClient storageClient;
	private StorageClient1 storageClient1;
	
	/**
	 * 打开连接
	 * 
	 * @return void
	 */
	private void OpenConnect() throws Exception {
		// A missing resource leaves inCfg null, so prop.load fails before any setting changes.
		ClassPathResource cpr = new ClassPathResource(FDFS_CLIENT_CONF);
		InputStream inCfg = cpr.getClassLoader().getResourceAsStream(
				FDFS_CLIENT_CONF);
		Properties prop = new Properties();
		prop.load(inCfg);
		inCfg.close();
		// 链接超时时间
		String connect_timeout = prop.getProperty(CONNECT_TIMEOUT);
		// 网络超时时间
		String network_timeout = prop.getProperty(NETWORK_TIMEOUT);
		// 获取资源是否需要防盗链
		String anti_steal_token = prop.getProperty(HTTP_ANTI_STEAL_TOKEN);
		// 该端口为fastdfs下载的端口（Tomcat嵌入的http服务器端口）
		String tracker_http_port = prop.getProperty(HTTP_TRACKER_HTTP_PORT);
		// 链接服务器IP :port
		String conf_trackerServer = prop.getProperty(TRACKER_SERVER);
		String charset = prop.getProperty(CHARSET);
		String secret_key = prop.getProperty(HTTP_SECRET_KEY);

		// 读取配置的超时时间
		if (null != connect_timeout && !connect_timeout.isEmpty()) {
			// ClientGlobal settings are static, so each value written here holds for every handler
			// instance; a blank or missing timeout keeps the earlier value.
			ClientGlobal.setG_connect_timeout(Integer.parseInt(connect_timeout));
		}
		// 读取配置的超时时间
		if (null != network_timeout && !network_timeout.isEmpty()) {
			ClientGlobal.setG_network_timeout(Integer.parseInt(network_timeout));
		}
		// 读取是否需要防盗链
		if ("no".equals(anti_steal_token)) {
			// Only the exact value no turns the token off; any other value, or none, leaves the
			// earlier setting.
			ClientGlobal.setG_anti_steal_token(false);
		}
		// 读取编码方式
		ClientGlobal.setG_charset(charset);
		// 读取httpSecretKey
		ClientGlobal.setG_secret_key(secret_key);
		// 读取该端口为fastdfs下载的端口（Tomcat嵌入的http服务器端口）
		if (null != tracker_http_port && !tracker_http_port.isEmpty()) {
			ClientGlobal.setG_tracker_http_port(Integer
					.parseInt(tracker_http_port));
		}
		// 读取服务器列表(ip:port)
		InetSocketAddress[] tracker_servers = new InetSocketAddress[1];
		// tracker_server must be one host:port pair, so h:9000 gives addr [h, 9000]; a value with
		// no colon fails at addr[1].
		String[] addr = conf_trackerServer.split(":");
		tracker_servers[0] = new InetSocketAddress(addr[0],Integer.parseInt(addr[1]));

		ClientGlobal.setG_tracker_group(new TrackerGroup(tracker_servers));

		trackerClient = new TrackerClient();
		// The stream upload calls OpenConnect on every use, so the previous tracker connection is
		// closed before it is replaced.
		if (null != trackerServer) trackerServer.close();
		trackerServer = trackerClient.getConnection();
		storageServer = null;
		storageClient = new StorageClient(trackerServer, storageServer);
		storageClient1 = new StorageClient1(trackerServer, storageServer);
	}

	
	
	@Override
	public synchronized String uploadFile(byte[] filebuff, String fileName, String suffix)throws Exception {
		/**
		 * 上传文件操作(上传文件使用二进制数据)
		 * */
		// 参数不定 这里设置了3个的情况 ---内容就是对上传的文件描述
		NameValuePair[] metaList = new NameValuePair[3];
		metaList[0] = new NameValuePair("fileName", fileName);
		metaList[1] = new NameValuePair("fileExtName", suffix);
		// A null filebuff fails here before any connection opens; an empty one is recorded as
		// length 0.
		metaList[2] = new NameValuePair("fileLength", String.valueOf(filebuff.length));

		// Opens the connection if none is open yet, else uses the clients from the last
		// OpenConnect; returns an id in group/remote form.
		if (null == storageClient1) OpenConnect();
		// suffix is used as the stored file's extension as well as in the metadata.
		String fileId = storageClient1.upload_file1(filebuff, suffix, metaList);
		return fileId;
	}

	@Override
	public synchronized byte[] downloadFile(String uri) throws Exception {
		if (null == storageClient) OpenConnect();
		// 去掉协议和主机部分，处理后为 /group1/M00/00/35/文件名
		for (int i = 0; i < 3; i++) {
			// Each pass keeps the text from the next slash after position 0: for an http URI the
			// passes stop at the first slash after the colon, then the second, then the one ending
			// host:port, leaving /g1/M00/a.jpg. With fewer slashes indexOf returns -1 and
			// substring throws.
			int index = uri.indexOf(MARK, 1);
			uri = uri.substring(index);
		}
		// 去掉开头的 /，处理后为 group1/M00/00/35/文件名
		uri = uri.substring(1, uri.length());
		// 获取组名
		String gruopName = uri.substring(0, uri.indexOf(MARK));
		// From g1/M00/a.jpg the group is g1 and the remote name is M00/a.jpg.
		return storageClient.download_file(gruopName, uri.substring(
				uri.indexOf(MARK) + 1, uri.length()));
	}

	@Override
	public synchronized void deleteFile(String fdsPath) throws Exception {
		if (null == storageClient) OpenConnect();
		// fdsPath is an id as uploadFile returns it: g1/M00/a.jpg splits into group g1 and remote
		// M00/a.jpg, and a path with no slash makes substring throw.
		String gruopName = fdsPath.substring(0, fdsPath.indexOf(MARK));
		storageClient.delete_file(gruopName,
				fdsPath.substring(fdsPath.indexOf(MARK) + 1, fdsPath.length()));
	}

	@Override
	public synchronized byte[] getFileBytes(String fdsPath) throws Exception {
		if (null == storageClient) OpenConnect();
		// Same split and download as downloadFile, but for an id without scheme or host.
		String gruopName = fdsPath.substring(0, fdsPath.indexOf(MARK));
		byte[] data = storageClient.download_file(gruopName,
				fdsPath.substring(fdsPath.indexOf(MARK) + 1, fdsPath.length()));
		return data;
	}
	@Override
	public synchronized String uploadFile(InputStream is, String fileName, String suffix)
			throws Exception {
		// Reads the whole stream and closes it, so the size is its full length.
		byte[] content = FileCopyUtils.copyToByteArray(is);
		// Rebuilds the clients before every stream upload; the old tracker connection is closed.
		OpenConnect();
		// 参数不定 这里设置了2个的情况 ---内容就是对上传的文件描述
		NameValuePair[] metaList = new NameValuePair[2];
		// Unlike the byte upload, no fileLength entry is stored.
		metaList[0] = new NameValuePair("fileName", fileName);
		metaList[1] = new NameValuePair("fileExtName", suffix);
		String fileId = storageClient1.upload_file1(content, suffix, metaList);
		//关闭流
		is.close();
		return fileId;
	}

}
