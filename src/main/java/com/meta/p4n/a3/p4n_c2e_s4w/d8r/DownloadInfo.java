/*
 * Tracks a resumable download split into byte-range segments, and stores that state as a record
 * written after the data area of a temp file. A record is built by initFrom or initAutoDecodeFrom
 * and written once with initFile. After that, syncFile rewrites only the per-segment triples in
 * place. getFrom rebuilds the object by reading the trailing magic and the 8-byte start offset
 * just before it. Worker threads claim segments with alloc and hand them back with inactive, and
 * the segments list is the lock for the claimed set.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.d8r;

import android.text.TextUtils;
import android.util.Pair;

import com.meta.p4n.a3.p4n_c2e_s4w.b2e.IOUtil;
import com.meta.p4n.a3.p4n_c2e_s4w.b2e.Seg;
import com.meta.p4n.a3.p4n_c2e_s4w.b2e.binary.bytes.BytesUtil;
import com.meta.p4n.a3.p4n_c2e_s4w.b2e.binary.bytes.IntBytesUtil;
import com.meta.p4n.a3.p4n_c2e_s4w.buffer.IMappedByteBuffer;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.BytesException;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.FileException;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.__ErrorCodeException__;
import app.net.Logger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;

// 文件结构（从起始位置开始）：
// segmentsSize
// segInfo1  ... segInfoN
// secretKey长度 + secretKey
// url
// resourceId
// 起始位置
// magic(END)
public class DownloadInfo {


    /**
     * Error code attached to every FileException and BytesException this class throws.
     */
    protected static final long ERROR_CODE = 3L;
    public static final String TMP_EXT = ".meta.tmp.dl";

    /**
     * getFrom accepts either marker and records version 0 or 1, while initFile always writes
     * MAGIC_V2. getFrom reads the trailer using MAGIC.length for both, so the two strings must
     * stay the same length.
     */
    private static final byte[] MAGIC = "meta-app-t2p-d8r-v1.0.0".getBytes(Charset.forName("UTF-8"));
    private static final byte[]MAGIC_V2="meta-app-t2p-d8r-v2.0.0".getBytes(Charset.forName("UTF-8"));

    /**
     * A half-open range [begin, end) plus a byte count. downloaded is atomic so workers can
     * advance it while syncFile reads it.
     */
    public static class SegInfo extends Seg {
        final AtomicLong downloaded;
        public SegInfo(long begin, long end, long downloaded) {
            super(begin, end);
            this.downloaded = new AtomicLong(downloaded);
        }

        /**
         * Complete only when the count equals the range length exactly, so a count past the end
         * also reads as incomplete.
         */
        public boolean isComplete() {
            return downloaded.get() == (end - begin);
        }

        /**
         * Three 8-byte longs (begin, end, downloaded), the on-disk size of one segment record.
         */
        static final int DATA_SIZE = 8 * 3;

        @Override
        public String toString() {
            return super.toString() + "(" +
                    downloaded + "/" + (end - begin) +
                    ')';
        }
    }

    /**
     * A Vector makes single get and size calls synchronized, and it also serves as the monitor
     * that guards activeSegments.
     */
    final List<SegInfo> segments = new Vector<SegInfo>();

    //从文件读到的实际空间大小
    volatile long baseFileSize;

    //直接解析出的url
    String url = null;
    //直接解析出的secret
    volatile byte[] secretKey = null;

    /**
     * Segments currently claimed by a worker. It is only read or changed inside
     * synchronized(segments).
     */
    private final Set<SegInfo> activeSegments = new HashSet<SegInfo>();
    /**
     * Serializes syncFile so two threads never interleave their mapped writes of the segment
     * table.
     */
    private final Object syncFileLock=new Object();

    /**
     * Defaults to MAGIC. The factories set MAGIC_V2, getFrom sets whichever marker it found, and
     * isV2 tests this field.
     */
    byte[] magic=MAGIC;
    String resourceId;


    public DownloadInfo() {
        baseFileSize = 0;
    }


    /**
     * Cuts fileSize into equal segSize pieces plus a shorter tail. For example, fileSize 250 and
     * segSize 100 give segCount 2, then [0,100) and [100,200), and the remainder 50 adds
     * [200,250). segSize must be positive, because zero makes the long division throw
     * ArithmeticException.
     */
    public static DownloadInfo initFrom(String url,String resourceId,long fileSize, long segSize) {
        DownloadInfo downloadInfo = new DownloadInfo();
        int segCount = (int) (fileSize / segSize);
        for (int s = 0; s < segCount; s++)  {
            SegInfo si = new SegInfo(segSize * s, (segSize * s) + segSize, 0);
            downloadInfo.segments.add(si);
        }
        boolean hasRemain = (fileSize % segSize) > 0L;
        if (hasRemain) {
            SegInfo si = new SegInfo(segSize * segCount, fileSize, 0);
            downloadInfo.segments.add(si);
        }
        downloadInfo.url=url;
        downloadInfo.baseFileSize=fileSize;
        downloadInfo.resourceId=resourceId;
        downloadInfo.magic=MAGIC_V2;
        return downloadInfo;
    }

    /**
     * 初始化自解密下载信息
     */
    public static DownloadInfo initAutoDecodeFrom(String url,String resourceId,byte[]secretKey,long segEnd,long fileSize, long segSize){


        //防止小片段
        final int FRAGMENT_RATIO=2;

        DownloadInfo downloadInfo = new DownloadInfo();

        // Only [0, segEnd) is split into segments. fileSize is just stored as baseFileSize.
        SegInfo mergeSegment=new SegInfo(0,segEnd,0);
        List<SegInfo> trackerSegs=new ArrayList<>();
        long pos=mergeSegment.begin;
        // The loop steps by segSize, and when what is left after a piece is under segSize/2, that
        // piece is stretched to segEnd. For example, segEnd 230 and segSize 100 give [0,100), then
        // [100,200) with 30 left, which is under 50, so that piece becomes [100,230). A segEnd of
        // 0 or less gives no segments.
        while(pos<mergeSegment.end){
            long prePos=pos;
            pos+=Math.min(segSize,mergeSegment.end-prePos);
            SegInfo segInfo=new SegInfo(prePos,pos,0L);
            trackerSegs.add(segInfo);
            //剩余长度过小则并入当前片段
            if((mergeSegment.end-pos)<(segSize/FRAGMENT_RATIO)){
                segInfo.end=mergeSegment.end;
                break;
            }
        }


        // The total is only logged and plays no part in the result.
        long totalDownloadSize=0;
        for(SegInfo segInfo:trackerSegs){
            totalDownloadSize+=(segInfo.end-segInfo.begin);
            Logger.logger.info("<h4xd6d> %s",segInfo);
        }
        Logger.logger.info("<h4xd6d> initAutoDecodeFrom fileSize:%s, totalDownloadSize:%s, segEnd:%s, segSize:%s, sigInfoSize:%s",
                fileSize,totalDownloadSize,segEnd, segSize, trackerSegs.size());

        downloadInfo.segments.addAll(trackerSegs);
        downloadInfo.url=url;
        downloadInfo.baseFileSize=fileSize;
        downloadInfo.secretKey=secretKey;
        downloadInfo.resourceId=resourceId;
        downloadInfo.magic=MAGIC_V2;


        return downloadInfo;
    }


    /**
     * 从文件构造 DownloadInfo
     */
    public static DownloadInfo tryGetFrom(File currFile, RandomAccessFile raf) {
        DownloadInfo info = new DownloadInfo();
        return tryGetFrom(info, currFile, raf);
    }

    /**
     * Turns a failed parse into a logged error and a null return, so callers must check for null.
     */
    public static <T extends DownloadInfo> T tryGetFrom(T info, File currFile, RandomAccessFile raf) {
        try {
            return getFrom(info, currFile, raf);
        } catch (__ErrorCodeException__ exception) {
            Logger.logger.error(exception, "<h4xd6d> get from %s failed", currFile);
            return null;
        }
    }

    public static <T extends DownloadInfo> T getFrom(T info, File currFile, RandomAccessFile raf) throws FileException {
        try {
            int version;
            // Width of the single key-length byte. resourceByteLen is the 4-byte length prefix of
            // the resource id.
            int footCalXorValueLen=1;
            int resourceByteLen=4;

            //校验下位置
            byte[] endMagicData = new byte[MAGIC.length+8];


            long fileSize=currFile.length();
            // Rejects files too short to hold one segment record plus the fixed fields and the
            // trailer, before any seek.
            if(fileSize<4+1
                    +24+4+1+footCalXorValueLen
                    +8+resourceByteLen
                    +endMagicData.length){
                throw new FileException("file size not enough: "+fileSize,ERROR_CODE);
            }

            // The trailer is the 8-byte start offset followed by the magic, and it ends exactly at
            // the end of the file.
            raf.seek(fileSize - endMagicData.length);
            raf.read(endMagicData);

            if (BytesUtil.isEquals(endMagicData, 8, MAGIC, 0, MAGIC.length)){
                info.magic=MAGIC;
                version=0;
            }else if(BytesUtil.isEquals(endMagicData, 8, MAGIC_V2, 0, MAGIC_V2.length)){
                info.magic=MAGIC_V2;
                version=1;
            }else {
                throw new FileException("end magic error", ERROR_CODE);
            }

            // This is the startPos that initFile wrote. It must leave room after it for at least
            // one segment record, 12 bytes and the magic.
            long segmentsOffset = IntBytesUtil.toI64(endMagicData, 0);
            if(segmentsOffset<0){
                throw new FileException("segmentsOffset error: " + segmentsOffset, ERROR_CODE);
            }
            if(segmentsOffset>fileSize-(MAGIC.length+12+SegInfo.DATA_SIZE)){
                throw new FileException("segmentsOffset error: " + segmentsOffset+" dlTmpFile size is: "+fileSize, ERROR_CODE);
            }

            Logger.logger.info("<h4xd6d> segmentsOffset %s", segmentsOffset);

            // The record body lies between startPos and the trailer. It is cast to int, so it must
            // be under 2 GB.
            int segmentBuffLen=(int)(fileSize-segmentsOffset)-(endMagicData.length);
            byte[] segmentBuf=new byte[segmentBuffLen];
            raf.seek(segmentsOffset);
            raf.read(segmentBuf);

            //读取segment
            long totalDownloadSize=0;
            int pos=0;
            int segSize = IntBytesUtil.toI32(segmentBuf, pos);
            // The count must be positive, and count records plus the 4-byte count and the
            // key-length byte must fit in the body. For example, a 100-byte body allows at most
            // (100-5)/24 = 3 segments.
            if (segSize <= 0 || segSize > (segmentBuffLen - 4 - 1) / SegInfo.DATA_SIZE) {
                throw new FileException("segmentsSize error: " + segSize, ERROR_CODE);
            }
            pos+=4;

            // Segments are appended in file order, which is the order initFile wrote them.
            // syncFile's positional rewrite relies on this match.
            for (int s = 0; s < segSize; s++) {
                long begin = IntBytesUtil.toI64(segmentBuf, pos);
                long end = IntBytesUtil.toI64(segmentBuf, pos+8);
                long downloaded = IntBytesUtil.toI64(segmentBuf,pos+8+8);
                SegInfo segInfo = new SegInfo(begin, end, downloaded);
                info.segments.add(segInfo);
                pos+=SegInfo.DATA_SIZE;
                totalDownloadSize+=(end-begin);

                Logger.logger.info("<h4xd6d> segInfo %s",segInfo);
            }



            Logger.logger.info("<h4xd6d> getFromTemFile  fileSize:%s, totalDownloadSize:%s, segments.size:%s",
                    fileSize,totalDownloadSize,info.segments.size());
            Logger.logger.info("<h4xd6d> get secret info");

            //读取secretKey 长度
            byte decodeKeyLen=segmentBuf[pos];
            // The key length is one signed byte, so a negative value means corruption. The writer
            // caps keys at 127 bytes. The key and the url's length must also fit in the record.
            if(decodeKeyLen<0 || pos+footCalXorValueLen+decodeKeyLen+4>segmentBuffLen){
                throw new FileException("secretSize error: " + decodeKeyLen, ERROR_CODE);
            }
            pos+=footCalXorValueLen;
            //读取secret key
            info.secretKey=new byte[decodeKeyLen];
            System.arraycopy(segmentBuf,pos,info.secretKey,0,info.secretKey.length);
            pos+=decodeKeyLen;


            //读取url
            Logger.logger.info("<h4xd6d> read url p %s buff size %s",pos,segmentBuffLen);
            // rpair.first is added to pos as the number of bytes consumed. When rpair is null, url
            // stays null and the check below throws.
            Pair<Integer, String> rpair = BytesUtil.readString(segmentBuf, pos);
            if (rpair != null) {
                info.url = rpair.second;
                pos += rpair.first;
            }
            //url 有误
            if (info.url==null|| !info.url.matches("(?:http|file).*")) {
                throw new FileException("read url failed: " + info.url, ERROR_CODE);
            }
            pos+=4;


            //版本1多一个resourceid字符串
            if(version!=0){
                // A failure while reading the resource id is printed and swallowed, so the record
                // still loads with resourceId left null.
                try{
                    //读取资源id
                    rpair = BytesUtil.readString(segmentBuf, pos);
                    if (rpair != null){
                        info.resourceId=rpair.second;
                    }
                }catch (Throwable e){
                    e.printStackTrace();
                }
            }

            // Set to the record's start offset, which is the size of the data area, not the length
            // of the file.
            info.baseFileSize = segmentsOffset;
            return info;
        } catch (IOException ex) {
            throw new FileException(ex, ERROR_CODE);
        }
    }



    /**
     * Returns the first segment in list order that is neither complete nor claimed, and marks it
     * claimed. It returns null when none is left. A claimed segment stays skipped until inactive
     * is called, even if it is still incomplete.
     */
    public SegInfo alloc() {
        synchronized (segments) {
            for (SegInfo seg : segments) {
                if (seg.isComplete()) {
                    continue;
                }
                if (activeSegments.contains(seg)) {
                    continue;
                }
                activeSegments.add(seg);
                return seg;
            }
        }
        return null;
    }


    /**
     * Marks a segment claimed without checking completion or membership, so alloc will skip it.
     * null is ignored.
     */
    public void forceActive(SegInfo seg) {
        if (seg == null) {
            return;
        }
        synchronized (segments) {
            activeSegments.add(seg);
        }
    }

    /**
     * Releases a claim so alloc can hand the segment out again. null is ignored.
     */
    public void inactive(SegInfo seg) {
        if (seg == null) {
            return;
        }
        synchronized (segments) {
            activeSegments.remove(seg);
        }
    }

    /**
     * 将segInfo 信息和url信息写入文件
     * 文件格式：
     * pos(from startPos) = [segSize] + [segSize*(begin,end,downloaded)] + [keyLen]+[key] + [url] + [resourceId] + [startPos*8] + [magic]
     *
     * @param startPos          segInfo和url信息写入的起始位置
     * @param truncate        true 则先 setLength(0) 再 setLength(startPos + totalSize)；false 则只 setLength(startPos + totalSize)
     */
    public DownloadInfo initFile(RandomAccessFile raw, long startPos,boolean truncate) throws FileException, BytesException {
        // The buffer size follows the layout. For example, 2 segments, a 10-byte url, an empty
        // resourceId and no key give 48+4+1+14+4+8 bytes plus the magic. url must be non-null, or
        // getBytes throws NullPointerException.
        try {
            int totalSize = segments.size() * SegInfo.DATA_SIZE +//seg info 的长度
                    4 + //int存储segInfo size 的长度
                    1 + //len decodeKey
                    4 + url.getBytes(Charset.forName("UTF-8")).length +//url的长度
                    4 + (TextUtils.isEmpty(resourceId)?0:
                    resourceId.getBytes(Charset.forName("UTF-8")).length)+//资源id 的长度
                    8 + //存储起始位置（long size) 的说明
                    MAGIC_V2.length; //尾部标志的长度
            if(secretKey!=null){
                totalSize+=secretKey.length;
            }

            byte[] buff = new byte[totalSize];
            Logger.logger.info("<h4xd6d> buffSize %s", buff.length);

            int pos = 0;
            //segInfo数量
            if (!IntBytesUtil.toB_I32(segments.size(), buff, pos)) {
                throw new BytesException("trans seg size failed: " + segments.size(), ERROR_CODE);
            }
            pos += 4;


            //segInfo写入缓冲区
            for (int i = 0; i < segments.size(); i++) {
                SegInfo seg = segments.get(i);
                Logger.logger.info("<h4xd6d> initFile i %s p %s", i, pos);
                if (!IntBytesUtil.toB_I64(seg.begin, buff, pos + 0)) {
                    throw new BytesException(i + " trans seg info failed: " + seg, ERROR_CODE);
                }
                if (!IntBytesUtil.toB_I64(seg.end, buff, pos + 8)) {
                    throw new BytesException(i + " trans seg info failed: " + seg, ERROR_CODE);
                }
                if (!IntBytesUtil.toB_I64(seg.downloaded.get(), buff, pos + 8 + 8)) {
                    throw new BytesException(i + " trans seg info failed: " + seg, ERROR_CODE);
                }
                pos += SegInfo.DATA_SIZE;
            }

            //写入secret key，长度不能超过 127
            if(secretKey!=null){
               // The length is stored in one signed byte, and getFrom rejects negative lengths, so
               // 127 is the largest key that can be stored.
               if(secretKey.length>127){
                   throw new BytesException("decode key can not longer than 127",ERROR_CODE);
               }
               buff[pos]=(byte) secretKey.length;
               pos++;
               System.arraycopy(secretKey,0,buff,pos,secretKey.length);
               pos+=secretKey.length;
            }else{
                // A missing key is written as length 0 with no key bytes, which matches the single
                // byte counted in totalSize.
                buff[pos]=0;
                pos++;
            }


            //url写入缓冲区
            int urlWriteSz = BytesUtil.writeString(url, buff, pos);
            // A return value of 0 from writeString is treated as failure. Otherwise it is taken as
            // the number of bytes written.
            if (urlWriteSz == 0) {

                throw new BytesException("write url failed: " + url, ERROR_CODE);
            }
            pos += urlWriteSz;

            //资源id
            int resourceIdWriteSz = BytesUtil.writeString(resourceId == null ? "" : resourceId, buff, pos);
            // A null resourceId is written as an empty string, which matches the 4+0 allowance in
            // totalSize.
            if (resourceIdWriteSz == 0) {
                throw new BytesException("write resourceId failed: " + resourceId, ERROR_CODE);
            }
            pos += resourceIdWriteSz;

            //起始位置
            if (!IntBytesUtil.toB_I64(startPos, buff, pos)) {
                throw new BytesException("trans seg begin pos failed: " + startPos, ERROR_CODE);
            }
            pos += 8;
            //尾部标志
            System.arraycopy(MAGIC_V2, 0, buff, pos, MAGIC_V2.length);
            // truncate discards everything, including any downloaded data before startPos, before
            // resizing.
            if (truncate) {
                raw.setLength(0);
            }
            // The file must end exactly at the magic, because getFrom locates the trailer from the
            // file length.
            raw.setLength(startPos + totalSize);

            raw.seek(startPos);
            raw.write(buff);
        } catch (IOException ex) {
            throw new FileException(ex, ERROR_CODE);
        }
        return this;
    }


    //update segInfo info
    public DownloadInfo syncFile(RandomAccessFile raw, long baseId) throws FileException {

        // Rewrites only the segment triples, starting 4 bytes past baseId, and leaves the count,
        // key, url and trailer untouched. baseId must be the startPos used in initFile, and the
        // segment count must not have changed since then.
        synchronized(syncFileLock){
            // Each downloaded value is read atomically one at a time, not as one snapshot across
            // all segments.
            int sz = segments.size() * SegInfo.DATA_SIZE;
            byte[] buff = new byte[sz];
            int pos = 0;
            //segInfo写入缓冲区
            for (int i = 0; i < segments.size(); i++) {
                SegInfo seg = segments.get(i);
                if (!IntBytesUtil.toB_I64(seg.begin, buff, pos + 0)) {
                    throw new FileException(i + " trans seg info failed: " + seg, ERROR_CODE);
                }
                if (!IntBytesUtil.toB_I64(seg.end, buff, pos + 8)) {
                    throw new FileException(i + " trans seg info failed: " + seg, ERROR_CODE);
                }
                if (!IntBytesUtil.toB_I64(seg.downloaded.get(), buff, pos + 8 + 8)) {
                    throw new FileException(i + " trans seg info failed: " + seg, ERROR_CODE);
                }
                pos += SegInfo.DATA_SIZE;
            }


            IMappedByteBuffer mbBuff = null;
            try {
                //跳过 segInfo 数量（int 4 字节）
                mbBuff = IOUtil.map(raw, 4L + baseId, sz);
                // The mapped region is exactly sz bytes, so the whole table is written in a single
                // put.
                mbBuff.put(buff, 0, sz);
            } catch (IOException ex) {
                throw new FileException("baseFileSize:" + baseId + " buff.length:" + buff.length, ex, ERROR_CODE);
            } finally {
                // Runs even when map or put throws. mbBuff may still be null at that point.
                IOUtil.release(mbBuff);
            }

            return this;
        }

    }

    //文件是否已经下载完成
    public boolean isComplete() {
        // An empty segment list counts as complete.
        for (SegInfo seg : segments) {
            if (!seg.isComplete()) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only when magic equals MAGIC_V2, so the default MAGIC and records read as version 0
     * both give false.
     */
    public boolean isV2(){
        if (magic==null){
            return false;
        }
        if(BytesUtil.isEquals(magic,MAGIC_V2)){
            return  true;
        }
        return  false;
    }

}
