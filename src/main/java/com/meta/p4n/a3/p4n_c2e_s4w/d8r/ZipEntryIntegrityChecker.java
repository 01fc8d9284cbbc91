/*
 * Verifies one downloaded zip entry by CRC. check first confirms from the entry's segment list
 * that its bytes are present, then maps that region of the download file. It steps over the local
 * file header and narrows the stream to the compressed data. That data is streamed, inflated when
 * deflated, through a CRC32 that is compared with the expected value. The CRC32, Inflater and 2
 * MiB buffer are reused by every call, so one instance must not check two entries at once, and
 * release() ends the Inflater once the instance is finished with.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.d8r;

import com.meta.p4n.a3.p4n_c2e_s4w.b2e.IOUtil;
import com.meta.p4n.a3.p4n_c2e_s4w.b2e.binary.bytes.IntBytesUtil;
import com.meta.p4n.a3.p4n_c2e_s4w.b2e.zip.SimZipLocalFile;
import com.meta.p4n.a3.p4n_c2e_s4w.buffer.IMappedByteBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;

public class ZipEntryIntegrityChecker {
	// -1 代表未下载完毕, 跳过解压校验, 1 代表校验通过, 2 代表校验失败
	public static final int CHK_RESULT_DATA_NOT_EXISTS = -1;
	public static final int CHK_RESULT_PASS = 1;
	public static final int CHK_RESULT_ERROR = 2;
	/**
	 * Reused scratch buffer of 2 MiB; each read fills at most this much before it is fed to the
	 * CRC.
	 */
	private final byte[] memoryBuffer = new byte[1024 * 1024 * 2];
	private final CRC32 crc;
	private final Inflater inflater;

	public ZipEntryIntegrityChecker() {
		super();
		crc = new CRC32();
		// nowrap=true expects raw deflate data without a zlib header or trailer, which is how zip
		// entries store it.
		inflater = new Inflater(true);
	}

	private int checkInternal(ReadonlyMemoryMappedInputStream zin, int compressMethod, long zipCrc) throws IOException {
		// Both are shared across calls, so earlier state must be cleared before each entry.
		crc.reset();
		inflater.reset();

		InputStream in;
		switch (compressMethod) {
			case ZipEntry.STORED:
				in = zin;
				break;
			case ZipEntry.DEFLATED:
				in = new InflaterInputStream(zin, inflater);
				break;
			default:
				// Methods other than stored and deflated raise a ZipException instead of returning
				// CHK_RESULT_ERROR.
				throw new ZipException("invalid compression method");
		}
		int len;
		byte[] buf = memoryBuffer;
		while ((len = in.read(buf, 0, buf.length)) != -1) {
			crc.update(buf, 0, len);
		}
		if (crc.getValue() == zipCrc) {
			return CHK_RESULT_PASS;
		}
		return CHK_RESULT_ERROR;
	}

	private boolean isZipEntryDataDownloaded(DownloadZipTask.SimZipLocalFilePair zc) {
		// An entry with no segments but a positive span counts as downloaded.
		if (zc.link.size() == 0 && (zc.file.end - zc.file.begin) > 0) {
			return true;
		}
		// Every segment except the last must be complete; the last only needs its downloaded bytes
		// to reach file.end, or its own end when the entry runs on into the tail fetched first.
		for (int i = 0; i < zc.link.size() - 1; i++) {
			if (!zc.link.get(i).isComplete()) {
				return false;
			}
		}
		// For example, a last segment beginning at 1000 with 500 bytes downloaded reaches 1500, so
		// an entry ending at 1400 passes.
		DownloadInfo.SegInfo endBlk = zc.link.get(zc.link.size() - 1);
		return endBlk.begin + endBlk.downloaded.get() >= Math.min(zc.file.end, endBlk.end);
	}

	public int check(RandomAccessFile downloadFile, DownloadZipTask.SimZipLocalFilePair zc) throws IOException {
		if (!isZipEntryDataDownloaded(zc)) {
			return CHK_RESULT_DATA_NOT_EXISTS;
		}
		// try-with-resources releases the mapped buffer even if header parsing or inflating
		// throws.
		try (ReadonlyMemoryMappedInputStream is = new ReadonlyMemoryMappedInputStream(downloadFile, zc.file.begin, zc.file.end)) {
			// The fixed header fields are read only to advance the pointer; method and CRC come
			// from zc.file instead.
			is.readI32(); // SIM_ZIP_LOCAL_FILE_MAGIC

			is.readI16(); // version
			is.readI16(); // flag
			is.readI16(); // method
			is.readI16(); // mod time
			is.readI16(); // mod date
			is.readI32(); // crc32
			is.readI32(); // compress
			is.readI32(); // uncompress
			int pathSize = is.readI16();
			int extraSize = is.readI16();
			is.skip(pathSize + extraSize);
			// Caps the stream at the end of the compressed data, so the CRC never covers bytes
			// that follow it.
			is.resizeEndTo(is.getPointer() + zc.file.compressSize);
			return checkInternal(is, zc.file.compressingMethod, zc.file.uncompressedDataCrc32);
		}
	}

	public void release() {
		inflater.end();
	}

	public final class ReadonlyMemoryMappedInputStream extends InputStream {
		/**
		 * Size of each mapped window, 8 MiB; a window never reaches past end.
		 */
		private final static long DEFAULT_MAP_BLOCK_SIZE = 1024 * 1024 * 8;

		private final RandomAccessFile raf;
		private IMappedByteBuffer mappedByteBuffer;
		private long mappedBlockBegin;
		private long mappedBlockSize;

		private boolean isClosed = false;

		private final long begin;
		private long end;
		private long readPointer;

		private final byte[] singleByte;
		private final byte[] numericValueBuffer = new byte[8];

		public ReadonlyMemoryMappedInputStream(RandomAccessFile raf, long begin, long end) {
			this.raf = raf;
			this.begin = begin;
			this.end = end;
			this.singleByte = new byte[1];
			// A window size of 0 makes the first read map a window starting at begin.
			this.mappedBlockBegin = begin;
			this.mappedBlockSize = 0;
			this.readPointer = begin;
		}

		public void close() throws IOException {
			isClosed = true;
			if (mappedByteBuffer != null) {
				IOUtil.release(mappedByteBuffer);
				mappedByteBuffer = null;
			}
			super.close();
		}

		public long getPointer() {
			return readPointer;
		}

		public int read() throws IOException {
			// Masking keeps the result in 0..255 so that -1 only means end of stream.
			if (read(singleByte) > 0) {
				return singleByte[0] & 0xFF;
			}
			return -1;
		}

		public int readI16() throws IOException {
			read(numericValueBuffer, 0, 2);
			return IntBytesUtil.toI16(numericValueBuffer, 0);
		}

		public int readI32() throws IOException {
			read(numericValueBuffer, 0, 4);
			return IntBytesUtil.toI32(numericValueBuffer, 0);
		}

		public void resizeEndTo(long end) {
			if (end < readPointer) {
				throw new IllegalArgumentException("The new stream end pointer must not be smaller than the read pointer");
			}
			// Shrinks the current window so that reads from it stop at the new end.
			if (mappedBlockBegin + mappedBlockSize > end) {
				mappedBlockSize = end - mappedBlockBegin;
			}
			this.end = end;
		}

		public long skip(long n) throws IOException {
			// The returned count is clamped to what remains before end, but the pointer advances
			// by the full n.
			long newPointer = Math.min(end - readPointer, n);
			readPointer += n;
			return newPointer;
		}

		public int read(byte[] buffer, int off, int len) throws IOException {

			if (isClosed) {
				throw new IOException("Stream Closed");
			}

			if (readPointer >= end) {
				return -1;
			}

			if (len == 0) {
				return 0;
			}

			int readCount = 0;
			while (true) {
				// 0 if we have to remap. Tells how long left we are away from the end end border
				long endBorderDistance = (mappedBlockBegin + mappedBlockSize) - readPointer;

				// Since we start with length 0 of we abort
				boolean hasToRemap = ((len - readCount) > endBorderDistance);
				if (endBorderDistance > 0) {
					// Let's just read what's possible
					mappedByteBuffer.position((int) (readPointer - mappedBlockBegin));
					int intRemaining = (int) Math.min(len - readCount, endBorderDistance);
					mappedByteBuffer.get(buffer, off, intRemaining);
					readPointer += intRemaining;
					readCount += intRemaining;
					off += intRemaining;
				}

				if (hasToRemap) {
					// Release the current mapped buffer
					if (mappedByteBuffer != null) {
						IOUtil.release(mappedByteBuffer);
					}

					// Ok, remap for new length
					long nMapFrom = mappedBlockBegin + mappedBlockSize;
					mappedBlockSize = Math.min(DEFAULT_MAP_BLOCK_SIZE, end - readPointer);
					// Returns the bytes gathered so far, or -1 if none were read.
					if (mappedBlockSize <= 0 || nMapFrom >= end) {
						// If there are no bytes to map, the stream end has been reached.
						return (readCount == 0) ? -1 : readCount;
					} else {
						// Map the next block and correct map amounts
						mappedByteBuffer = IOUtil.map(raf, FileChannel.MapMode.READ_ONLY, nMapFrom, mappedBlockSize);
						mappedBlockBegin = nMapFrom;
					}
				}

				// If we still have space, let's use it
				if ((len - readCount) <= 0)
					break;
			}

			// Ok, we're done, lets return
			return readCount;
		}
	}
}
