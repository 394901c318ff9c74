/*
 * Stand-in for a FastDFS tracker and storage server, so the library and its tests run on one
 * machine. Run with: java stubs/FastDfsServer.java [folder]
 * The tracker listens on 127.0.0.1:22122 and names this process, on port 23000, as the storage
 * server of group1. Uploaded files and their metadata are kept in the folder given, or in a new
 * temporary one. It answers only the commands that the client library sends.
 */
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.UUID;

public class FastDfsServer {
	private static final String GROUP = "group1";
	private static final int STORAGE_PORT = 23000;
	private static final byte ERR_NO_ENOENT = 2;
	private static Path root;

	public static void main(String[] args) throws Exception {
		root = args.length > 0 ? Files.createDirectories(Paths.get(args[0]))
				: Files.createTempDirectory("fastdfs");
		System.out.println("FastDFS stand-in keeps its files in " + root.toAbsolutePath());
		listen(STORAGE_PORT);
		listen(22122);
	}

	private static void listen(int port) throws IOException {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			while (true) {
				try {
					Socket sock = server.accept();
					new Thread(() -> serve(sock)).start();
				} catch (IOException e) {
					return;
				}
			}
		}).start();
	}

	/** Answers requests on one connection until the client sends QUIT (82) or closes it. */
	private static void serve(Socket sock) {
		try (Socket s = sock) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			OutputStream out = s.getOutputStream();
			while (true) {
				// header: body length (8 bytes, big-endian), command, status
				byte[] body = new byte[(int) in.readLong()];
				byte cmd = in.readByte();
				in.readByte();
				in.readFully(body);
				switch (cmd) {
				case 101: // tracker, store without group: group, ip, port, store path index
					reply(out, 0, Arrays.copyOf(storage(s), 40));
					break;
				case 102: // tracker, fetch one
				case 103: // tracker, update
					reply(out, 0, storage(s));
					break;
				case 11: { // upload: store path index, file size (8), extension (6), file bytes
					String ext = new String(body, 9, 6, StandardCharsets.UTF_8).trim();
					String name = "M00/00/00/" + UUID.randomUUID().toString().replace("-", "")
							+ (ext.isEmpty() ? "" : "." + ext);
					Path file = root.resolve(name);
					Files.createDirectories(file.getParent());
					Files.write(file, Arrays.copyOfRange(body, 15, body.length));
					ByteArrayOutputStream answer = new ByteArrayOutputStream();
					answer.write(fixed(GROUP, 16));
					answer.write(name.getBytes(StandardCharsets.UTF_8));
					reply(out, 0, answer.toByteArray());
					break;
				}
				case 13: { // set metadata: name length (8), metadata length (8), flag, group (16), name, metadata
					int nameLength = (int) ByteBuffer.wrap(body).getLong(0);
					Path file = file(body, 33, 33 + nameLength);
					boolean found = Files.isRegularFile(file);
					if (found) {
						Files.write(meta(file), Arrays.copyOfRange(body, 33 + nameLength, body.length));
					}
					reply(out, found ? 0 : ERR_NO_ENOENT, new byte[0]);
					break;
				}
				case 14: { // download: offset (8), length (8), group (16), name; 0 and 0: the whole file
					Path file = file(body, 32, body.length);
					if (Files.isRegularFile(file)) {
						reply(out, 0, Files.readAllBytes(file));
					} else {
						reply(out, ERR_NO_ENOENT, new byte[0]);
					}
					break;
				}
				case 12: { // delete: group (16), name
					Path file = file(body, 16, body.length);
					Files.deleteIfExists(meta(file));
					reply(out, Files.deleteIfExists(file) ? 0 : ERR_NO_ENOENT, new byte[0]);
					break;
				}
				default: // QUIT (82); the client sends nothing else
					return;
				}
			}
		} catch (IOException e) {
			// the client closed the connection
		}
	}

	/** Group (16), ip (15) and port (8) of this storage server, as the tracker answers them. */
	private static byte[] storage(Socket s) throws IOException {
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(answer);
		data.write(fixed(GROUP, 16));
		data.write(fixed(s.getLocalAddress().getHostAddress(), 15));
		data.writeLong(STORAGE_PORT);
		return answer.toByteArray();
	}

	private static byte[] fixed(String value, int size) {
		return Arrays.copyOf(value.getBytes(StandardCharsets.UTF_8), size);
	}

	private static Path file(byte[] body, int from, int to) {
		return root.resolve(new String(body, from, to - from, StandardCharsets.UTF_8));
	}

	private static Path meta(Path file) {
		return file.resolveSibling(file.getFileName() + "-m");
	}

	/** One write: header (body length, command 100, status), then the body. */
	private static void reply(OutputStream out, int status, byte[] body) throws IOException {
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(answer);
		data.writeLong(body.length);
		data.writeByte(100);
		data.writeByte(status);
		data.write(body);
		out.write(answer.toByteArray());
	}
}
