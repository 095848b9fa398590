/*
 * Appends trace text to hourly log files kept in a per-day directory under the service's folder.
 * Each write compares the current hour stamp with the stored one, and on a change closes the old
 * channel and opens the new hour's file for appending. The method is synchronized, so rotation and
 * writing never interleave across threads.
 */
package com.brilerix.ticommon.titrace;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

class TiTraceWriter implements TiTracerInterface
{
	private FileChannel fileChannel;

	private FileOutputStream stream;

	String now = "";

	/**
	 * Hour stamp of the file in use. It starts empty, so the first write always opens a file.
	 */
	String fileName = "";

	public synchronized void write(TiTraceLevel level, String buffer)
	{
		now = new SimpleDateFormat("yyyy-MM-dd_HH").format(new Date());
		if (!fileName.equals(now))
		{
			fileName = now;

			if (fileChannel != null && fileChannel.isOpen())
			{
				try
				{
					fileChannel.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}

			final String directoryName = new SimpleDateFormat("yyyy-MM-dd/").format(new Date());

			final String path = TiTracer._logFileURL + TiTracer._serviceName + "/" + directoryName;

			File traceFile = new File(path + fileName + ".log");
			File directory = new File(path);

			try
			{
				System.out.println(traceFile);
				stream = new FileOutputStream(traceFile, true);
				fileChannel = stream.getChannel();
			}
			catch (FileNotFoundException e)
			{
				// A missing directory is the usual cause of a failed open, so create it and its
				// parents before retrying.
				if (!directory.exists() && !directory.isDirectory())
				{
					try
					{
						directory.mkdirs();
					}
					catch (Exception ex)
					{
						if (directory != null)
						{
							System.out.println(directory.toString());
						}

						ex.printStackTrace();

						return;
					}
				}

				if (!traceFile.exists())
				{
					try
					{
						traceFile.createNewFile();
						stream = new FileOutputStream(traceFile, true);
						fileChannel = stream.getChannel();
					}
					catch (IOException ex)
					{
						if (traceFile != null)
						{
							System.out.println(traceFile.toString());
						}

						ex.printStackTrace();

						return;
					}
				}
			}
		}

		try
		{
			// The channel stays null while no file has opened, and the text is then dropped.
			if (fileChannel != null)
			{
				fileChannel.write(ByteBuffer.wrap(buffer.toString().getBytes("UTF-8")));
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
