package com.dalvitix.dev18.hebrewaudiobible;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's remote media hosts, JDK only: it serves the files under a folder (audio
 * files and the .m3u / .pls playlists that the playlist managers expand), a live stream at
 * /stream that loops the audio files of its stream/ folder with Shoutcast/ICY metadata naming the
 * one playing, and the Shoutcast status line of that stream at /7.html. The start command and the
 * tests run it on 127.0.0.1; the sections' track arrays reach it as localhost:8089.
 */
public class MediaServer
{
	public static final int DEFAULT_PORT = 8089;
	/** Bytes of audio between two metadata blocks of the stream. */
	static final int META_INTERVAL = 8192;
	static final int BITRATE = 128;
	static final int MAX_LISTENERS = 100;

	private final HttpServer server;
	private final File root;
	private final Set<String> uniqueListeners = new HashSet<String>();
	private int currentListeners;
	private int peakListeners;
	private volatile String songTitle = "";

	/** Serves root on 127.0.0.1 at the port, 8089 unless -Dmedia.port says otherwise. */
	public static MediaServer start(File root) throws IOException
	{
		return new MediaServer(root, Integer.getInteger("media.port", DEFAULT_PORT));
	}

	public MediaServer(File root, int port) throws IOException
	{
		this.root = root;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				String path = exchange.getRequestURI().getPath();
				if (path.equals("/stream"))
				{
					stream(exchange);
				}
				else if (path.equals("/7.html"))
				{
					status(exchange);
				}
				else
				{
					file(exchange, new File(MediaServer.this.root, path));
				}
			}
		});
		server.start();
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	private void file(HttpExchange exchange, File file) throws IOException
	{
		if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath()))
		{
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		String name = file.getName();
		exchange.getResponseHeaders().set("Content-Type", name.endsWith(".m3u") ? "audio/x-mpegurl"
				: name.endsWith(".pls") ? "audio/x-scpls" : name.endsWith(".ogg") ? "audio/ogg" : "application/octet-stream");
		boolean head = "HEAD".equals(exchange.getRequestMethod());
		exchange.sendResponseHeaders(200, head ? -1 : file.length());
		if (!head)
		{
			try (OutputStream out = exchange.getResponseBody())
			{
				Files.copy(file.toPath(), out);
			}
		}
		exchange.close();
	}

	/** Shoutcast's status line: current, status, peak, max, unique listeners, bitrate, song. */
	private void status(HttpExchange exchange) throws IOException
	{
		String line;
		synchronized (this)
		{
			line = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size() + ","
					+ BITRATE + "," + songTitle;
		}
		byte[] body = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	/** Loops the stream folder's files until the listener goes, with metadata when asked for. */
	private void stream(HttpExchange exchange) throws IOException
	{
		File[] files = new File(root, "stream").listFiles();
		if (files == null || files.length == 0)
		{
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		Arrays.sort(files);
		boolean metadata = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
		exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
		exchange.getResponseHeaders().set("icy-name", "Stand-in stream");
		exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
		if (metadata)
		{
			exchange.getResponseHeaders().set("icy-metaint", String.valueOf(META_INTERVAL));
		}
		synchronized (this)
		{
			currentListeners++;
			peakListeners = Math.max(peakListeners, currentListeners);
			uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		exchange.sendResponseHeaders(200, 0);
		try (OutputStream out = exchange.getResponseBody())
		{
			int untilMetadata = META_INTERVAL;
			for (int i = 0; ; i = (i + 1) % files.length)
			{
				String name = files[i].getName();
				songTitle = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
				boolean announced = false;
				try (InputStream in = new java.io.FileInputStream(files[i]))
				{
					byte[] buffer = new byte[1024];
					for (int n; (n = in.read(buffer, 0, metadata ? Math.min(buffer.length, untilMetadata) : buffer.length)) > 0; )
					{
						out.write(buffer, 0, n);
						untilMetadata -= n;
						if (metadata && untilMetadata == 0)
						{
							out.write(metadataBlock(announced ? "" : "StreamTitle='" + songTitle.replace("'", "") + "';"));
							announced = true;
							untilMetadata = META_INTERVAL;
						}
					}
				}
				out.flush();
			}
		}
		catch (IOException e)
		{
			// The listener went away.
		}
		finally
		{
			synchronized (this)
			{
				currentListeners--;
			}
			exchange.close();
		}
	}

	/** A length byte in sixteens, then the text padded with zeros. */
	static byte[] metadataBlock(String text)
	{
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		int blocks = (bytes.length + 15) / 16;
		byte[] block = new byte[1 + blocks * 16];
		block[0] = (byte) blocks;
		System.arraycopy(bytes, 0, block, 1, bytes.length);
		return block;
	}
}
