/*
 * Encodes header lists in the HPACK format into an OutputBuffer. It keeps a dynamic table of sent
 * fields so that a repeated header can go out as a single index. For each field, encodeHeaders
 * picks a full index, a literal with an indexed name, or a literal with a new name, writing
 * integers through encodeInteger and strings through encodeStringLiteral. Fields that are stored
 * go through addEntry, which calls evictEntries when the settingsCapacity byte budget would be
 * exceeded.
 */
package tennis.core;

import java.util.ArrayList;
import java.util.Arrays;

public final class HpackEncoder {
    public int entryCount;
    /**
     * Next free slot. Live entries fill head+1 to the end of headerTable, newest first, so an
     * empty table of 8 starts with head at 7.
     */
    public int head;
    public HeaderField[] headerTable;
    public final OutputBuffer out;
    public int pendingMaxSize;
    public boolean sizeUpdatePending;
    public int settingsCapacity;
    /**
     * Sum of the sizes of the stored entries; addEntry keeps it at or below settingsCapacity.
     */
    public int tableSize;

    public HpackEncoder(OutputBuffer out) {
        this.out = out;
        this.pendingMaxSize = Integer.MAX_VALUE;
        this.settingsCapacity = 4096;
        this.headerTable = new HeaderField[8];
        this.head = 7;
    }

    /**
     * Drops entries from the array's end, which holds the oldest, until bytesToFree is covered or
     * head is reached. Example: sizes 40 (newest), 50 and 32 (oldest) with bytesToFree 60 drop 32,
     * then 50, so removed is 2.
     */
    public final void evictEntries(int bytesToFree) {
        if (bytesToFree <= 0) {
            return;
        }
        int freeSlots = this.headerTable.length - 1;
        int removed = 0;
        int currentCapacity = bytesToFree;
        int index = freeSlots;
        while (true) {
            int headIndex = this.head;
            if (index < headIndex || currentCapacity <= 0) {
                HeaderField[] table = this.headerTable;
                // Shifts the surviving entries toward the end by removed slots so the table stays
                // packed, then nulls the vacated slots.
                System.arraycopy(table, headIndex + 1, table, headIndex + 1 + removed, this.entryCount);
                HeaderField[] table2 = this.headerTable;
                int start = this.head + 1;
                Arrays.fill(table2, start, start + removed, null);
                this.head += removed;
                return;
            }
            HeaderField entry = this.headerTable[index];
            entry.getClass();
            currentCapacity -= entry.size;
            int size = this.tableSize;
            HeaderField entry2 = this.headerTable[index];
            entry2.getClass();
            this.tableSize = size - entry2.size;
            index--;
            this.entryCount--;
            removed++;
        }
    }

    public final void addEntry(HeaderField entry) {
        int entrySize = entry.size;
        int bytesToFree = this.tableSize + entrySize;
        int capacity = this.settingsCapacity;
        // An entry larger than the whole budget empties the table and is not stored.
        if (entrySize > capacity) {
            ArrayHelpers.fill(0, this.headerTable.length, null, this.headerTable);
            this.head = this.headerTable.length - 1;
            this.entryCount = 0;
            this.tableSize = 0;
            return;
        }
        // Only the excess is evicted: tableSize 4000 plus entry 200 against capacity 4096 frees
        // 104 bytes. A zero or negative excess returns at once.
        evictEntries(bytesToFree - capacity);
        int newCount = this.entryCount + 1;
        // Doubling copies the old entries into the upper half, keeping them at the end, and head
        // moves to the last slot of the lower half.
        if (newCount > this.headerTable.length) {
            HeaderField[] newTable = new HeaderField[this.headerTable.length * 2];
            HeaderField[] table = this.headerTable;
            System.arraycopy(table, 0, newTable, table.length, table.length);
            this.head = this.headerTable.length - 1;
            this.headerTable = newTable;
        }
        int slot = this.head;
        this.head = slot - 1;
        this.headerTable[slot] = entry;
        this.entryCount++;
        this.tableSize += entrySize;
    }

    public final void encodeStringLiteral(Bytes string) {
        string.getClass();
        int encodedLength = 0;
        int[] codeTable = HuffmanCodes.codes;
        int length = string.size();
        long encodedBitsInBytes = 0;
        for (int i = 0; i < length; i++) {
            byte b = string.byteAt(i);
            byte[] byteTable = ByteTables.data;
            encodedBitsInBytes += HuffmanCodes.codeLengths[b & 255];
        }
        // The Huffman bit total is rounded up to whole bytes, so 13 bits give (7+13)>>3 = 2.
        int noisySize = (int) ((7 + encodedBitsInBytes) >> 3);
        int length2 = string.size();
        OutputBuffer sink = this.out;
        // Huffman coding is used only when it is shorter than the raw bytes.
        if (noisySize < length2) {
            OutputBuffer encoded = new OutputBuffer();
            int[] codeTable2 = HuffmanCodes.codes;
            int length3 = string.size();
            long bitsCount = 0;
            for (int j = 0; j < length3; j++) {
                byte b2 = string.byteAt(j);
                byte[] byteTable2 = ByteTables.data;
                int symbol = b2 & 255;
                int code = HuffmanCodes.codes[symbol];
                int codeLen = HuffmanCodes.codeLengths[symbol];
                // Codes build up in bitsCount, and each full byte is emitted as soon as 8 bits are
                // pending.
                bitsCount = (bitsCount << codeLen) | code;
                encodedLength += codeLen;
                while (encodedLength >= 8) {
                    encodedLength -= 8;
                    encoded.writeByte((int) (bitsCount >> encodedLength));
                }
            }
            if (encodedLength > 0) {
                // The last partial byte is padded with 1 bits: with 3 bits left, they shift up by
                // 5 and are ORed with 255>>>3 = 31.
                encoded.writeByte((int) ((bitsCount << (8 - encodedLength)) | (255L >>> encodedLength)));
            }
            Bytes huffmanString = encoded.readByteString(encoded.size);
            // The 128 bit flags a Huffman-coded length; raw strings use 0.
            encodeInteger(huffmanString.size(), 127, 128);
            sink.write(huffmanString);
            return;
        }
        int length4 = string.size();
        encodeInteger(length4, 127, 0);
        sink.write(string);
    }

