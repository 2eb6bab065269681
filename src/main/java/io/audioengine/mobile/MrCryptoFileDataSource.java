/*
 * Plays a locally stored encrypted chapter through ExoPlayer by acting as its DataSource, and also
 * supplies the cipher and chunk size that MrCrypto reads as an EncryptionConfig. open turns the
 * request URI into a chapter lookup, opens a CryptoFileInputStream on that chapter's file with its
 * key and seeks to the requested position. read then serves decrypted bytes until bytesRemaining
 * reaches zero. open must run before read, and close releases the stream.
 */
package io.audioengine.mobile;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import timber.log.Timber;

class MrCryptoFileDataSource implements EncryptionConfig, DataSource {
    private final Context context;
    /**
     * Decrypted bytes left from the current position to the end of the original content; set by
     * open and reduced by each read.
     */
    private      long     bytesRemaining;
    private      Uri                     uri;
    private      PersistenceEngine       persistenceEngine;
    private      CryptoFileInputStream   cryptoGrowingFileInputStream;

    public MrCryptoFileDataSource(Context context, PersistenceEngine persistenceEngine) {
        this.context = context;
        this.persistenceEngine = persistenceEngine;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        // The last path segment must look like contentId-part-chapter plus an extension. For
        // example ".../abc-2-7.mp3" gives "abc-2-7", which splits into "abc", part 2 and chapter
        // 7.
        String urlString = dataSpec.uri.toString();
        String bookIdChapterInfoFile =
            urlString.substring(urlString.lastIndexOf("/") + 1, urlString.lastIndexOf("."));
        // <contentId>-<part>-<chapter>
        String[] bookId = bookIdChapterInfoFile.split("-");
        // Blocks the calling thread until the persistence engine emits the chapter; the chapter's
        // stored url, not the request URI, names the file to read.
        Chapter  chapter     =
            persistenceEngine.getChapter(bookId[0], Integer.parseInt(bookId[1]), Integer.parseInt(bookId[2]))
                .toBlocking().first();

        uri = Uri.parse(chapter.url());

        File file = new File(uri.getPath());
        // Passing this lets MrCrypto use the cipher and chunk size defined at the end of this
        // class.
        MrCrypto mrCrypto = new MrCrypto(this.context, this);



        try {
            this.cryptoGrowingFileInputStream = new CryptoFileInputStream(file, mrCrypto, chapter.getKey());
            this.cryptoGrowingFileInputStream.seekTo(dataSpec.position);
        } catch (AudioEngineException e) {
            Timber.e(e, "Audio Engine Exception! Message: %s", e.getMessage());
            // The engine's exception is wrapped so that callers only see the IOException that
            // DataSource.open declares.
            throw new IOException(e);
        }

        // The length is computed from the encrypted file size, so it counts decrypted bytes. For
        // example, with an original size of 1,000,000 and a position of 200,000, 800,000 bytes
        // remain.
        long originalSize = mrCrypto.originalSize(file.length());
        bytesRemaining = originalSize - dataSpec.position;


        return bytesRemaining;
    }

    @Override
    public int read(byte[] bytes, int offset, int length) throws IOException {
        // Returning -1 tells the player the end of input is reached, without touching the stream.
        if (bytesRemaining == 0) {
            return -1;
        }

        // The cast is in range because the result never exceeds length, which is an int. For
        // example, 100 bytes remaining and a 4096-byte request reads 100.
        int bytesToRead = (int) Math.min(bytesRemaining, length);

        int bytesRead = cryptoGrowingFileInputStream.read(bytes, offset, bytesToRead);
        // A negative result from the stream is passed through unchanged and leaves the count as it
        // was.
        if (bytesRead > 0) {
            bytesRemaining -= bytesRead;
        }

        return bytesRead;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return Collections.emptyMap();
    }

    @Override
    public void close() throws IOException {
        uri = null;
        if (cryptoGrowingFileInputStream != null) {
            cryptoGrowingFileInputStream.close();
        }
    }

    @Override
    public Cipher cipher() {
        try {
            // AES in 8-bit CFB mode needs no padding, so decrypted output is byte-for-byte as long
            // as its input. null is returned if the platform lacks this transformation.
            return Cipher.getInstance("AES/CFB8/NoPadding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int chunckSize() {
        // 10 * 1024 * 2 = 20480 bytes.
        return 10 * 1024 * 2;
    }
}
