package com.dalvitix.dev18.hebrewaudiobible;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's Shoutcast status from its server's status page /7.html (the line
 * "current,status,peak,max,unique,bitrate,songtitle"); when that line names no song, the title
 * comes from the stream's own ICY metadata. The listener hears of a failed read through onError,
 * with the stream's URL and one of the ERROR_ statuses, and then always gets onSuccess, with
 * StreamMetadata.empty() when there is no status.
 */
public class MetadataFetchTask extends TrackInfoTask<String, StreamMetadata>
{
	public interface ResultListener
	{
		void onSuccess(StreamMetadata metadata);

		void onError(String url, int status);
	}

	/** The stream's server has no status page (an HTTP error, or the URL is malformed). */
	public static final int ERROR_NO_STATUS_PAGE = -1;
	/** The server could not be reached or the page not read; a later try may work. */
	public static final int ERROR_CONNECTION = -2;
	/** The page is not a Shoutcast status line. */
	public static final int ERROR_NOT_SHOUTCAST = -3;

	private static final int TIMEOUT = 10000;
	/** Shoutcast serves its status page only to browsers; other clients get the stream. */
	private static final String USER_AGENT = "Mozilla/5.0";

	private final ResultListener listener;
	private String url;
	private int status;

	public MetadataFetchTask(ResultListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected StreamMetadata doInBackground(String... urls)
	{
		url = urls[0];
		try
		{
			URL streamUrl = new URL(url);
			HttpURLConnection connection = open(new URL(streamUrl, "/7.html"));
			StreamMetadata metadata;
			try
			{
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					status = ERROR_NO_STATUS_PAGE;
					return StreamMetadata.empty();
				}
				metadata = StreamMetadata.parse(readPage(connection.getInputStream()));
			}
			finally
			{
				connection.disconnect();
			}
			if (metadata == null)
			{
				status = ERROR_NOT_SHOUTCAST;
				return StreamMetadata.empty();
			}
			if (metadata.songTitle.length() == 0)
			{
				metadata.songTitle = readStreamTitle(streamUrl);
			}
			return metadata;
		}
		catch (MalformedURLException e)
		{
			status = ERROR_NO_STATUS_PAGE;
		}
		catch (IOException e)
		{
			status = ERROR_CONNECTION;
		}
		return StreamMetadata.empty();
	}

	@Override
	protected void onPostExecute(StreamMetadata metadata)
	{
		if (status != 0)
		{
			listener.onError(url, status);
		}
		listener.onSuccess(metadata);
	}

	private static HttpURLConnection open(URL url) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		connection.setRequestProperty("User-Agent", USER_AGENT);
		return connection;
	}

	/** The page's text, its first 4 KB at most. */
	private static String readPage(InputStream in) throws IOException
	{
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for (int n; page.size() < 4096 && (n = in.read(buffer)) > 0; )
		{
			page.write(buffer, 0, n);
		}
		return new String(page.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * The StreamTitle of the stream's first ICY metadata block: asked for with "Icy-MetaData: 1",
	 * the block follows icy-metaint bytes of audio, a length byte in sixteens, then the text.
	 * Empty when the stream sends none or cannot be read.
	 */
	private static String readStreamTitle(URL streamUrl)
	{
		HttpURLConnection connection = null;
		try
		{
			connection = open(streamUrl);
			connection.setRequestProperty("Icy-MetaData", "1");
			String interval = connection.getHeaderField("icy-metaint");
			if (interval == null)
			{
				return "";
			}
			DataInputStream in = new DataInputStream(connection.getInputStream());
			in.readFully(new byte[Integer.parseInt(interval.trim())]);
			byte[] block = new byte[in.readUnsignedByte() * 16];
			in.readFully(block);
			String text = new String(block, StandardCharsets.UTF_8);
			int start = text.indexOf("StreamTitle='");
			if (start < 0)
			{
				return "";
			}
			start += "StreamTitle='".length();
			int end = text.indexOf("';", start);
			return (end < 0 ? text.substring(start) : text.substring(start, end)).trim();
		}
		catch (IOException | NumberFormatException e)
		{
			return "";
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}
}
