/*
 * Records one monitoring session to two files named by the creation time. One is a WAV file
 * holding the raw waveform and the other a .fhr file holding the heart rate packets. Call
 * prepareWaveFile first, then the write methods any number of times, then finished. finished
 * patches the WAV header with the final data size.
 */
package com.jalribex.bxt.luckcome;

import com.jalribex.bxt.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileRecord {
    /**
     * Suffix of the file that holds the heart rate data.
     */
    public static final String mFhrFileSuffix = ".fhr";
    public static final String mWaveFileSuffix = ".wav";
    private WaveFileHeader mWaveFileHeader = null;
    private File path = Utils.getRecordFilePath();
	private String mFileName = null;
    File mWaveFile = null;
	private FileOutputStream mWaveFileOutputStream = null;
	private FileOutputStream mFhrFileOutputStream = null;
	private int dataLength = 0;
	/**
	 * The base name is the current time in milliseconds. Two recorders made in the same
	 * millisecond share file names, and append mode would mix their data.
	 */
	public FileRecord(){
		mFileName = String.valueOf(System.currentTimeMillis());
	}
	public String getFileName(){return (mFileName + mWaveFileSuffix);}
	
	/**
	 * Resets the byte count and opens both files. If a file cannot be opened, the remaining fields
	 * stay null and the write methods do nothing.
	 */
	public void prepareWaveFile() {
		dataLength = 0;
		try {
            mWaveFile = new File(path, getFileName());
			// Append mode makes every write go to the end of the file. Waveform bytes therefore
			// land after the header that is written next.
			mWaveFileOutputStream = new FileOutputStream(mWaveFile, true);
            mWaveFileHeader = new WaveFileHeader();
            // Writes a header with zero sizes as a placeholder until finished fills in the real
            // sizes.
            mWaveFileHeader.writeFileHeader(mWaveFile);
			mFhrFileOutputStream = new FileOutputStream(new File(path, (mFileName + mFhrFileSuffix)), true);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void writeWaveData(byte[] wave) {
			if (null != mWaveFileOutputStream) {
				try {
					mWaveFileOutputStream.write(wave);
					mWaveFileOutputStream.flush();
					// Counts only waveform bytes. This becomes the data size in the final header.
					dataLength += wave.length;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
	}

	public void writeFhrData(byte[] fhr) {
			if (null != mFhrFileOutputStream) {
				try {
					mFhrFileOutputStream.write(fhr);
					// Flushing after each packet keeps the data on disk if the session ends
					// without calling finished.
					mFhrFileOutputStream.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
	}

	public void finished() {
		// A stream or the header that prepareWaveFile could not open stays null and is skipped.
		try {
			if (mFhrFileOutputStream != null) {
				mFhrFileOutputStream.close();
				mFhrFileOutputStream = null;
			}
			if (mWaveFileOutputStream != null) {
				mWaveFileOutputStream.close();
				mWaveFileOutputStream = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
        // The header is rewritten after the streams are closed, so its size fields match the data
        // actually written.
        if (mWaveFileHeader != null) {
            mWaveFileHeader.setDataSize(dataLength);
            mWaveFileHeader.writeFileHeader(mWaveFile);
            // Clearing the header makes a second call to finished skip the rewrite.
            mWaveFileHeader = null;
        }
	}
}