    public final void encodeHeaders(ArrayList headers) {
        int dynamicTableIndex;
        int staticTableIndex;
        // A pending table-size change is written before any header, with a 5-bit prefix and
        // pattern 32. A smaller interim size goes first, then the current capacity.
        if (this.sizeUpdatePending) {
            int pending = this.pendingMaxSize;
            if (pending < this.settingsCapacity) {
                encodeInteger(pending, 31, 32);
            }
            this.sizeUpdatePending = false;
            this.pendingMaxSize = Integer.MAX_VALUE;
            encodeInteger(this.settingsCapacity, 31, 32);
        }
        int count = headers.size();
        for (int n = 0; n < count; n++) {
            HeaderField headerField = (HeaderField) headers.get(n);
            Bytes headerName = headerField.name.normalized();
            Bytes headerValue = headerField.value;
            int matchIndex = -1;
            // The map gives the zero-based position of the first static entry with this name, so
            // nameIndex is its 1-based index.
            Integer firstIndex = (Integer) HeaderTables.firstIndexByName.get(headerName);
            if (firstIndex != null) {
                int priorIndex = firstIndex.intValue();
                int nameIndex = priorIndex + 1;
                // Values are compared against the static table only for indexes 2 through 7,
                // checking this entry and the next one.
                if (2 <= nameIndex && nameIndex < 8) {
                    if (Equality.areEqual(HeaderTables.staticEntries[priorIndex].value, headerValue)) {
                        matchIndex = priorIndex + 1;
                    } else if (Equality.areEqual(HeaderTables.staticEntries[nameIndex].value, headerValue)) {
                        matchIndex = priorIndex + 2;
                    } else {
                        matchIndex = -1;
                    }
                }
                dynamicTableIndex = matchIndex;
                staticTableIndex = nameIndex;
            } else {
                dynamicTableIndex = -1;
                staticTableIndex = -1;
            }
            // Without a full static match, the dynamic table is scanned from newest to oldest. An
            // entry's index is its distance from head plus the static table length.
            if (dynamicTableIndex == -1) {
                int headIndex = this.head;
                for (int slot = headIndex + 1; slot < this.headerTable.length; slot++) {
                    HeaderField[] table = this.headerTable;
                    HeaderField entry = table[slot];
                    entry.getClass();
                    if (Equality.areEqual(entry.name, headerName)) {
                        HeaderField entry2 = table[slot];
                        entry2.getClass();
                        if (Equality.areEqual(entry2.value, headerValue)) {
                            dynamicTableIndex = (slot - this.head) + HeaderTables.staticEntries.length;
                            break;
                        } else if (staticTableIndex == -1) {
                            staticTableIndex = (slot - headIndex) + HeaderTables.staticEntries.length;
                        }
                    }
                }
            }
            if (dynamicTableIndex != -1) {
                encodeInteger(dynamicTableIndex, 127, 128);
            } else if (staticTableIndex == -1) {
                // Byte 64 means incremental indexing with a new name, so both strings follow and
                // the field is stored.
                this.out.writeByte(64);
                encodeStringLiteral(headerName);
                encodeStringLiteral(headerValue);
                addEntry(headerField);
            } else {
                Bytes prefix = HeaderField.namePrefix;
                headerName.getClass();
                prefix.getClass();
                // Names that start with namePrefix, other than exemptName, are sent unindexed with
                // a 4-bit prefix and are never stored.
                if (headerName.rangeEquals(0, prefix, prefix.size()) && !Equality.areEqual(HeaderField.exemptName, headerName)) {
                    encodeInteger(staticTableIndex, 15, 0);
                    encodeStringLiteral(headerValue);
                } else {
                    // Otherwise the name is sent by index with a 6-bit prefix, and the field joins
                    // the table.
                    encodeInteger(staticTableIndex, 63, 64);
                    encodeStringLiteral(headerValue);
                    addEntry(headerField);
                }
            }
        }
    }

    // Writes value with an N-bit prefix; larger values continue in 7-bit groups.
    public final void encodeInteger(int value, int prefixMask, int bits) {
        OutputBuffer sink = this.out;
        // Example with mask 31: 10 fits in one byte, while 1337 writes 31, then 154 (1306&127 |
        // 128), then 10.
        if (value < prefixMask) {
            sink.writeByte(value | bits);
            return;
        }
        sink.writeByte(bits | prefixMask);
        int value2 = value - prefixMask;
        while (value2 >= 128) {
            sink.writeByte((value2 & 127) | 128);
            value2 >>>= 7;
        }
        sink.writeByte(value2);
    }
}
