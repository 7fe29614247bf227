/*
 * Downloads one URL into a local file over several threads. The constructor does a plain GET only
 * to learn Content-Length and then closes that connection. download pre-sizes the file, splits it
 * into equal byte ranges and starts one DownloadThread per range. Each thread issues its own Range
 * request and writes into its slice of the same file through a separate RandomAccessFile, adding
 * to the shared downloadSize counter. download polls the threads to report progress, then surfaces
 * the first recorded thread error.
 */
package com.synoza.video.download;

import com.synoza.video.utils.ConstantNetUtil;
import com.synoza.video.utils.MyLogUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 多线程下载:按 threadNum 把文件分段,用 HTTP Range 请求各段写入 dir + fileName + suffix
 */
public class FileDownloader {

	private final String downloadUrl;
	private final File saveFile;
	private final int threadNum;
	private final int fileSize;
	/**
	 * Shared by all DownloadThreads. Atomic adds keep the total exact when several threads add at
	 * the same time.
	 */
	private final AtomicInteger downloadSize = new AtomicInteger();

	/**
	 * 连接服务器取得文件大小(Content-Length),请求失败时抛出异常
	 */
	public FileDownloader(String dir, String url, String fileName, int threadNum, String suffix) throws IOException {
		this.downloadUrl = url;
		this.threadNum = threadNum;
		File dirFile = new File(dir);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		this.saveFile = new File(dirFile, fileName + suffix);
		// The response must be 200 and the length known. HttpURLConnection.getContentLength gives
		// -1 when the length is absent or larger than Integer.MAX_VALUE, and both cases are
		// rejected below.
		HttpURLConnection conn = openConnection();
		try {
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("server response " + code + " for " + url);
			}
			fileSize = conn.getContentLength();
			if (fileSize < 0) {
				throw new IOException("unknown file size for " + url);
			}
		} finally {
			conn.disconnect();
		}
		MyLogUtil.i("fileSize = " + fileSize);
	}

	public int getFileSize() {
		return fileSize;
	}

	/**
	 * 下载文件,期间通过 listener 报告已下载的字节数,全部写完后报告 fileSize;有一段失败时抛出异常
	 */
	public int download(DownloadProgressListener listener) throws Exception {
		// Setting the length first lets every thread seek to its own offset and write
		// independently, in any order.
		RandomAccessFile raf = new RandomAccessFile(saveFile, "rw");
		raf.setLength(fileSize);
		raf.close();
		// Ceiling division, so the last range may be shorter. With fileSize 10 and threadNum 3,
		// block is 4 and the ranges are 0-3, 4-7 and 8-9. With fileSize 2 and threadNum 3, block
		// is 1 and the third range comes out as 2-1, an empty range whose thread exits at once.
		int block = (fileSize + threadNum - 1) / threadNum;
		DownloadThread[] threads = new DownloadThread[threadNum];
		for (int i = 0; i < threadNum; i++) {
			int start = i * block;
			int end = Math.min(start + block, fileSize) - 1;
			threads[i] = new DownloadThread(start, end);
			threads[i].start();
		}
		boolean finished = false;
		// Each pass waits up to 900 ms per thread that is still alive, so one progress report can
		// take several seconds with many threads.
		while (!finished) {
			finished = true;
			for (DownloadThread thread : threads) {
				thread.join(900);
				if (thread.isAlive()) {
					finished = false;
				}
			}
			// Progress counts bytes already written across all ranges, not completed ranges.
			int size = downloadSize.get();
			// 写完之前不报告 fileSize,以免调用者在文件关闭前就去读它
			if (!finished && listener != null && size < fileSize) {
				listener.onDownloadSize(size);
			}
		}
		// Runs only after every thread has ended, so each error field is final when read. The
		// first failing range aborts the whole download even if the others succeeded.
		for (DownloadThread thread : threads) {
			if (thread.error != null) {
				throw new IOException("download failed: " + downloadUrl, thread.error);
			}
		}
		// The final report comes only after errors have been checked. A listener that sees a size
		// equal to fileSize can rely on the file being complete and closed.
		if (listener != null) {
			listener.onDownloadSize(downloadSize.get());
		}
		return downloadSize.get();
	}

	private HttpURLConnection openConnection() throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
		conn.setConnectTimeout(ConstantNetUtil.CONNECT_TIMEOUT_THREAD);
		conn.setReadTimeout(ConstantNetUtil.CONNECT_TIMEOUT_THREAD);
		conn.setRequestMethod("GET");
		return conn;
	}

	private class DownloadThread extends Thread {
		private final int start;
		private final int end;
		private Exception error;

		DownloadThread(int start, int end) {
			this.start = start;
			this.end = end;
		}

		@Override
		public void run() {
			// Empty ranges occur when threads outnumber the bytes. They do nothing and leave error
			// null.
			if (start > end) {
				return;
			}
			HttpURLConnection conn = null;
			RandomAccessFile raf = null;
			try {
				conn = openConnection();
				// The end of a Range header is inclusive, which matches end being the last byte
				// index.
				conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
				int code = conn.getResponseCode();
				// 不支持 Range 的服务器只在整段请求时可用
				boolean whole = code == HttpURLConnection.HTTP_OK && start == 0 && end == fileSize - 1;
				// A 200 reply to a Range request means the server sent the whole file. That is
				// accepted only when this range is the whole file, for example with threadNum 1.
				// Otherwise writing it at this offset would corrupt other slices.
				if (code != HttpURLConnection.HTTP_PARTIAL && !whole) {
					throw new IOException("server response " + code + " for range " + start + "-" + end);
				}
				raf = new RandomAccessFile(saveFile, "rw");
				raf.seek(start);
				InputStream is = conn.getInputStream();
				byte[] buffer = new byte[8192];
				// remain caps each read so that a server sending more than was asked never writes
				// into the next thread's slice.
				int remain = end - start + 1;
				int len;
				while (remain > 0 && (len = is.read(buffer, 0, Math.min(buffer.length, remain))) != -1) {
					raf.write(buffer, 0, len);
					remain -= len;
					// Counted after the write, so reported progress never exceeds what is on disk.
					downloadSize.addAndGet(len);
				}
				is.close();
				// A stream that closes before the range is full counts as a failure, so short
				// responses are not reported as complete.
				if (remain > 0) {
					throw new IOException("range " + start + "-" + end + " ended early");
				}
			} catch (Exception e) {
				MyLogUtil.e("download thread failed: " + e);
				// Stored rather than thrown, because exceptions in run cannot reach download.
				// download rethrows it wrapped after all threads end.
				error = e;
			} finally {
				if (raf != null) {
					try {
						raf.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
	}
}
