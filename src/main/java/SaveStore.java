/*
 * Keeps game values in fixed-size arrays and saves them as one RMS record. allocate sizes the
 * arrays. The write calls then pack int and byte groups one after another and note each group's
 * length, and the read calls walk the same groups in the same order using cursors that only grow.
 * save serializes every array into one record and load fills them back, so allocate must be called
 * with the same sizes before load or the stream is read into the wrong fields.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * 数据保存工具类
 */
public final class SaveStore {
    /**
     * 记录保存点名字
     */
    private RecordStore store;
    private String storeName;
    /**
     * 所有需要保存变量 数组
     */
    private int[] intValues;
    private byte[] byteValues;
    private boolean[] boolValues;
    /**
     * 保存对应数组的读取长度
     */
    private int[] intLengths;
    private int[] byteLengths;
    /**
     * 单独保存的变量
     */
    private int[] extraInts;
    /**
     * 保存当前变量保存到了哪个位置
     */
    private int intIndex;
    private int byteIndex;

    public SaveStore(String s) {
        storeName = s;
    }

    /**
     * 关闭数据处理
     */
    private void closeStore() {
        try {
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("close" + e);
        }
    }

    /**
     * 动态判定 保存记录表是否为空
     */
    private boolean isEmpty() {
        // Any exception, including a store that was never opened, counts as empty.
        try {
            if (store.getNumRecords() > 0)
                return false;
            else
                return true;
        } catch (Exception e) {
            System.out.println("empty" + e);
        }
        return true;
    }

