package com.jalribex.bxt.luckcome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalribex.bxt.util.Const;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileRecordTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void recordWritesWaveWithHeaderSizesAndFhrFile() throws Exception {
        Const.FILE_DIR = folder.getRoot().getPath();
        FileRecord record = new FileRecord();
        record.prepareWaveFile();
        record.writeWaveData(new byte[200]);
        record.writeWaveData(new byte[200]);
        record.writeFhrData(new byte[] { 1, 2, 3 });
        record.finished();

        byte[] wav = Files.readAllBytes(new File(folder.getRoot(), record.getFileName()).toPath());
        assertEquals(444, wav.length);
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        assertEquals(436, b.getInt(4));
        assertEquals("WAVE", new String(wav, 8, 4, "US-ASCII"));
        assertEquals(1, b.getShort(20));
        assertEquals(1, b.getShort(22));
        assertEquals(4000, b.getInt(24));
        assertEquals(8, b.getShort(34));
        assertEquals("data", new String(wav, 36, 4, "US-ASCII"));
        assertEquals(400, b.getInt(40));
        String fhrName = record.getFileName().replace(FileRecord.mWaveFileSuffix, FileRecord.mFhrFileSuffix);
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(folder.getRoot(), fhrName).toPath()));
    }

    @Test
    public void finishingARecordWhoseFilesCouldNotOpenLeavesNoFile() throws Exception {
        Const.FILE_DIR = new File(folder.newFile(), "records").getPath();
        FileRecord record = new FileRecord();
        record.prepareWaveFile();
        record.writeWaveData(new byte[200]);
        record.finished();
        assertFalse(new File(Const.FILE_DIR, record.getFileName()).exists());
    }

    @Test
    public void adpcmDecodesAPacketTo200Samples() {
        byte[] in = new byte[104];
        // start at 0 with step index 0; nibble 7 climbs, nibble 15 falls
        for (int i = 4; i < 54; i++) {
            in[i] = 0x77;
        }
        for (int i = 54; i < 104; i++) {
            in[i] = (byte) 0xFF;
        }
        byte[] out = new byte[200];
        ADPCM.decodeAdpcm(out, in);
        int peak = out[99] & 0xFF;
        assertTrue(peak > 200);
        for (int i = 1; i < 100; i++) {
            assertTrue((out[i] & 0xFF) >= (out[i - 1] & 0xFF));
        }
        assertTrue((out[199] & 0xFF) < peak);
    }
}