    /**
     * 打开数据
     */
    public final boolean openStoreCheckEmpty() {
        // Opens or creates the store only to count records, then closes it. An exception is
        // reported as empty.
        try {
            store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() > 0) {
                closeStore();
                return false;
            } else {
                closeStore();
                return true;
            }
        } catch (Exception e) {
            System.out.println("empty" + e);
        }
        return true;
    }

    /**
     * 写入数据
     * 记录不为空时覆盖第1条记录
     */
    private void writeRecord(byte[] rec) {
        try {
            // An empty store gets its first record, which RMS numbers 1, and later saves overwrite
            // that record 1.
            if (isEmpty())
                store.addRecord(rec, 0, rec.length);
            else
                store.setRecord(1, rec, 0, rec.length);
        } catch (Exception e) {
            System.out.println("setRecord" + e);
        }
    }

    /**
     * 读取数据
     */
    private byte[] readRecord() {
        byte[] rec = null;
        try {
            rec = store.getRecord(1);
        } catch (Exception e) {
            System.out.println("getRecord" + e);
        }
        return rec;
    }

    /**
     * 数据保存
     */
    public final void save() {
        //缓储
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        DataOutputStream        ds = new DataOutputStream(bas);
        try {
            // The buffer is filled before the store opens. If writeAll fails midway, the partial
            // bytes are still saved.
            writeAll(ds);
        } catch (Exception e) {
            System.out.println("写数据");
        }
        try {
            store = RecordStore.openRecordStore(storeName, true);
        } catch (Exception e) {
            System.out.println("开启数据" + e);
        }
        //保存
        writeRecord(bas.toByteArray());
        closeStore();
    }

    /**
     * 数据读取
     */
    public final void load() {
        try {
            store = RecordStore.openRecordStore(storeName, true);
        } catch (Exception e) {
            System.out.println("开启数据" + e);
        }
        // Nothing is read when the store has no records, so the arrays keep their current values.
        if (!isEmpty()) {
            byte rec[] = readRecord();
            ByteArrayInputStream bas = new ByteArrayInputStream(rec);
            DataInputStream ds = new DataInputStream(bas);
            try {
                readAll(ds);
            } catch (Exception e) {
                System.out.println("读数据");
            }
        } else {
            System.out.println("此记录不存在");
        }
        closeStore();
    }

    /**
     * 分配数据大小
     */
    public final void allocate(int inum, int bnum, int flnum, int ilnum, int llnum, int other) {
        // A zero count leaves that array unallocated, and writeAll and readAll skip null arrays.
        if (inum != 0)
            intValues = new int[inum];
        if (bnum != 0)
            byteValues = new byte[bnum];
        if (flnum != 0)
            boolValues = new boolean[flnum];
        if (ilnum != 0)
            intLengths = new int[ilnum];
        if (llnum != 0)
            byteLengths = new int[llnum];
        if (other != 0)
            extraInts = new int[other];
    }

    private void reserveIntSlot(int i) {
        // Stores a group length in the first zero entry of intLengths, so groups are recorded in
        // call order. When no entry is free, the length is dropped.
        for (int x = 0; x < intLengths.length; x++)
            if (intLengths[x] == 0) {
                intLengths[x] = i;
                return;
            }
    }

    private void reserveByteSlot(int i) {
        for (int x = 0; x < byteLengths.length; x++)
            if (byteLengths[x] == 0) {
                byteLengths[x] = i;
                return;
            }
    }

    /**
     * 确定从第几个数开始读取
     */
    private int intOffset(int n) {
        int o = 0;
        // Sums the lengths of groups 0 to n and subtracts group n, giving the start of group n.
        // With lengths 3, 1, 4, group 2 starts at 4.
        for (int x = 0; x < n + 1; x++)
            if (intLengths[x] != 0)
                o += intLengths[x];
        return o - intLengths[n];
    }

    /**
     * Same sum as intOffset, taken over byteLengths.
     */
    private int byteOffset(int n) {
        int o = 0;
        for (int x = 0; x < n + 1; x++)
            if (byteLengths[x] != 0)
                o += byteLengths[x];
        return o - byteLengths[n];
    }

    public final void writeInts(int[] row) {
        reserveIntSlot(row.length);
        // Group intIndex is written at the sum of earlier group lengths, so intValues must already
        // have room for it.
        for (int x = 0; x < row.length; x++)
            intValues[intOffset(intIndex)+x] = row[x];
        intIndex++;
    }

    public final int[] readInts() {
        // Reads back the group at the cursor with the length stored at save time, so reads must
        // follow the write order.
        int[] row = new int[intLengths[intIndex]];
        for (int x = 0; x < intLengths[intIndex]; x++)
            row[x] = intValues[intOffset(intIndex)+x];
        intIndex++;
        return row;
    }

    /**
     * A single int is a group of length 1 and shares the cursor used by writeInts.
     */
    public final void writeInt(int n) {
        reserveIntSlot(1);
        intValues[intOffset(intIndex)] = n;
        intIndex++;
    }

    public final int readInt() {
        int n = intValues[intOffset(intIndex)];
        intIndex++;
        return n;
    }

    /**
     * Byte groups use their own cursor and lengths, separate from the int ones.
     */
    public final void writeBytes(byte[] row) {
        reserveByteSlot(row.length);
        for (int x = 0; x < row.length; x++)
            byteValues[byteOffset(byteIndex)+x] = row[x];
        byteIndex++;
    }

    public final byte[] readBytes() {
        byte[] row = new byte[byteLengths[byteIndex]];
        for (int x = 0; x < byteLengths[byteIndex]; x++)
            row[x] = byteValues[byteOffset(byteIndex)+x];
        byteIndex++;
        return row;
    }

    public final void writeByte(byte bit) {
        reserveByteSlot(1);
        byteValues[byteOffset(byteIndex)] = bit;
        byteIndex++;
    }

    public final byte readByte() {
        byte bit = byteValues[byteOffset(byteIndex)];
        byteIndex++;
        return bit;
    }

    private void writeAll(DataOutputStream ds) throws IOException {
        // The stream holds values by type, then both length tables, then extraInts. readAll
        // mirrors this order exactly, and lengths are written as ints even for byte groups.
        if (intValues != null)
            for (int x = 0; x < intValues.length; x++)
                ds.writeInt(intValues[x]);
        if (byteValues != null)
            for (int x = 0; x < byteValues.length; x++)
                ds.writeByte(byteValues[x]);
        if (boolValues != null)
            for (int x = 0; x < boolValues.length; x++)
                ds.writeBoolean(boolValues[x]);
        if (intLengths != null)
            for (int x = 0; x < intLengths.length; x++)
                ds.writeInt(intLengths[x]);
        if (byteLengths != null)
            for (int x = 0; x < byteLengths.length; x++)
                ds.writeInt(byteLengths[x]);
        if (extraInts != null)
            for (int x = 0; x < extraInts.length; x++)
                ds.writeInt(extraInts[x]);
    }

    private void readAll(DataInputStream ds) throws IOException {
        // Each array is read with its current length, so the sizes from allocate decide how the
        // record is split.
        if (intValues != null)
            for (int x = 0; x < intValues.length; x++)
                intValues[x] = ds.readInt();
        if (byteValues != null)
            for (int x = 0; x < byteValues.length; x++)
                byteValues[x] = ds.readByte();
        if (boolValues != null)
            for (int x = 0; x < boolValues.length; x++)
                boolValues[x] = ds.readBoolean();
        if (intLengths != null)
            for (int x = 0; x < intLengths.length; x++)
                intLengths[x] = ds.readInt();
        if (byteLengths != null)
            for (int x = 0; x < byteLengths.length; x++)
                byteLengths[x] = ds.readInt();
        if (extraInts != null)
            for (int x = 0; x < extraInts.length; x++)
                extraInts[x] = ds.readInt();
    }

}
